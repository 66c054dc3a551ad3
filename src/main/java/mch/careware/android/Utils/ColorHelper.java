package mch.careware.android.Utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public final class ColorHelper {

    /**
     * Resolves a color resource with the context's theme, on every API level.
     */
    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
