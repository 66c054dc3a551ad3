package mch.careware.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.view.menu.ContextMenuBuilder;

import mch.careware.android.R;

/**
 * Drives the app as Android would under Robolectric: starts the launcher from the manifest, follows the
 * activities that each screen starts, lets the main looper and the app's own threads run, and reads what a
 * screen shows.
 */
public final class AppDriver {
	private AppDriver() {
	}

	/**
	 * Starts the server stand-in (stubs/server) on the port of the activation service that the app's settings
	 * name, unless one already runs there, and stops it when the test JVM ends.
	 */
	public static synchronized void startServer() throws Exception {
		port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.activationServiceURI)).getPort();
		// The JVM is the device: it trusts the stand-in's own certificate as a device trusts a real server's
		// (the update download uses the platform's trust, not the app's socket factories).
		System.setProperty("javax.net.ssl.trustStore", new File("stubs/server/target/standin/server.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		if (serverUp())
			return;
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("maven.home") + "/bin/mvn", "-q", "-B", "-f",
				"stubs/server/pom.xml", "compile", "exec:java", "-Dexec.args=" + port).redirectErrorStream(true)
				.redirectOutput(new File("target/standin.log"));
		builder.environment().put("PATH", System.getProperty("system.path"));
		Process server = builder.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		long end = System.currentTimeMillis() + 300000;
		while (!serverUp() && server.isAlive() && System.currentTimeMillis() < end)
			Thread.sleep(200);
		if (!serverUp())
			throw new IllegalStateException("the server stand-in did not start: see target/standin.log");
	}

	private static int port;

	private static boolean serverUp() {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The launcher activity of the manifest, created, started and resumed, with the server stand-in running.
	 * FileProvider's roots are process-wide: a launch gets the roots of this test's files, as a new process does.
	 */
	public static Activity launch() throws Exception {
		startServer();
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	/**
	 * From the launcher, the user's way in: activates the device by the company code DEMO-1234 when no environment
	 * is stored, signs in as 1001 / demo1234, takes the offered choices and returns the main menu (gridMenu).
	 */
	public static Activity signIn() throws Exception {
		return signIn("1001", "demo1234");
	}

	/** From the launcher, activates the device by DEMO-1234 when needed and signs in as this user (see {@link #next()}). */
	public static Activity signIn(String user, String password) throws Exception {
		Activity login = launch();
		activate(login);
		return signIn(login, user, password);
	}

	public static void activate(Activity login) throws Exception {
		activate(login, "DEMO-1234");
	}

	/** Activates the device by a typed company code when the login screen opened the activation screen. */
	public static void activate(Activity login, String code) throws Exception {
		Activity scan = follow(login);
		if (scan != null) {
			scan.findViewById(R.id.buttonEnvironment).performClick();
			Activity organization = follow(scan);
			type(organization, R.id.textCompanyCode, code);
			organization.findViewById(R.id.buttonAddNext).performClick();
			waitFor(() -> organization.findViewById(R.id.companySummary).isShown(), 30000);
			organization.findViewById(R.id.buttonAddNext).performClick();
			answer(DialogInterface.BUTTON_NEUTRAL);
			returnResult(organization, scan);
			returnResult(scan, login);
			waitFor(() -> login.findViewById(R.id.ok).isEnabled(), 30000);
		}
	}

	/** Signs in on the login screen and returns what the app opens next (see {@link #next()}). */
	public static Activity signIn(Activity login, String user, String password) throws Exception {
		type(login, R.id.entry, user);
		type(login, R.id.passtext, password);
		login.findViewById(R.id.ok).performClick();
		return next();
	}

	/**
	 * Takes the app's offered choices (the positive button of each question) until it starts an activity, and
	 * returns that activity, built. The activity is looked for among the app's started activities, since the
	 * sign-in starts the menu from its handler.
	 */
	public static Activity next() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (waitFor(() -> question() != null || app.peekNextStartedActivity() != null, 30000)
				&& app.peekNextStartedActivity() == null)
			answer(DialogInterface.BUTTON_POSITIVE);
		return start(app.getNextStartedActivity());
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for a question (a dialog with buttons) and presses its button {@code which}. */
	public static void answer(int which) throws InterruptedException {
		waitFor(() -> question() != null, 30000);
		question().getButton(which).performClick();
		idle();
	}

	private static AlertDialog question() {
		Dialog dialog = latestDialog();
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
				? (AlertDialog) dialog : null;
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller.get();
	}

	/** The user goes back from a screen: it finishes, and Android pauses, stops and destroys it, without running what it has queued. */
	public static void leave(Activity activity) {
		activity.onBackPressed();
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller"); // the one that built it
		controller.pause().stop().destroy();
	}

	/** The next activity that {@code from} started, built and shown; null if it started none. */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : start(next);
	}

	/** Hands an activity's result back to the one that started it for a result (found by the child's own intent). */
	public static void returnResult(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Creates and starts the app's services of these classes that it asked to start (Robolectric only records the requests). */
	@SuppressWarnings("unchecked")
	public static void runServices(Class<?>... types) {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			for (Class<?> type : types)
				if (type.getName().equals(intent.getComponent().getClassName()))
					Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, giving the app's background threads time, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		idle();
		return condition.getAsBoolean();
	}

	/** Waits until the tasks queued so far on AsyncTask's serial executor have run, and shows what they posted. */
	public static void afterQueuedTasks() throws InterruptedException {
		FutureTask<Void> queued = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		waitFor(queued::isDone, 30000);
		idle();
	}

	/** Picks {@code date} in the date picker that {@code button} opens, and shows what the choice does. */
	public static void pickDate(View button, Calendar date) {
		button.performClick();
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Draws a stroke on a signature pad (frmSignature, the PDF's SignaturePopup, a form's FormSetSignatureView) and saves it. */
	public static void sign(Activity pad) {
		View canvas = ((ViewGroup) pad.findViewById(R.id.signatureContainer)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 80, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 40, 0));
		pad.findViewById(R.id.buttonSave).performClick();
	}

	/** Picks the item showing {@code label} in the list of a showing dialog (a menu or a list of choices), the latest first. */
	public static void choose(String label) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int d = shown.size() - 1; d >= 0; d--) {
			ListView list = shown.get(d) instanceof AlertDialog && shown.get(d).isShowing() ? ((AlertDialog) shown.get(d)).getListView() : null;
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
				if (label.equals(list.getAdapter().getItem(i).toString())) {
					list.performItemClick(null, i, list.getAdapter().getItemId(i));
					idle();
					return;
				}
		}
		throw new AssertionError("No dialog offers " + label);
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of the dialog showing last; empty when none shows. */
	public static String dialogText() {
		Dialog dialog = latestDialog();
		return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
	}

	/** The texts that a view tree shows, one line a view. */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	public static String text(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** What each row of a list shows, as its adapter makes the row. */
	public static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.append(i).append(": ").append(text(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' ')).append('\n');
		return out.toString();
	}

	/** A long press on a list row: picks the item titled {@code title} from the context menu the activity builds. */
	public static void contextAction(Activity activity, ListView list, int position, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		menu.setCurrentMenuInfo(info); // as a long press does: the items carry it (MenuItem.getMenuInfo)
		activity.onCreateContextMenu(menu, list, info);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onContextItemSelected(menu.getItem(i));
				idle();
				return;
			}
		throw new AssertionError("no context action '" + title + "' in " + menu);
	}
}
