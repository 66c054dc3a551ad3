package HelpLine.Forms.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list view that measures itself to the height of all its rows instead of a scrollable window.
 */
public class FullHeightListView extends ListView {
    public FullHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullHeightListView(Context context) {
        super(context);
    }

    public FullHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // largest size that fits in a measure spec, so the list is measured at its full height
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        // The width is measured as the parent asked; only the height limit is replaced.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
