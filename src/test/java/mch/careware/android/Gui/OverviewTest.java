package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.Classes.OverviewStatusItem;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** Job 17: the time overview shows the weeks the stand-in computed and hands in today through ChartStatusPopup. */
@RunWith(AppTestRunner.class)
public class OverviewTest {
	static final int[] DAYS = { R.id.date01Check, R.id.date02Check, R.id.date03Check, R.id.date04Check, R.id.date05Check,
			R.id.date06Check, R.id.date07Check };

	@Test
	public void handsInTodayFromTheWeekStatuses() throws Exception {
		Activity menu = AppDriver.signIn();
		menu.findViewById(R.id.menuLocations).performClick();
		ListActivity overview = (ListActivity) AppDriver.follow(menu);
		assertTrue(AppDriver.waitFor(() -> week(overview) >= 0, 30000));
		int row = week(overview);
		OverviewStatusItem week = (OverviewStatusItem) overview.getListView().getAdapter().getItem(row);
		int today = (int) ((DateTime.CurrentDate().getTime() - week.getStartDate().getTime() + 7200000) / 86400000L);
		assertEquals("NI", week.getStatuses().get(today));

		overview.onContextItemSelected(contextItem(1, row)); // ACTION_SUBMITWEEK
		Activity popup = AppDriver.follow(overview);
		for (int day = 0; day < 7; day++)
			((CheckBox) popup.findViewById(DAYS[day])).setChecked(day == today);
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, overview);
		assertTrue(AppDriver.waitFor(() -> "I".equals(status(overview, today)), 30000));
		assertEquals("NI", status(overview, today == 0 ? 1 : 0));
		assertEquals(overview.getString(R.string.result_submit_day), ShadowToast.getTextOfLatestToast());
	}

	/** The row of the current week in the status list, or -1 while it is not loaded. */
	static int week(ListActivity overview) {
		Date now = new Date();
		for (int i = 0; overview.getListView().getAdapter() != null && i < overview.getListView().getAdapter().getCount(); i++) {
			Object item = overview.getListView().getAdapter().getItem(i);
			if (item instanceof OverviewStatusItem && ((OverviewStatusItem) item).getViewType() == 3
					&& !((OverviewStatusItem) item).getStartDate().after(now)
					&& now.getTime() - ((OverviewStatusItem) item).getStartDate().getTime() < 7 * 86400000L)
				return i;
		}
		return -1;
	}

	static String status(ListActivity overview, int day) {
		int row = week(overview);
		return row < 0 ? null : ((OverviewStatusItem) overview.getListView().getAdapter().getItem(row)).getStatuses().get(day);
	}

	static RoboMenuItem contextItem(int id, int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}
}
