package mch.careware.android.Utils.Tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One tab: its tag, the fragment class to create for it with its arguments, and the fragment once
 * created.
 */
public class TabInfo {
    private final String tag;
    private final String className;
    private final Bundle bundleArgs;
    private Fragment fragment;

    public TabInfo(String tag, String className, Bundle bundleArgs) {
        this.tag = tag;
        this.className = className;
        this.bundleArgs = bundleArgs;
    }

    public String getTag() {
        return tag;
    }

    public String getClassName() {
        return className;
    }

    public Bundle getBundleArgs() {
        return bundleArgs;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
