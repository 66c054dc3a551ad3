package mch.careware.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;

import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Utils.ReferenceUtils;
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
		assertEquals(1, CommunicationFactory.getActivationInstance((Global) menu.getApplication())
				.ValidateEnvironment(ReferenceUtils.GetStoredEnvironmentID()).getValid());
	}
}
