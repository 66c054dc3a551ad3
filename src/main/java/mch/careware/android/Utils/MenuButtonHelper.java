package mch.careware.android.Utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public final class MenuButtonHelper {

    /**
     * A device without a hardware menu key needs the on-screen menu button.
     */
    public static boolean NeedsMenuButton(Activity activity) {
        return !ViewConfiguration.get(activity).hasPermanentMenuKey();
    }

    /**
     * Moves a button of a RelativeLayout against the right edge of its parent, into the place of the
     * hidden menu button.
     */
    public static void AlignRightButton(View button) {
        if (button != null && button.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            button.setLayoutParams(params);
        }
    }
}
