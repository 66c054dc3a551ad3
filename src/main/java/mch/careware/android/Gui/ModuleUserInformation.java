/*
 * Builds two tabs and swaps each tab's fragment into R.id.userInformationTabContent as the user
 * switches. mapTabInfo maps a tag to its TabInfo, and mLastTab is the tab whose fragment is
 * attached. onCreate restores the tab saved under "currentTab" and then calls onTabChanged itself
 * so the first tab gets its fragment. If restoring already fired the listener, the mLastTab check
 * makes the second call return early. EnsureConnectionMonitor runs before a new fragment is added,
 * and also for fragments restored by the fragment manager.
 */
package mch.careware.android.Gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.Tabs.TabHelper;
import mch.careware.android.Utils.Tabs.TabInfo;
import mch.careware.android.gridMenu;

/**
 * "My info": the user's contract information and the system information, each in a tab. Both
 * fragments follow the application's connection monitor, which they must have before their views
 * are created.
 */
public class ModuleUserInformation extends BaseFragmentActivity implements TabHost.OnTabChangeListener {

	public static final String TABCONTRACT = "Contract";
	public static final String TABSYSTEM = "System";

	private TabHost tabHost;
	private final HashMap<String, TabInfo> mapTabInfo = new HashMap<>();
	private TabInfo mLastTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this check returns true, none of the screen is built.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;

		setContentView(R.layout.moduleuserinformation);

		findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logo goes to the grid menu and closes this screen.
				startActivity(new Intent(ModuleUserInformation.this, gridMenu.class));
				finish();
			}
		});

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		AddTab(TABCONTRACT, R.string.userinformation_tab_contract, FragmentUserContractInformation.class);
		AddTab(TABSYSTEM, R.string.userinformation_tab_system, FragmentUserSystemInformation.class);
		// The listener is set only after both tabs exist, so adding tabs can't reach onTabChanged
		// with a half-filled map.
		tabHost.setOnTabChangedListener(this);

		if (savedInstanceState != null && savedInstanceState.getString("currentTab") != null)
			tabHost.setCurrentTabByTag(savedInstanceState.getString("currentTab"));
		onTabChanged(tabHost.getCurrentTabTag());
	}

	private void AddTab(String tag, int textResource, Class<? extends Fragment> fragmentClass) {
		// Each tab's fragment is created with an empty argument bundle.
		TabInfo tabInfo = new TabInfo(tag, fragmentClass.getName(), new Bundle());
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(TabHelper.createTabView(this, textResource));
		TabHelper.addTab(this, tabHost, spec, tabInfo);
		// A fragment the fragment manager restored has lost its monitor.
		if (tabInfo.getFragment() != null)
			EnsureConnectionMonitor(tabInfo.getFragment());
		mapTabInfo.put(tag, tabInfo);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tabHost != null)
			outState.putString("currentTab", tabHost.getCurrentTabTag());
	}

	/**
	 * Each tab's fragment is created on its first show and afterwards only shown or detached, so
	 * its state survives tab switches.
	 */
	@Override
	public void onTabChanged(String tag) {
		TabInfo newTab = mapTabInfo.get(tag);
		// Re-selecting the shown tab changes nothing.
		if (mLastTab == newTab)
			return;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mLastTab != null && mLastTab.getFragment() != null)
			ft.detach(mLastTab.getFragment());

		if (newTab != null) {
			if (newTab.getFragment() == null) {
				Fragment fragment = Fragment.instantiate(this, newTab.getClassName(), newTab.getBundleArgs());
				EnsureConnectionMonitor(fragment);
				newTab.setFragment(fragment);
				ft.add(R.id.userInformationTabContent, fragment, newTab.getTag());
			} else {
				ft.attach(newTab.getFragment());
			}
		}

		mLastTab = newTab;
		ft.commit();
		// The transaction is run at once, so the new fragment is in place when this returns.
		getSupportFragmentManager().executePendingTransactions();
	}

	private void EnsureConnectionMonitor(Fragment fragment) {
		ConnectionMonitor connectionMonitor = ((Global) getApplicationContext()).getConnectionMonitor();

		// Fragments of other types are left as they are.
		if (fragment instanceof FragmentUserContractInformation) {
			FragmentUserContractInformation contractInformation = (FragmentUserContractInformation) fragment;
			if (!contractInformation.HasConnectionMonitor())
				contractInformation.SetConnectionMonitor(connectionMonitor);
		} else if (fragment instanceof FragmentUserSystemInformation) {
			FragmentUserSystemInformation systemInformation = (FragmentUserSystemInformation) fragment;
			if (!systemInformation.HasConnectionMonitor())
				systemInformation.SetConnectionMonitor(connectionMonitor);
		}
	}
}
