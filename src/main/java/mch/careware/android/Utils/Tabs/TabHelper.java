/*
 * Registers tab specs on a TabHost and builds their indicator views. addTab gives each spec
 * TabFactory content and puts any fragment already held under the spec's tag into the TabInfo. It
 * detaches that fragment synchronously before adding the tab. The createTabView overloads either
 * resolve a string resource or take raw text, and inflate a one-line marquee label.
 */
package mch.careware.android.Utils.Tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import mch.careware.android.Factories.TabFactory;
import mch.careware.android.R;

/**
 * Helper functions for handling Tabs
 */
public class TabHelper {

    // region Public methods

    /**
     * Will add the TabInfo to the current Activity as an tab entry
     */
    public static void addTab(FragmentActivity activity, TabHost tabHost, TabHost.TabSpec spec, TabInfo tabInfo) {
        spec.setContent(new TabFactory(activity));
        String tag = spec.getTag();

        // findFragmentByTag returns null when no fragment has this tag, so TabInfo then holds null
        // and the detach below is skipped.
        tabInfo.setFragment(activity.getSupportFragmentManager().findFragmentByTag(tag));

        if (tabInfo.getFragment() != null && !tabInfo.getFragment().isDetached()) {
            FragmentTransaction fragmentTransaction =  activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.detach(tabInfo.getFragment());
            fragmentTransaction.commit();
            // Running the pending transaction now makes the detach complete before the tab is
            // added below.
            activity.getSupportFragmentManager().executePendingTransactions();
        }

        // With a null TabHost the lookup and detach still happen, but no tab is added.
        if(tabHost != null) {
            tabHost.addTab(spec);
        }
    }

    /**
     * Creates the tab with the resource Id as it's text
     */
    public static View createTabView(final Context context, int resourceId) {
        return createTabView(context, context.getString(resourceId));
    }

    public static String createTabViewString(Context context, int resourceId) {
        return context.getString(resourceId);
    }

    /**
     * Inflates the tab layout file as an viewItem
     */
    @SuppressLint("InflateParams")
    public static View createTabView(final Context context, String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        tv.setLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setMarqueeRepeatLimit(-1);
        return view;
    }

    // endregion
}
