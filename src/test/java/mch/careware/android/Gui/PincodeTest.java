package mch.careware.android.Gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;
import org.robolectric.shadows.ShadowSystemClock;

import androidx.test.platform.app.InstrumentationRegistry;

import mch.careware.android.R;
import mch.careware.android.gridMenu;
import mch.careware.android.loginCareware;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

@RunWith(PincodeTest.DeviceClockRunner.class)
public class PincodeTest {
	/**
	 * AppSwitchProtectionUtils times the app's absence with Calendar.getInstance(), the host's clock, which Robolectric
	 * neither fakes nor moves in the app's classes (it instruments only the framework's). This runner instruments that one
	 * class as well, and gives Calendar.getInstance() in instrumented classes the time that Robolectric gives their
	 * System.currentTimeMillis() (SystemClock.uptimeMillis), so that ShadowSystemClock moves it. Its own sandbox keeps
	 * this from the other test classes.
	 */
	public static class DeviceClockRunner extends AppTestRunner {
		public DeviceClockRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedClass("mch.careware.android.Utils.AppSwitchProtectionUtils").build();
		}

		@Override
		protected Collection<Interceptor> findInterceptors() {
			List<Interceptor> all = new ArrayList<>(super.findInterceptors());
			all.add(new DeviceCalendar());
			return all;
		}
	}

	/** Calendar.getInstance() in instrumented classes, at SystemClock's time (Robolectric makes this anew in the sandbox). */
	public static class DeviceCalendar extends Interceptor {
		public DeviceCalendar() {
			super(new MethodRef(Calendar.class, "getInstance"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			return (type, self, params) -> now();
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			return MethodHandles.lookup().findStatic(DeviceCalendar.class, "now", type);
		}

		public static Calendar now() {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(SystemClock.uptimeMillis());
			return calendar;
		}
	}

	private static final int[] DIGITS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
			R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	@Test
	public void signsInThroughTheIdentityProviderSetsUpThePinSignsInWithItAndAsksForItAfterFiveMinutesAway() throws Exception {
		Activity login = AppDriver.launch();
		AppDriver.activate(login, "DEMO-IDP");

		// The identity provider refuses a wrong password; the right one leads to the PIN setup.
		AppDriver.type(login, R.id.entry, "1006");
		AppDriver.type(login, R.id.passtext, "wrong123");
		login.findViewById(R.id.ok).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.dialogText().contains(login.getString(R.string.tf_status_credentials)), 30000));
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		Activity setup = AppDriver.signIn(login, "1006", "demo7890");
		assertTrue(setup instanceof frmPincode);
		assertTrue(AppDriver.text(setup).contains(setup.getString(R.string.tf_pincode_header_setup)));

		// A repeat that does not match starts the setup again; a matching one stores the PIN.
		pin(setup, "12345");
		setup.findViewById(R.id.buttonNext).performClick();
		pin(setup, "54321");
		setup.findViewById(R.id.buttonNext).performClick();
		assertTrue(AppDriver.dialogText().contains(setup.getString(R.string.tf_pincode_warning_not_match)));
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.text(setup).contains(setup.getString(R.string.tf_pincode_header_setup)));
		pin(setup, "12345");
		setup.findViewById(R.id.buttonNext).performClick();
		pin(setup, "12345");
		setup.findViewById(R.id.buttonNext).performClick();
		setup.findViewById(R.id.buttonNext).performClick(); // the last step: start
		assertTrue(setup.isFinishing());
		AppDriver.returnResult(setup, login);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Activity menu = AppDriver.next();
		assertTrue(menu instanceof gridMenu);
		assertTrue(AppDriver.text(menu).contains("Lotte Smit"));

		// Signed out, the login screen asks for the PIN: a wrong one costs a try, the right one signs in.
		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(50, 0);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		Activity again = AppDriver.follow(menu);
		assertTrue(again instanceof loginCareware);
		Activity signIn = AppDriver.follow(again);
		assertTrue(signIn instanceof frmPincode);
		pin(signIn, "11111");
		assertTrue(AppDriver.text(signIn).contains(String.format(signIn.getString(R.string.tf_pincode_warning_multiple), 2)));
		pin(signIn, "12345");
		assertTrue(signIn.isFinishing());
		AppDriver.returnResult(signIn, again);
		menu = AppDriver.next();
		assertTrue(menu instanceof gridMenu);

		// Away for more than five minutes, the app asks for the PIN on return.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
		Activity lock = AppDriver.follow(menu);
		assertTrue(lock instanceof frmPincode);
		assertTrue(AppDriver.text(lock).contains(String.format(lock.getString(R.string.tf_pincode_header_signin), "Lotte")));
		pin(lock, "12345");
		assertTrue(lock.isFinishing());
	}

	/** Taps the digits on the PIN pad, as far apart as the pad takes them (more than 30 ms). */
	private static void pin(Activity pad, String digits) throws InterruptedException {
		for (char c : digits.toCharArray()) {
			Thread.sleep(40);
			pad.findViewById(DIGITS[c - '0']).performClick();
		}
		AppDriver.idle();
	}
}
