/*
 * Detects that process state was lost, seen as no employee on the Global application object, and
 * then sends the user back to the login screen in a fresh task.
 */
package mch.careware.android.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mch.careware.android.Global;
import mch.careware.android.loginCareware;

public class SavedInstanceHelper {
    public static boolean AppWasKilled(Activity activity)
    {
        return AppWasKilled(activity, null);
    }
    /**
     * On true the login screen has been started and this activity finished, so the caller should
     * return without further setup.
     */
    public static boolean AppWasKilled(Activity activity, Bundle savedInstanceBundle)
    {
        Global global = (Global) activity.getApplicationContext();

        if(global == null || global.getEmployee() == null) {
            LogUtils.LogDebug("App was killed, forcing user to log in again!");
            ClearStackAndGoToSignIn(activity);
            return true;
        }
        else
        {
            return false;
        }

    }
    public static void ClearStackAndGoToSignIn(Activity activity)
    {
        Intent loginIntent = new Intent(activity, loginCareware.class);

        //Clear out the entire stack
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(loginIntent);
        //Ends the current activity. We've cleared the stack, but this activity's on its own :)
        activity.finish();
    }
}
