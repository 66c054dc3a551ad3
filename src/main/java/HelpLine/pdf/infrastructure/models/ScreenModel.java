/*
 * Reports the display width and height in pixels, read fresh on each call from the application's
 * resources. It works only after ApplicationBase is constructed.
 */
package HelpLine.pdf.infrastructure.models;

import HelpLine.pdf.infrastructure.generic.ApplicationBase;

import android.util.DisplayMetrics;

public class ScreenModel {

    public float getHeight() {
        return getScreenDimension().heightPixels;
    }

    public float getWidth() {
        return getScreenDimension().widthPixels;
    }

    private static DisplayMetrics getScreenDimension() {
        return ApplicationBase.getInstance().getResources().getDisplayMetrics();
    }
}
