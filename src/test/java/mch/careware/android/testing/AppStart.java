package mch.careware.android.testing;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app's start: the launcher activity of the manifest, built by Robolectric with the app's own
 * application class, against the server stand-in that the settings name. Prints what each screen shows,
 * following the screens that the launcher opens by itself.
 * Run: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Activity screen = AppDriver.launch();
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName() + "\n" + AppDriver.text(screen));
			screen = AppDriver.follow(screen);
		}
	}
}
