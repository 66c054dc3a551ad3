package mch.careware.android.Gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import mch.careware.android.R;
import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Classes.Message;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** From the day agenda (frmDay): plan an appointment, offer one to a colleague (status, withdraw), notify the customer. */
@RunWith(AppTestRunner.class)
public class PlanOfferNotifyTest {
	@After
	public void stopSync() {
		SyncService.Stop();
	}

	@Test
	public void plansAnAppointmentForAClientPickedInTheClientSearch() throws Exception {
		frmDay day = openDay();
		day.onOptionsItemSelected(new RoboMenuItem(5)); // New appointment
		Activity plan = AppDriver.follow(day);
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, 3);
		AppDriver.pickDate(plan.findViewById(R.id.buttonChooseDate), date);
		plan.findViewById(R.id.buttonAddNext).performClick();
		plan.findViewById(R.id.buttonAddNext).performClick(); // no kind chosen
		assertFalse(plan.findViewById(R.id.buttonChooseDate).isShown()); // the date step is left
		assertEquals(plan.getString(R.string.nothing_selected_single), ShadowToast.getTextOfLatestToast());
		((RadioButton) ((RadioGroup) plan.findViewById(R.id.radioGroupAddChooseRegType)).getChildAt(0)).setChecked(true);
		plan.findViewById(R.id.buttonAddNext).performClick(); // a client
		Activity search = AppDriver.follow(plan);
		assertTrue(search.findViewById(R.id.buttonAddNext).isShown() && !search.findViewById(R.id.breadCrumb).isShown());
		search.findViewById(R.id.buttonAddNext).performClick(); // none picked yet
		assertEquals(search.getString(R.string.clientsearch_no_selected_client), ShadowToast.getTextOfLatestToast());
		ListView clients = ((frmClientSearch) search).getListView();
		AppDriver.type(search, R.id.editTextClientSearch, "Dijk");
		search.findViewById(R.id.buttonClientSearch).performClick();
		assertTrue(AppDriver.waitFor(() -> clients.getAdapter().getCount() > 1, 30000));
		clients.getAdapter().getView(row(clients, "Van Dijk"), null, clients).performClick();
		AppDriver.type(search, R.id.editTextClientSearch, "Vries");
		search.findViewById(R.id.buttonClientSearch).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.rows(clients).contains("De Vries"), 30000));
		// The pick in the earlier search's list is dropped by the new one: none picked yet, Next asks for a client and stays.
		ShadowToast.reset();
		search.findViewById(R.id.buttonAddNext).performClick();
		assertEquals(search.getString(R.string.clientsearch_no_selected_client), ShadowToast.getTextOfLatestToast());
		assertFalse(search.isFinishing());
		clients.getAdapter().getView(row(clients, "De Vries"), null, clients).performClick();
		search.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.returnResult(search, plan);
		ListView products = plan.findViewById(R.id.listViewZopproducts);
		assertTrue(AppDriver.waitFor(() -> products.getCount() > 0, 30000));
		products.performItemClick(null, 0, 0);
		plan.findViewById(R.id.buttonAddNext).performClick(); // the product
		ListView activities = plan.findViewById(R.id.listViewActivities);
		assertTrue(AppDriver.waitFor(() -> activities.getCount() > 0, 30000));
		plan.findViewById(R.id.buttonAddNext).performClick(); // its activities; then for oneself
		assertTrue(AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000));
		// From 07:00, an end an hour earlier is asked about as overnight; "no" keeps the times to change.
		plan.findViewById(R.id.buttonPlanAppointmentStart).performClick();
		Activity times = AppDriver.follow(plan);
		times.findViewById(R.id.buttonEnd).performClick();
		((ViewGroup) times.findViewById(R.id.pickerHours)).getChildAt(2).performClick();
		times.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(times, plan);
		assertTrue(AppDriver.dialogText().contains(plan.getString(R.string.planappointment_overnight)));
		AppDriver.answer(DialogInterface.BUTTON_NEGATIVE);
		plan.findViewById(R.id.buttonPlanAppointmentEnd).performClick();
		Activity end = AppDriver.follow(plan);
		((ViewGroup) end.findViewById(R.id.pickerHours)).getChildAt(0).performClick();
		((ViewGroup) end.findViewById(R.id.pickerHours)).getChildAt(0).performClick();
		end.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(end, plan);
		assertTrue(AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000));
		plan.findViewById(R.id.buttonAddNext).performClick(); // the summary
		assertFalse(products.isShown() || plan.findViewById(R.id.buttonPlanAppointmentStart).isShown());
		assertTrue(AppDriver.text(plan).contains(plan.getString(R.string.planappointment_summary_time) + ": 07:00 - 08:01"));
		plan.findViewById(R.id.buttonAddNext).performClick(); // plan it
		assertTrue(AppDriver.waitFor(plan::isFinishing, 30000));
		// The stand-in holds it: the client's agenda, asked the app's way, lists it on that day.
		assertTrue(CommunicationFactory.getOnOffLineInstance().RetrieveClientAgenda(2001, DateTime.Today()).stream()
				.anyMatch(item -> item.getTimes().equals("07:00 - 08:01") && DateTime.SameDate(item.getDate(), date.getTime())));
	}

	@Test
	public void offersAnAppointmentToAColleagueFollowsItsStatusAndWithdrawsIt() throws Exception {
		frmDay day = openDay();
		int smit = row(day.getListView(), "11:30");
		AppDriver.contextAction(day, day.getListView(), smit, day.getString(R.string.context_offer));
		Activity offer = AppDriver.follow(day);
		ListView employees = offer.findViewById(R.id.toaListView);
		assertTrue(AppDriver.waitFor(() -> employees.getCount() > 2, 30000));
		// Those rostered today are he and Bakker: "Select all" ticks both, he unticks himself, and the offer goes to Bakker alone.
		offer.findViewById(R.id.toggleSchedule).performClick();
		assertTrue(AppDriver.waitFor(() -> employees.getCount() == 3, 30000));
		AppDriver.contextAction(offer, employees, 1, offer.getString(R.string.checkbox_selectall));
		int himself = row(employees, "Jansen");
		employees.performItemClick(null, himself, employees.getItemIdAtPosition(himself));
		offer.findViewById(R.id.buttonOk).performClick();
		assertTrue(AppDriver.waitFor(offer::isFinishing, 30000));
		assertEquals(offer.getString(R.string.toa_offer_succes_employee), ShadowToast.getTextOfLatestToast());
		assertEquals("Planner, Bakker, P.", CommunicationFactory.getOnOffLineInstance().RetrieveToaStatus(6020, DateTime.Today()).stream()
				.map(item -> item.getTitle()).collect(Collectors.joining(", ")));
		AppDriver.returnResult(offer, day);
		// The agenda, refreshed from the stand-in, shows it offered; its status screen lists the colleague, not rejected.
		assertTrue(AppDriver.waitFor(() -> "TOA".equals(((DayItem) day.getListAdapter().getItem(smit)).getAppointmentStatus().getMnemonic()), 30000));
		AppDriver.contextAction(day, day.getListView(), smit, day.getString(R.string.toa_offer_status));
		Activity status = AppDriver.follow(day);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(status).contains("Bakker, P."), 30000));
		assertEquals("0", ((TextView) status.findViewById(R.id.toaRejectedCount)).getText().toString());
		// Withdrawn there, the offer is gone: the agenda shows the appointment open again.
		status.findViewById(R.id.buttonCancel).performClick();
		assertTrue(AppDriver.waitFor(status::isFinishing, 30000));
		AppDriver.returnResult(status, day);
		assertEquals(day.getString(R.string.toa_cancel_succes), ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.waitFor(() -> "OPN".equals(((DayItem) day.getListAdapter().getItem(smit)).getAppointmentStatus().getMnemonic()), 30000));
	}

	@Test
	public void offersAVisitToThePlanner() throws Exception {
		frmDay day = openDay(AppDriver.signIn("1020", "demo1020")); // right 20.2.1 without 20.2.1.1: the offer goes to the planner
		AppDriver.contextAction(day, day.getListView(), visit(day, 32202, false), day.getString(R.string.context_offer));
		assertEquals(day.getString(R.string.toa_offer_planner), ((TextView) AppDriver.latestDialog().findViewById(android.R.id.message)).getText().toString());
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> day.getString(R.string.toa_offer_succes_planner).equals(ShadowToast.getTextOfLatestToast()), 30000));
		// the stand-in holds the offer for the planner alone, and the refreshed day shows it offered
		assertEquals("Planner", CommunicationFactory.getOnOffLineInstance().RetrieveToaStatus(32202, DateTime.Today()).stream()
				.map(item -> item.getTitle()).reduce((a, b) -> a + ", " + b).get());
		int bos = visit(day, 32202, false);
		assertTrue(AppDriver.waitFor(() -> "TOA".equals(((DayItem) day.getListAdapter().getItem(bos)).getAppointmentStatus().getMnemonic()), 30000));
	}

	@Test
	public void notifiesTheCustomerOfTheArrivalTime() throws Exception {
		frmDay day = openDay();
		AppDriver.contextAction(day, day.getListView(), row(day.getListView(), "11:30"), day.getString(R.string.notify_header));
		Activity notify = AppDriver.follow(day);
		// Asked for, the user allows the location; the travel time from here (Rotterdam) to the client in Delft sets the arrival.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.9225);
		here.setLongitude(4.47917);
		shadowOf((LocationManager) notify.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		String[] location = { Manifest.permission.ACCESS_FINE_LOCATION };
		assertEquals(location[0], shadowOf(notify).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
		notify.onRequestPermissionsResult(1, location, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000));
		notify.findViewById(R.id.buttonNotifyEmail).performClick();
		assertTrue(AppDriver.waitFor(() -> notify.getString(R.string.notify_email_succes).equals(ShadowToast.getTextOfLatestToast()), 30000));
		String log = new String(Files.readAllBytes(Paths.get("target/standin.log")));
		assertTrue(log.contains("CalculateTravelTime -> 200") && log.contains("NotifyCustomer -> 200"));
		notify.findViewById(R.id.buttonNotifyText).performClick(); // the text message says what the organisation set (config A96)
		assertTrue(shadowOf(notify).getNextStartedActivity().getStringExtra("sms_body").startsWith("Beste Smit, K., onze medewerker is onderweg"));
	}

	@Test
	public void plansOverAnotherAppointmentWhichThePlanMoves() throws Exception {
		Activity plan = planTimes(openDay(), 4, "De Vries", null, 0);
		plan.findViewById(R.id.buttonAddNext).performClick(); // 07:00 - 09:01 overlaps 25002 (07:30 - 08:30): move it
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> AppDriver.rows(plan.findViewById(R.id.listViewAgendaView)).contains("1: Smit, K. Molenweg 88b 2611AA Delft 09:01 10:01"), 30000));
		assertEquals("07:30 - 08:30", times(2002, 25002)); // the preview moved nothing
		plan.findViewById(R.id.buttonAddNext).performClick(); // the summary
		plan.findViewById(R.id.buttonAddNext).performClick(); // plan it
		assertTrue(AppDriver.waitFor(plan::isFinishing, 30000));
		assertEquals("09:01 - 10:01", times(2002, 25002));
		assertEquals(1, CommunicationFactory.getOnOffLineInstance().RetrieveClientAgenda(2001, DateTime.Today()).stream()
				.filter(item -> item.getTimes().equals("07:00 - 09:01") && DateTime.SameDate(item.getDate(), DateTime.AddDays(DateTime.Today(), 4))).count());
	}

	@Test
	public void colleaguesRejectAndAcceptAnOfferWhichTheOffererFollows() throws Exception {
		frmDay day = openDay();
		AppDriver.contextAction(day, day.getListView(), visit(day, 25001, false), day.getString(R.string.context_offer));
		Activity offer = AppDriver.follow(day);
		ListView employees = offer.findViewById(R.id.toaListView);
		assertTrue(AppDriver.waitFor(() -> employees.getCount() > 2, 30000));
		for (String colleague : new String[] { "Bakker", "Mulder" })
			employees.performItemClick(null, row(employees, colleague), employees.getItemIdAtPosition(row(employees, colleague)));
		offer.findViewById(R.id.buttonOk).performClick();
		assertTrue(AppDriver.waitFor(offer::isFinishing, 30000));
		leave(day);
		frmDay mulder = openDay(AppDriver.signIn("1005", "demo3456")); // received with the offer's text, she rejects it
		assertTrue(messages(704).contains("An appointment is offered to you:"));
		AppDriver.contextAction(mulder, mulder.getListView(), visit(mulder, 25001, true), mulder.getString(R.string.toa_offer_set_reject));
		assertTrue(AppDriver.waitFor(() -> mulder.getString(R.string.toa_reject_succes).equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertEquals(0, CommunicationFactory.getOnOffLineInstance().SetAppointmentToaReject(705, 25001, "-", "-")); // her other contract was not offered it
		leave(mulder);
		frmDay jansen = openDay(AppDriver.signIn("1001", "demo1234")); // the offerer's status screen counts it; the reject's text is his
		assertTrue(messages(700).contains("The offered appointment was declined:"));
		AppDriver.contextAction(jansen, jansen.getListView(), visit(jansen, 25001, false), jansen.getString(R.string.toa_offer_status));
		Activity status = AppDriver.follow(jansen);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(status).contains("Mulder, L."), 30000));
		assertEquals("1", ((TextView) status.findViewById(R.id.toaRejectedCount)).getText().toString());
		assertTrue(AppDriver.waitFor(() -> shown(jansen, 25001) == 1, 30000));
		leave(jansen);
		frmDay bakker = openDay(AppDriver.signIn("1002", "demo5678")); // listed once, with her offer's text alone (not Mulder's decline)
		assertTrue(visit(bakker, 25001, true) >= 0 && AppDriver.waitFor(() -> shown(bakker, 25001) == 1, 30000));
		AppDriver.contextAction(bakker, bakker.getListView(), visit(bakker, 25001, true), bakker.getString(R.string.toa_offer_set_accept)); // she accepts it: it is hers
		assertTrue(AppDriver.waitFor(() -> bakker.getString(R.string.toa_accept_succes).equals(ShadowToast.getTextOfLatestToast()), 30000));
		bakker.onOptionsItemSelected(new RoboMenuItem(2)); // reloaded, her day lists it once as hers
		assertTrue(visit(bakker, 25001, false) >= 0 && AppDriver.waitFor(() -> shown(bakker, 25001) == 1, 30000));
		assertTrue(CommunicationFactory.getOnOffLineInstance().RetrieveClientAgenda(2002, DateTime.Today()).stream()
				.anyMatch(item -> item.getAppointmentID() == 25001 && item.getEmployee().equals("Bakker, P.")));
		leave(bakker);
		AppDriver.signIn(); // the accept's text is the offerer's
		assertTrue(messages(700).contains("The offered appointment was accepted:"));
	}

	/** The texts of a contract's messages on the stand-in, asked the app's way as its user. */
	static String messages(int contract) throws Exception {
		return CommunicationFactory.getOnOffLineInstance().RetrieveListMessage(contract, 0, 1, 15).stream().map(Message::getContent).collect(Collectors.joining("\n"));
	}

	@Test
	public void plansTwoProductsWhichTheClientAgendaNames() throws Exception {
		Activity plan = planTimes(openDay(), 6, "Smit", null, 0, 1);
		plan.findViewById(R.id.buttonAddNext).performClick(); // the summary
		plan.findViewById(R.id.buttonAddNext).performClick(); // plan it
		assertTrue(AppDriver.waitFor(plan::isFinishing, 30000));
		assertTrue(CommunicationFactory.getOnOffLineInstance().RetrieveClientAgenda(2002, DateTime.Today()).stream()
				.anyMatch(item -> DateTime.SameDate(item.getDate(), DateTime.AddDays(DateTime.Today(), 6)) && item.getProducts().matches("(Huishoudelijke hulp|Begeleiding), (Huishoudelijke hulp|Begeleiding)")));
	}

	@Test
	public void plansForAColleagueAndForHerself() throws Exception {
		frmDay day = openDay(AppDriver.signIn("1002", "demo5678"));
		for (String employee : new String[] { "Mulder", "Myself" }) { // right 20.4.1; herself within her contract's validity
			Activity plan = planTimes(day, 6, "De Vries", employee, 0);
			plan.findViewById(R.id.buttonAddNext).performClick(); // the summary
			plan.findViewById(R.id.buttonAddNext).performClick(); // plan it
			assertTrue(AppDriver.waitFor(plan::isFinishing, 30000));
		}
		for (String employee : new String[] { "Mulder, L.", "Bakker, P." })
			assertTrue(CommunicationFactory.getOnOffLineInstance().RetrieveClientAgenda(2001, DateTime.Today()).stream()
					.anyMatch(item -> DateTime.SameDate(item.getDate(), DateTime.AddDays(DateTime.Today(), 6)) && item.getEmployee().equals(employee)));
	}

	@Test
	public void registersAnOfficeTask() throws Exception {
		frmDay day = openDay();
		Activity reg = newRegistration(day, R.string.add_option_officetask); // right 2A.3.1
		((RadioButton) ((RadioGroup) reg.findViewById(R.id.radioGroupAddChooseResource)).getChildAt(0)).setChecked(true); // Overleg
		reg.findViewById(R.id.buttonAddNext).performClick();
		finishAt23(reg);
		assertTrue(AppDriver.waitFor(() -> CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekTotals(700, DateTime.Today(), DateTime.Today()).get(0).getOfficeMinutes() == 1, 30000));
		assertTitledAfterAReload(day, "Overleg");
	}

	@Test
	public void registersAtALocation() throws Exception {
		frmDay day = openDay();
		Activity reg = newRegistration(day, R.string.add_option_location); // right 2A.9.1
		ListActivity search = (ListActivity) AppDriver.follow(reg);
		AppDriver.type(search, R.id.editTextLocationSearch, "West");
		search.findViewById(R.id.buttonLocationSearch).performClick();
		assertTrue(AppDriver.waitFor(() -> search.getListAdapter().getCount() > 1, 30000));
		search.getListAdapter().getView(row(search.getListView(), "Zorgcentrum West"), null, search.getListView()).performClick();
		search.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.returnResult(search, reg);
		RadioGroup rooms = reg.findViewById(R.id.radioGroupAddChooseZopProducts);
		assertTrue(AppDriver.waitFor(() -> rooms.getChildCount() > 0, 30000));
		((RadioButton) rooms.getChildAt(0)).setChecked(true); // Kamer 1
		reg.findViewById(R.id.buttonAddNext).performClick();
		finishAt23(reg);
		assertTrue(AppDriver.waitFor(() -> CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekTotals(700, DateTime.Today(), DateTime.Today()).get(0).getLocationMinutes() == 1, 30000));
		assertTitledAfterAReload(day, "Zorgcentrum West");
	}

	@Test
	public void registersForAClient() throws Exception {
		frmDay day = openDay();
		int minutes = CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekTotals(700, DateTime.Today(), DateTime.Today()).get(0).getClientMinutes();
		Activity reg = newRegistration(day, R.string.careinfo_title_client); // right 2A.2.1
		clientAndFirstProduct(reg, "Smit", "Smit");
		finishAt23(reg);
		assertTrue(AppDriver.waitFor(() -> CommunicationFactory.getOnOffLineInstance().RetrieveOverviewWeekTotals(700, DateTime.Today(), DateTime.Today()).get(0).getClientMinutes() == minutes + 1, 30000));
		assertTitledAfterAReload(day, "Smit, K. Molenweg 88b 2611AA Delft");
	}

	@Test
	public void definesAnUndefinedRegistrationAsWorkTime() throws Exception {
		frmDay day = openDay(AppDriver.signIn("1025", "demo1025")); // right 2A.1.1
		Activity reg = newRegistration(day, R.string.add_option_undefined);
		AppDriver.type(reg, R.id.textEmptyRegistration, "Onbekend werk");
		reg.findViewById(R.id.buttonAddNext).performClick();
		assertTrue(reg.isFinishing());
		ListView list = day.getListView();
		new Instrumentation().callActivityOnPause(day); // back on the day, which lists it not started; its action starts it
		new Instrumentation().callActivityOnResume(day);
		assertTrue(AppDriver.waitFor(() -> AppDriver.rows(list).contains("Onbekend werk"), 30000));
		for (int tap = 0; tap < 5 && !started(list, "Onbekend werk"); tap++) { // again if the agenda's refresh refilled the list under the tap
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			list.getChildAt(row(list, "Onbekend werk")).findViewById(R.id.ButtonAction).performClick();
			AppDriver.waitFor(() -> started(list, "Onbekend werk"), 5000);
		}
		assertTrue(started(list, "Onbekend werk"));
		AppDriver.contextAction(day, list, row(list, "Onbekend werk"), day.getString(R.string.empty_registration_define_context));
		Activity define = AppDriver.follow(day);
		choose(define, R.string.dayitem_worktime_title);
		define.findViewById(R.id.buttonAddNext).performClick(); // its times, from its start
		define.findViewById(R.id.buttonAddNext).performClick();
		assertTrue(AppDriver.waitFor(define::isFinishing, 30000));
		assertTrue(AppDriver.waitFor(() -> recorded(day, 730).stream().anyMatch(r -> r.optInt("ResourceTypeID") == 6), 30000));
	}

	@Test
	public void registersAClientVisitWithItsActivities() throws Exception {
		frmDay day = openDay(AppDriver.signIn("1025", "demo1025")); // config C64
		Activity reg = newRegistration(day, R.string.careinfo_title_client);
		clientAndFirstProduct(reg, "Vries", "De Vries"); // Persoonlijke verzorging
		ListView activities = reg.findViewById(R.id.listViewActivities);
		assertTrue(AppDriver.waitFor(() -> activities.getAdapter() != null && activities.getCount() > 2, 30000));
		activities.performItemClick(activities.getAdapter().getView(row(activities, "Medicatie"), null, activities), row(activities, "Medicatie"), 0);
		reg.findViewById(R.id.buttonAddNext).performClick();
		finishAt23(reg);
		assertTrue(AppDriver.waitFor(() -> recorded(day, 730).stream().anyMatch(r -> "2".equals(r.optString("RecordedActivities"))), 30000));
	}

	/** In a new client registration: searches the clients, picks the one whose row shows {@code client}, then its first product. */
	static void clientAndFirstProduct(Activity reg, String query, String client) throws Exception {
		Activity search = AppDriver.follow(reg);
		AppDriver.type(search, R.id.editTextClientSearch, query);
		search.findViewById(R.id.buttonClientSearch).performClick();
		ListView clients = ((frmClientSearch) search).getListView();
		assertTrue(AppDriver.waitFor(() -> clients.getAdapter().getCount() > 1, 30000));
		clients.getAdapter().getView(row(clients, client), null, clients).performClick();
		search.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.returnResult(search, reg);
		RadioGroup products = reg.findViewById(R.id.radioGroupAddChooseZopProducts);
		assertTrue(AppDriver.waitFor(() -> products.getChildCount() > 0, 30000));
		((RadioButton) products.getChildAt(0)).setChecked(true);
		reg.findViewById(R.id.buttonAddNext).performClick();
	}

	/** Whether the day lists the undefined registration showing {@code text} as started. */
	static boolean started(ListView list, String text) {
		try {
			return ((DayItem) list.getItemAtPosition(row(list, text))).IsUndefinedStarted();
		} catch (AssertionError | IndexOutOfBoundsException e) { // the list is being filled anew
			return false;
		}
	}

	/** The day's registrations of a contract on the stand-in, as its agenda gives them. */
	static List<JSONObject> recorded(frmDay day, int contract) {
		try {
			JSONArray all = DayAgendaTest.server(day).RetrieveAgendaView(contract, DateTime.CurrentDate(), new HashMap<String, String>()).getJSONArray("Recorded");
			List<JSONObject> out = new ArrayList<>();
			for (int i = 0; i < all.length(); i++)
				out.add(all.getJSONObject(i));
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** From the day's menu, a new registration of the kind offered as {@code option}. */
	static Activity newRegistration(frmDay day, int option) throws Exception {
		day.onOptionsItemSelected(new RoboMenuItem(1)); // New registration
		Activity reg = AppDriver.follow(day);
		choose(reg, option);
		reg.findViewById(R.id.buttonAddNext).performClick();
		return reg;
	}

	/** Checks the kind offered as {@code option} on frmDayAdd's first step. */
	static void choose(Activity add, int option) {
		RadioGroup kinds = add.findViewById(R.id.radioGroupAddChooseRegType);
		for (int i = 0; i < kinds.getChildCount(); i++)
			((RadioButton) kinds.getChildAt(i)).setChecked(((RadioButton) kinds.getChildAt(i)).getText().equals(add.getString(option)));
	}

	/** Saves the registration at 23:00 - 23:01 (after the day's visits); synced, the stand-in counts its minute. */
	static void finishAt23(Activity reg) throws Exception {
		reg.findViewById(R.id.registrationButtonStartTime).performClick(); // 00:00, the hour down
		Activity times = AppDriver.follow(reg);
		((ViewGroup) times.findViewById(R.id.pickerHours)).getChildAt(2).performClick();
		times.findViewById(R.id.buttonEnd).performClick();
		times.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(times, reg);
		reg.findViewById(R.id.buttonAddNext).performClick();
		assertTrue(AppDriver.waitFor(reg::isFinishing, 30000));
	}

	/** Reloaded from the stand-in (the day's refresh), the synced registration's row at 23:00 shows its title. */
	static void assertTitledAfterAReload(frmDay day, String title) throws Exception {
		day.onOptionsItemSelected(new RoboMenuItem(2));
		assertTrue(AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000));
		assertTrue(AppDriver.rows(day.getListView()), AppDriver.waitFor(() -> Arrays.stream(AppDriver.rows(day.getListView()).split("\n")).anyMatch(row -> row.contains("23:00") && row.contains(title)), 30000));
	}

	@Test
	public void plansOnAServiceMoment() throws Exception {
		Activity plan = planTimes(openDay(), 5, "Smit", null); // Smit's moment 25201
		plan.findViewById(R.id.buttonAddNext).performClick(); // the summary
		plan.findViewById(R.id.buttonAddNext).performClick(); // plan it
		assertTrue(AppDriver.waitFor(plan::isFinishing, 30000));
		assertTrue(CommunicationFactory.getOnOffLineInstance().RetrieveClientAgenda(2002, DateTime.Today()).stream()
				.anyMatch(item -> DateTime.SameDate(item.getDate(), DateTime.AddDays(DateTime.Today(), 5)) && item.getProducts().equals("Huishoudelijke hulp")));
		assertNull(CommunicationFactory.getOnOffLineInstance().RetrieveServiceScheduleMomentResources(2002, DateTime.Today(), true)); // planned: none left
	}

	/**
	 * The row of an appointment in the day's list, once listed as an offer received ({@code received}) or not; -1 if it
	 * is not (the list may still show the previous user's day).
	 */
	static int visit(frmDay day, int appointment, boolean received) throws Exception {
		int[] at = { -1 };
		AppDriver.waitFor(() -> {
			try {
				for (at[0] = day.getListAdapter().getCount() - 1; at[0] >= 0; at[0]--) {
					DayItem item = (DayItem) day.getListAdapter().getItem(at[0]);
					if (item.getAppointment() != null && item.getAppointment().getAppointment_id() == appointment && ((item.getValidType() & 8) == 8) == received)
						return true;
				}
			} catch (IndexOutOfBoundsException e) { // the list is being filled anew
			}
			return false;
		}, 30000);
		return at[0];
	}

	/** How many rows of the day's list show the appointment; none while the list is being filled anew. */
	static long shown(frmDay day, int appointment) {
		try {
			return IntStream.range(0, day.getListAdapter().getCount()).mapToObj(i -> ((DayItem) day.getListAdapter().getItem(i)).getAppointment())
					.filter(a -> a != null && a.getAppointment_id() == appointment).count();
		} catch (IndexOutOfBoundsException | NullPointerException e) {
			return 0;
		}
	}

	/** Leaves the day as another user signs in: its sync stops, and the paused day no longer refreshes the day list it shares. */
	static void leave(frmDay day) {
		SyncService.Stop();
		new Instrumentation().callActivityOnPause(day);
	}

	/** The times of an appointment in a client's agenda on the stand-in. */
	static String times(int client, int appointment) throws Exception {
		return CommunicationFactory.getOnOffLineInstance().RetrieveClientAgenda(client, DateTime.Today()).stream()
				.filter(item -> item.getAppointmentID() == appointment).findFirst().get().getTimes();
	}

	/**
	 * From the day's menu, plans for oneself or the {@code colleague} on the day {@code days} from today, for the client listed as {@code client},
	 * the products at {@code products} (none: the first service moment), from 07:00 to 09:01; returns frmDayAdd at its times step.
	 */
	static Activity planTimes(frmDay day, int days, String client, String colleague, int... products) throws Exception {
		day.onOptionsItemSelected(new RoboMenuItem(5)); // New appointment
		Activity plan = AppDriver.follow(day);
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, days);
		AppDriver.pickDate(plan.findViewById(R.id.buttonChooseDate), date);
		plan.findViewById(R.id.buttonAddNext).performClick();
		((RadioButton) ((RadioGroup) plan.findViewById(R.id.radioGroupAddChooseRegType)).getChildAt(0)).setChecked(true);
		plan.findViewById(R.id.buttonAddNext).performClick(); // a client
		Activity search = AppDriver.follow(plan);
		AppDriver.type(search, R.id.editTextClientSearch, client);
		search.findViewById(R.id.buttonClientSearch).performClick();
		ListView clients = ((frmClientSearch) search).getListView();
		assertTrue(AppDriver.waitFor(() -> clients.getAdapter().getCount() > 1, 30000));
		clients.getAdapter().getView(row(clients, client), null, clients).performClick();
		search.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.returnResult(search, plan);
		ListView list = plan.findViewById(R.id.listViewZopproducts);
		assertTrue(AppDriver.waitFor(() -> list.getCount() > 0, 30000));
		for (int product : products)
			list.performItemClick(null, product, product);
		if (products.length == 0) { // the moments of the client's service schedules instead, the first of them
			plan.findViewById(R.id.serviceSchedulesFilterAppointmentToggle).performClick();
			assertTrue(AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing() && list.getCount() > 0, 30000));
			list.performItemClick(null, 0, 0);
		}
		plan.findViewById(R.id.buttonAddNext).performClick(); // the products; their activities, if any
		ListView activities = plan.findViewById(R.id.listViewActivities);
		assertTrue(AppDriver.waitFor(() -> activities.getAdapter() != null || !plan.findViewById(R.id.addChooseActivities).isShown(), 30000));
		plan.findViewById(R.id.buttonAddNext).performClick(); // then for oneself, unless the user may plan for a colleague
		assertTrue(AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000));
		if (colleague != null) {
			ListView employees = plan.findViewById(R.id.listViewEmployees);
			assertTrue(AppDriver.waitFor(() -> employees.getCount() > 1, 30000));
			employees.performItemClick(null, row(employees, colleague), row(employees, colleague));
			plan.findViewById(R.id.buttonAddNext).performClick();
			assertTrue(AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000));
		}
		plan.findViewById(R.id.buttonPlanAppointmentStart).performClick(); // from 07:00; the end's hour and minute up
		Activity times = AppDriver.follow(plan);
		times.findViewById(R.id.buttonEnd).performClick();
		((ViewGroup) times.findViewById(R.id.pickerHours)).getChildAt(0).performClick();
		((ViewGroup) times.findViewById(R.id.pickerHours)).getChildAt(0).performClick();
		times.findViewById(R.id.buttonSave).performClick();
		AppDriver.returnResult(times, plan);
		assertTrue(AppDriver.waitFor(() -> !AppDriver.latestDialog().isShowing(), 30000));
		return plan;
	}

	/**
	 * Signs in, lets the sync service run, and opens the agenda from the main menu's Agenda tile, once its refresh
	 * from the stand-in is done and the list shows the stored items (a refresh stores them anew).
	 */
	static frmDay openDay() throws Exception {
		return openDay(AppDriver.signIn());
	}

	static frmDay openDay(Activity menu) throws Exception {
		AppDriver.runServices(SyncService.class);
		Dialog before = AppDriver.latestDialog(); // an earlier sign-in's agenda load
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		assertTrue(AppDriver.waitFor(() -> AppDriver.latestDialog() != before && AppDriver.text(AppDriver.latestDialog().getWindow().getDecorView()).contains(day.getString(R.string.load_agenda))
				&& !AppDriver.latestDialog().isShowing()
				&& day.getListAdapter().getCount() > 0
				&& AppointmentAdapter.getAppointment(day, ((DayItem) day.getListAdapter().getItem(0)).getInternalItemID()) != null, 30000));
		return day;
	}

	static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (AppDriver.text(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		throw new AssertionError(text + " not listed");
	}
}
