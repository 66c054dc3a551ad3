/*
 * Looks up resources by name after adding ApplicationConfig's prefix. With Serviceware, "logo"
 * becomes "serviceware_logo". Android's getIdentifier returns 0 when no such resource exists.
 */
package mch.careware.android;

import android.content.Context;

@Deprecated
public class ResourceHelper {
	public static int GetStringIdentifier(Context context, String name) {
		return context.getResources().getIdentifier(ApplicationConfig.GetStringPrefix() + name, "string", context.getPackageName());
	}

	public static int GetDrawableIdentifier(Context context, String name) {
		return context.getResources().getIdentifier(ApplicationConfig.GetStringPrefix() + name, "drawable", context.getPackageName());
	}
}
