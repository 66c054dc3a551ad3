/*
 * Opens an external app for an event, using a link template from configuration code C1000. The
 * template is fetched on first use and cached. OpenApplication puts the id in place of "{0}" and
 * checks that some activity can handle the resulting VIEW intent; if none can, it shows a toast
 * containing the link.
 */
package mch.careware.android.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Global;
import mch.careware.android.R;

public class EventAppointmentHelper {

    private static final String configCodeUri	= "C1000";

    private static String _urlEvent	 = null;


    public static boolean HasEventSetting(){
        // A stored empty string counts as loaded, so a further configuration read happens only
        // while the cached value is null.
        if(_urlEvent == null){
            GetSettings();
        }
        return (_urlEvent != null && !_urlEvent.isEmpty());
    }

    public static void OpenApplication(Context callerContext, String id) {
        if(_urlEvent == null){
            GetSettings();
        }

        // Every "{0}" in the template is replaced with the given id.
        String url = _urlEvent.replace("{0}", id);
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // check whether an application that can handle the link is installed on the device
        int availableResults =
                Global.getGlobalApplicationContext().getPackageManager().queryIntentActivities(appIntent, 0).size();

        if (availableResults > 0) {
            callerContext.startActivity(appIntent);
        } else {
            // Reuses the ECD link error text, with the link that could not be opened put into the
            // message.
            Toast.makeText(callerContext, String.format(callerContext.getString(R.string.ecd_open_link_error), url),
                    Toast.LENGTH_LONG).show();
        }
    }

    public static void GetSettings() {
        ConfigAdapter ca = new ConfigAdapter();
        _urlEvent       = ca.getConfigurationValue(EventAppointmentHelper.configCodeUri);
    }
}
