package mch.careware.android.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Global;
import mch.careware.android.R;

/**
 * URL (A102) and title (A101) are loaded lazily from the config. They stay cached statically until
 * ClearSettings or ResetSettings.
 */
public class ECDHelper {
	private static Boolean	_hasECD	 = null;
	private static String	_urlECD	 = null;
	private static String	_titECD	 = null;
	
	private static final String configCodeUri	 = "A102";
	private static final String configCodeTitle = "A101";


	/**
	 * get has ecd property
	 *
	 * @return boolean
	 */
	public static boolean HasECD() {
		if (ECDHelper._hasECD == null)
			GetSettings();

		// True only when the configured URL is non-empty.
		return _hasECD.booleanValue();
	}

	/**
	 * Starter method to open the electronic client diary (ECD).
	 *
	 * @param callerContext Context used to start the ECD.
	 */
	public static void OpenECD(Context callerContext) {
		OpenECD(callerContext, "0");
	}

	/**
	 * Starter method to open the electronic client diary (ECD).
	 *
	 * @param callerContext Context used to start the ECD.
	 * @param clientNr Client number to pre-select in the ECD. If not relevant "0" has to be passed instead.
	 */
	public static void OpenECD(Context callerContext, String clientNr) {
		// Requires a configured URL. Call this only when HasECD() is true.
		if (ECDHelper._urlECD == null)
			GetSettings();

		// The placeholders are replaced literally. Without a global context, {employeeNR} stays in
		// the URL.
		String url = _urlECD.replace("{clientNR}", clientNr);

		Global gl = Global.getGlobalApplicationContext();

		if (gl != null) {
			url = url.replace("{employeeNR}", gl.getEmployee().getNumber());
		}

		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		// check whether the ECD application has been installed on the device
		int availableResults =
				Global.getGlobalApplicationContext().getPackageManager().queryIntentActivities(appIntent, 0).size();

		// When no activity can handle the URL, a toast shows it instead of the launch failing.
		if (availableResults > 0) {
			callerContext.startActivity(appIntent);
		} else {
			Toast.makeText(callerContext, String.format(callerContext.getString(R.string.ecd_open_link_error), url),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Retrieves the ECD url + title from the config if available.
	 */
	public static void GetSettings() {
		ConfigAdapter ca = new ConfigAdapter();
		_urlECD       = ca.getConfigurationValue(ECDHelper.configCodeUri);
		_titECD       = ca.getConfigurationValue(ECDHelper.configCodeTitle);
		_hasECD = !StringUtils.IsNullOrEmpty(_urlECD);
	}

	/**
	 * get ECD button title
	 *
	 * @return string
	 */
	public static String GetECDTitle() {
			// Does not trigger loading and returns null until GetSettings has run.
			return _titECD;
	}

	/**
	 * The title is kept and is only replaced on the next GetSettings.
	 */
	public static void ClearSettings() {
		_urlECD = null;
		_hasECD = null;
	}

	public static void ResetSettings() {
		ClearSettings();
		GetSettings();
	}
}
