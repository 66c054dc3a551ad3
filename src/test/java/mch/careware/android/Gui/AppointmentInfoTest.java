package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;

import java.net.URI;
import java.security.KeyStore;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.JSON.JSONMobileServiceClient;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** Job 7: an appointment's details from the day agenda; a note added there reaches the stand-in. */
@RunWith(AppTestRunner.class)
public class AppointmentInfoTest {
	@After
	public void stopServices() {
		SyncService.Stop();
	}

	@Test
	public void showsTheClientAndStoresANewNote() throws Exception {
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		AppDriver.waitFor(() -> AppDriver.rows(day.getListView()).contains("De Vries"), 30000);
		int row = 0;
		while (!AppDriver.text(day.getListAdapter().getView(row, null, day.getListView())).contains("De Vries"))
			row++;
		AppDriver.contextAction(day, day.getListView(), row, "Open information");
		Activity info = AppDriver.follow(day);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(info).contains("Z3101(WMO) | PV - Persoonlijke verzorging"), 30000));
		assertTrue(AppDriver.text(info).contains("De Vries, A."));
		assertFalse(info.findViewById(R.id.appointmentInfoSummaryToa).isShown()); // no original times, no such section

		TabLayout tabs = info.findViewById(R.id.tab_layout);
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (frmAppointmentInfo.TABNOTES.equals(tabs.getTabAt(i).getTag()))
				tabs.getTabAt(i).select();
		AppDriver.idle();
		info.onOptionsItemSelected(new RoboMenuItem(frmAppointmentInfo.MENU_NOTE_ADD));
		Activity popup = AppDriver.follow(info);
		popup.findViewById(R.id.buttonSave).performClick();
		assertEquals("Type a note first", ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isFinishing());
		AppDriver.type(popup, R.id.noteText, "Sleutel ligt bij de buren");
		popup.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(popup, info);

		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(info.getResources().openRawResource(R.raw.truststore), "TRUSTSTORE_PASSWORD".toCharArray());
		JSONMobileServiceClient server = new JSONMobileServiceClient(((Global) info.getApplication()).getWCFUser(), trust,
				new URI(ReferenceUtils.GetServiceLocation()));
		assertTrue(AppDriver.waitFor(() -> {
			try {
				return server.RetrieveClientNotes(700, DateTime.FormatDateTimeDay(DateTime.CurrentDate()), 2001, null).toString()
						.contains("\"Content\":\"Sleutel ligt bij de buren\"");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 30000));
		assertTrue(AppDriver.text(info).contains("Sleutel ligt bij de buren"));
	}

	@Test
	public void showsAnEventOnItsTab() throws Exception {
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		day.findViewById(R.id.ButtonCalendar).performClick();
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, 2);
		DatePickerDialog picker = (DatePickerDialog) AppDriver.latestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.rows(day.getListView()).contains("Teamoverleg"), 30000));
		AppDriver.contextAction(day, day.getListView(), PlanOfferNotifyTest.row(day.getListView(), "Teamoverleg"),
				day.getString(R.string.event_planning_header_tab));
		Activity info = AppDriver.follow(day);
		assertTrue(AppDriver.waitFor(() -> info.findViewById(R.id.eventInfoView) != null && info.findViewById(R.id.eventInfoView).isShown(), 30000));
		assertTrue(AppDriver.text(info).contains("Evaluatie zorgplannen team West"));
		assertFalse(info.findViewById(R.id.buttonRetry).isShown());
	}
}
