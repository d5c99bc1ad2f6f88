/*
 * Stores one alias per button UUID in the private AMS_FLIC_ALIAS preferences file, and reads
 * return null when none is stored.
 */
package app.selrera;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class FlicAliasStore {

    public static String getAlias(Context ctx, String buttonUuid) {
        SharedPreferences sp = ctx.getSharedPreferences("AMS_FLIC_ALIAS", Context.MODE_PRIVATE);
        return sp.getString(buttonUuid, null);
    }

    public static void setAlias(Context ctx, String buttonUuid, String alias) {
        SharedPreferences sp = ctx.getSharedPreferences("AMS_FLIC_ALIAS", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // A null or whitespace-only alias removes the key, so getAlias returns null afterwards;
        // any other alias is stored trimmed.
        if (alias == null || alias.trim().isEmpty()) ed.remove(buttonUuid);
        else ed.putString(buttonUuid, alias.trim());
        ed.apply();
    }
}
