/*
 * Shows the root layout full-screen without a title bar and ignores the back button, so the user
 * cannot leave it by going back.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import mch.careware.android.R;
import mch.careware.android.Utils.StatusBarUtils;

public class frmRooted extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmroot);
        StatusBarUtils.EnsureStatusBarColor(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty so that back never closes the screen.
     */
    @Override
    public void onBackPressed(){
        ///no back
    }

}
