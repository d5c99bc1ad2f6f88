/*
 * Holds one int constant, dimenId, assigned once when the class loads.
 */
package app.ids;

public abstract class DimenIds
{
    public static final int dimenId;

    static
    {
        dimenId = 2131165281;
    }
}
