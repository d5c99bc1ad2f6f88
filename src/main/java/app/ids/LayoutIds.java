/*
 * Holds one int constant, layoutId, assigned once when the class loads.
 */
package app.ids;

public abstract class LayoutIds
{
    public static final int layoutId;

    static
    {
        layoutId = 2130968983;
    }
}
