/*
 * Reads distribution flags from string resources and caches each one in a static Boolean on first
 * use. Later calls ignore the Context they are given and return the cached result. The resource
 * text is parsed with BooleanUtils.isTrue.
 */
package mch.careware.android.Utils;

import android.content.Context;

import mch.careware.android.R;

public class DistributionOptionUtils {

    private static Boolean PowerSavingEnabled;
    private static Boolean UpdateEnabled;

    static boolean IsPowerSavingAllowed(Context ctx) {

        if(PowerSavingEnabled != null) {
            return PowerSavingEnabled;
        } else {
            PowerSavingEnabled = BooleanUtils.isTrue(getValue(ctx, R.string.distribution_powersave));
            return PowerSavingEnabled;
        }
    }

    public static boolean IsUpdateEnabled(Context ctx) {
        if(UpdateEnabled != null)
            return UpdateEnabled;

        UpdateEnabled = BooleanUtils.isTrue(getValue(ctx, R.string.distribution_update_enabled));
        return UpdateEnabled;
    }


    private static String getValue(Context ctx, int resourceId) {
    	return ctx.getString(resourceId);
    }

}
