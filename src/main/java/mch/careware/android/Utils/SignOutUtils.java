package mch.careware.android.Utils;

import android.app.Activity;
import android.content.Intent;

import mch.careware.android.Global;
import mch.careware.android.loginCareware;

public final class SignOutUtils {

    /**
     * Drops the signed-in user and returns to the sign-in screen, which stops the services when it
     * starts. "LogOff" tells it a user was signed in before. clearTask removes every activity of the
     * task, for a sign-out from a screen that can lie on top of any other (the pin screen after an
     * app switch); otherwise only the activities above the sign-in screen are removed.
     */
    public static void SignOut(Activity activity, boolean clearTask) {
        Intent loginIntent = new Intent(activity, loginCareware.class);
        loginIntent.putExtra("LogOff", true);
        if (clearTask) {
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Global.getGlobalApplicationContext().setUser(null);
        activity.startActivity(loginIntent);
        activity.finish();
    }
}
