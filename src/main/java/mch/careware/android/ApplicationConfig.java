/*
 * Picks the string-resource prefix and short application name from the fixed TYPE. Because TYPE is
 * Serviceware, GetStringPrefix returns "serviceware_" and GetApplicationName returns "SRW".
 * HasHardcodedReference is true only when the carewareSmartServiceURI string resource is not
 * blank.
 */
package mch.careware.android;

import android.content.Context;

import mch.careware.android.Utils.StringUtils;

public class ApplicationConfig {
	public static final ApplicationType TYPE = ApplicationType.Serviceware;

	public enum ApplicationType {
		Careware, Serviceware
	}

	private static final String careware = "";
	private static final String serviceware = "serviceware_";

	private static final String carewareName = "CRW";
	private static final String servicewareName = "SRW";

	public static String GetStringPrefix() {
		if (TYPE == ApplicationType.Careware) {
			return careware;
		} else {
			return serviceware;
		}
	}

	public static String GetApplicationName() {
		if (TYPE == ApplicationType.Careware) {
			return carewareName;
		} else {
			return servicewareName;
		}
	}

	public static final boolean HasHardcodedReference(Context context) {
		return !StringUtils.IsNullOrWhiteSpace(context.getString(R.string.carewareSmartServiceURI));
	}
}
