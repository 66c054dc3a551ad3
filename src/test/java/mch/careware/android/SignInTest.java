/*
 * Drives the sign-in path end to end under Robolectric through AppDriver: activating the device by
 * a typed or camera-scanned code, the environment check on later starts, a database upgrade that
 * keeps the language, rejected credentials, a forced password change, downloading an update,
 * connecting a two-factor device and the rooted-device screen. Each test walks the activities in
 * order, following started intents and handing results back by hand, and checks both the screens
 * and what the server answers. The helpers laterStart and refused reset the toasts before acting,
 * so a message from an earlier step cannot satisfy their checks, and qr builds a camera preview
 * frame that holds a QR code.
 */
package mch.careware.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mch.careware.android.Classes.TwoFactor.TwoFactorStatus;
import mch.careware.android.Control.ChangePasswordActivity;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Gui.frmPincode;
import mch.careware.android.Gui.frmRooted;
import mch.careware.android.Gui.frmUpdate;
import mch.careware.android.Utils.DeviceUtils;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.WCF.ServiceCommunicationException;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SignInTest {
	@Test
	public void activatesTheDeviceAndSignsIntoTheMainMenu() throws Exception {
		Activity menu = AppDriver.signIn();
		assertTrue(menu instanceof gridMenu);
		assertTrue(AppDriver.text(menu).contains("Jan Jansen"));
		// The stand-in took the device's activation and, asked the app's way, knows the stored environment as valid.
		assertTrue(new String(Files.readAllBytes(Paths.get("target/standin.log"))).contains("ActivateDevice -> 204"));
		// Asks the activation service, as the app does, about the environment id the app stored;
		// getValid returns 1 for it here.
		assertEquals(1, CommunicationFactory.getActivationInstance((Global) menu.getApplication())
				.ValidateEnvironment(ReferenceUtils.GetStoredEnvironmentID()).getValid());
	}

	@Test
	public void activationRefusesAnUnknownCodeTakesAScannedOneAndALaterStartChecksTheEnvironment() throws Exception {
		Activity login = AppDriver.launch();
		Activity scan = AppDriver.follow(login);
		scan.findViewById(R.id.buttonEnvironment).performClick();
		Activity organization = AppDriver.follow(scan);
		assertFalse(organization.findViewById(R.id.environmentRadioGroup).isShown()); // the code step only
		AppDriver.type(organization, R.id.textCompanyCode, "NONE-0000");
		organization.findViewById(R.id.buttonAddNext).performClick();
		// The refusal comes back asynchronously as a dialog, so the test waits up to 30 seconds
		// for its text.
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains(login.getString(R.string.company_no_environment_found)), 30000));
		organization.findViewById(R.id.buttonAddCancel).performClick();
		// Robolectric doesn't deliver activity results by itself, so the cancelled result is
		// passed from the organization screen back to the scan screen by hand.
		AppDriver.returnResult(organization, scan);

		// The camera shows an activation code: it goes the same way (retrieve, activate, store).
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		scan.findViewById(R.id.buttonScan).performClick();
		SurfaceView preview = scan.findViewById(R.id.preview_view);
		// Robolectric's fake surface holder never fires its callbacks, so the test calls
		// surfaceCreated on each registered one so code waiting for the surface runs.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		// Reads the private camera through the activity's barcodeControl field by reflection; both
		// field names must match the app's fields or this throws.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "barcodeControl"), "camera");
		// The frame is built at the camera's own preview size, so its byte layout matches what the
		// preview callback expects.
		byte[] frame = qr(camera.getParameters().getPreviewSize(), "{\"ActivationCode\":\"DEMO-MOVED\"}");
		// Each poll feeds the same frame again; the loop ends only when the camera has been
		// released, which the test takes as the code having been read.
		assertTrue(AppDriver.waitFor(() -> {
			shadowOf(camera).invokePreviewCallback(frame);
			return shadowOf(camera).isReleased();
		}, 30000));
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		AppDriver.returnResult(scan, login);
		// The scanned code stored environment 3.
		assertEquals(3, ReferenceUtils.GetStoredEnvironmentID());

		// Later starts of a new app version check the stored environment: forwarded, kept, dropped.
		assertEquals(1, laterStart("1.0.1", R.string.environment_forwarded));
		// No message is expected here, and the stored environment stays 1.
		assertEquals(1, laterStart("1.0.2", null));
		Activity again = AppDriver.launch();
		again.findViewById(R.id.buttonEnvironment).performClick();
		// Activating with another code stores an environment that the next version's check
		// rejects, which brings the stored id down to 0.
		AppDriver.activate(again, "DEMO-OLD");
		assertEquals(0, laterStart("1.0.3", R.string.environment_no_longer_valid));
	}

	@Test
	public void aStartWithANewDatabaseVersionKeepsTheChosenLanguage() throws Exception {
		// the device's database of the previous app version, in which the language was set to Dutch
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		// The path the app opens its database from; the old file has to exist there before the
		// launch.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("data.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Only the table and columns the language row needs.
		old.execSQL("create table TBLLOCALCONFIG (local_id TEXT not null, local_is_contract INTEGER not null, config_option TEXT not null, config_value TEXT not null);");
		ContentValues language = new ContentValues();
		language.put("local_id", "0");
		language.put("local_is_contract", "0");
		language.put("config_option", "LOCALE");
		language.put("config_value", "nl");
		old.insert("TBLLOCALCONFIG", null, language);
		// One below the current version, so opening the file makes the helper upgrade it.
		old.setVersion(DatabaseHelper.DATABASEVERSION - 1);
		// Closed so the app opens the file itself on launch.
		old.close();

		// the new version rebuilds the database at its start, and the login screen still opens in Dutch
		Activity login = AppDriver.launch();
		assertEquals("nl", login.getResources().getConfiguration().locale.getLanguage());
	}

	/** Starts the app as version {@code version}; returns the environment stored after the check, which showed {@code message}. */
	private static long laterStart(String version, Integer message) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Changes versionName in Robolectric's package info, so the next launch sees a new app
		// version and runs the check.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
		// After the reset, a null toast text means this start showed no message.
		ShadowToast.reset();
		AppDriver.launch();
		// ShouldCheckForValidity stops returning true for this version once the check has run.
		assertTrue(AppDriver.waitFor(() -> !ReferenceUtils.ShouldCheckForValidity(version), 30000));
		// With message null the assertion expects no toast at all.
		assertEquals(message == null ? null : app.getString(message), ShadowToast.getTextOfLatestToast());
		return ReferenceUtils.GetStoredEnvironmentID();
	}

	private static byte[] qr(Camera.Size size, String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// A YUV 4:2:0 frame: a full luma plane followed by half as many chroma bytes; at 640 by
		// 480 that is 307200 plus 153600, or 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
		return frame;
	}

	@Test
	public void signInRefusesEmptyAndWrongInputForcesThePasswordChangeAndDownloadsTheUpdate() throws Exception {
		Activity login = AppDriver.launch();
		AppDriver.activate(login);
		assertEquals(login.getString(R.string.login_fieldsempty), refused(login, "", "demo1234"));
		assertEquals(login.getString(R.string.login_rejected), refused(login, "1001", "wrong123"));
		// This user is refused with this password; the next sign-in on the same screen uses a
		// different one.
		assertEquals(login.getString(R.string.login_rejected), refused(login, "1003", "welkom00"));

		// 1003, corrected on the same screen, still has the default password: the change screen comes first, and the stand-in takes the new one.
		Activity change = AppDriver.signIn(login, "1003", "welkom01");
		assertTrue(change instanceof ChangePasswordActivity);
		AppDriver.type(change, R.id.oldPassword, "welkom01");
		AppDriver.type(change, R.id.newPassword, "nieuw123");
		AppDriver.type(change, R.id.confirmPassword, "nieuw123");
		change.findViewById(R.id.AcceptPassword).performClick();
		// The change screen finishes only after the new password was accepted; its result is then
		// handed back, and the login goes on to the menu.
		assertTrue(AppDriver.waitFor(change::isFinishing, 30000));
		AppDriver.returnResult(change, login);
		assertTrue(AppDriver.next() instanceof gridMenu);
		// A fresh launch with the new password goes straight to the menu, so the change was kept.
		assertTrue(AppDriver.signIn(AppDriver.launch(), "1003", "nieuw123") instanceof gridMenu);

		// With an update on the stand-in, signing in opens frmUpdate, which downloads it and hands it to the installer.
		Path apk = Paths.get("stubs/server/app.apk");
		byte[] content = "an update".getBytes();
		// While this file exists the update check offers it; the finally block deletes it so later
		// tests see no update.
		Files.write(apk, content);
		try {
			Activity update = AppDriver.signIn(AppDriver.launch(), "1001", "demo1234");
			assertTrue(update instanceof frmUpdate);
			assertTrue(AppDriver.waitFor(() -> update.findViewById(R.id.updateButton).isShown(), 30000));
			// The downloaded file must hold exactly the bytes written above.
			assertArrayEquals(content, Files.readAllBytes(
					new File(update.getExternalFilesDir("MCHCAREWAREANDROID"), "carewaresmart.apk").toPath()));
			update.findViewById(R.id.updateButton).performClick();
			// The update button starts an activity with the package-archive MIME type.
			assertEquals("application/vnd.android.package-archive", shadowOf(update).getNextStartedActivity().getType());
			// a file that the server doesn't have is refused, not saved as the update
			ByteArrayOutputStream none = new ByteArrayOutputStream();
			// A path the server lacks must throw ServiceCommunicationException and leave the
			// output stream empty.
			try {
				CommunicationFactory.getUpdateInstance((Global) update.getApplication())
						.DownloadFile(update.getString(R.string.activationServiceURI) + "download/none.apk", none, null);
				fail("the server's error page was taken as the update");
			} catch (ServiceCommunicationException expected) {
			}
			assertEquals(0, none.size());
		} finally {
			Files.delete(apk);
		}
	}

	/** Signs in with the given input and returns the message the app shows. */
	private static String refused(Activity login, String user, String password) throws Exception {
		// Resetting first means the wait below only sees a toast from this attempt.
		ShadowToast.reset();
		AppDriver.type(login, R.id.entry, user);
		AppDriver.type(login, R.id.passtext, password);
		login.findViewById(R.id.ok).performClick();
		// The wait's result isn't checked; if no toast comes within 30 seconds the method returns
		// null and the caller's assertion fails.
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 30000);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void anEnvironmentWithTwoFactorsHasTheDeviceActivatedByTheUsersConnectCode() throws Exception {
		Activity login = AppDriver.launch();
		AppDriver.activate(login, "DEMO-2FA");
		Activity scan = AppDriver.signIn(login, "1026", "demo1026"); // the device is not yet connected: the second step of the scan screen
		assertTrue(AppDriver.text(scan).contains(scan.getString(R.string.tf_configure_header_not_yet_connect)));
		scan.findViewById(R.id.buttonEnvironment).performClick();
		Activity connect = AppDriver.follow(scan);
		// The user's connect code goes into the same field as a company code.
		AppDriver.type(connect, R.id.textCompanyCode, "koppel-1026");
		connect.findViewById(R.id.buttonAddNext).performClick();
		AppDriver.returnResult(connect, scan);
		// The scan screen finishes once the device is connected.
		assertTrue(AppDriver.waitFor(scan::isFinishing, 30000));
		AppDriver.returnResult(scan, login);
		assertTrue(AppDriver.next() instanceof frmPincode); // signed in, the PIN's setup follows
		// Asked for this device's id and name, the server now reports it as Authorized.
		assertEquals(TwoFactorStatus.Authorized, CommunicationFactory.getOnOffLineInstance()
				.GetTwoFactorStatus(DeviceUtils.GetDeviceId(), DeviceUtils.GetDeviceName()).getStatus());
	}

	@Test
	public void aRootedDeviceGetsTheRootedScreen() throws Exception {
		// Sets Build.TAGS to test-keys, which makes the app treat the device as rooted.
		ShadowBuild.setTags("test-keys");
		Activity login = AppDriver.launch();
		// The login finishes at once, and the next started activity is the rooted screen.
		assertTrue(login.isFinishing());
		assertTrue(AppDriver.follow(login) instanceof frmRooted);
	}
}
