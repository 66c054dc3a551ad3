/*
 * Initializes the Radaee PDF library's global state from an activity.
 */
package HelpLine.pdf.radaee.generic;

import android.app.Activity;

import com.radaee.pdf.Global;

public class RadaeeLibrary {
    public static void init(Activity context)
    {
        Global.Init(context);
    }
}
