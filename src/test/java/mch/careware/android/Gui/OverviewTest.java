package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.Classes.OverviewStatusItem;
import mch.careware.android.R;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** Job 17: the time overview shows the weeks the stand-in computed and hands in today through ChartStatusPopup, then takes it back. */
@RunWith(AppTestRunner.class)
public class OverviewTest {
	static final int[] DAYS = { R.id.date01Check, R.id.date02Check, R.id.date03Check, R.id.date04Check, R.id.date05Check,
			R.id.date06Check, R.id.date07Check };

	@Test
	public void handsInAndTakesBackTodayFromTheWeekStatuses() throws Exception {
		Activity menu = AppDriver.signIn();
		menu.findViewById(R.id.menuLocations).performClick();
		ListActivity overview = (ListActivity) AppDriver.follow(menu);
		assertTrue(AppDriver.waitFor(() -> week(overview) >= 0, 30000));
		int row = week(overview);
		OverviewStatusItem week = (OverviewStatusItem) overview.getListView().getAdapter().getItem(row);
		int today = (int) ((DateTime.CurrentDate().getTime() - week.getStartDate().getTime() + 7200000) / 86400000L);
		assertEquals("NI", week.getStatuses().get(today));

		edit(overview, row, R.string.overview_submit_week, today);
		assertTrue(AppDriver.waitFor(() -> "I".equals(status(overview, today)), 30000));
		assertEquals("NI", status(overview, today == 0 ? 1 : 0));
		assertEquals(overview.getString(R.string.result_submit_day), ShadowToast.getTextOfLatestToast());

		// Taking the day back leaves it open again.
		edit(overview, week(overview), R.string.overview_retrieve_week, today);
		assertTrue(AppDriver.waitFor(() -> "NI".equals(status(overview, today)), 30000));

		overview.findViewById(R.id.buttonCorrections).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(overview).contains(overview.getString(R.string.overview_correction_noitems)), 30000));
	}

	/** Hands in or takes back one day of a week through the week's context menu and ChartStatusPopup. */
	static void edit(ListActivity overview, int row, int action, int day) throws Exception {
		AppDriver.contextAction(overview, overview.getListView(), row, overview.getString(action));
		Activity popup = AppDriver.follow(overview);
		for (int d = 0; d < 7; d++)
			((CheckBox) popup.findViewById(DAYS[d])).setChecked(d == day);
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, overview);
	}

	/** The first week row of the status list, which lists the current week first; -1 while it is not loaded. */
	static int week(ListActivity overview) {
		ListAdapter rows = overview.getListView().getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			if (((OverviewStatusItem) rows.getItem(i)).getViewType() == 3)
				return i;
		return -1;
	}

	static String status(ListActivity overview, int day) {
		int row = week(overview);
		return row < 0 ? null : ((OverviewStatusItem) overview.getListView().getAdapter().getItem(row)).getStatuses().get(day);
	}
}
