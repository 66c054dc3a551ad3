/*
 * Swaps one view for another at the same position within the old view's parent.
 */
package HelpLine.pdf.view.controls;

import android.view.View;
import android.view.ViewGroup;

public class PartialView {
    public static void replaceWith(View oldView, View newView)
    {
        ViewGroup parent = (ViewGroup)oldView.getParent();
        int index = parent.indexOfChild(oldView);
        parent.removeViewAt(index);
        parent.addView(newView, index);
    }
}
