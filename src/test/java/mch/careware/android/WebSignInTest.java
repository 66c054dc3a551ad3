package mch.careware.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import androidx.test.platform.app.InstrumentationRegistry;

import mch.careware.android.Gui.frmOrganization;
import mch.careware.android.Gui.frmWebAuthentication;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class WebSignInTest {
	/**
	 * DEMO-WEB's environment uses the identity server with no provider URL: the app opens its sign-in page by itself,
	 * one at a time, as the login screen goes through its lifecycle as on a device (resumed again when a screen that
	 * it started returns). Robolectric's WebView loads nothing, so the test does the web view's part: it loads the page
	 * from the stand-in, posts the form, hands the cookies to the CookieManager and lets the app's WebViewClient see
	 * the page finish. After a sign-out, the new login screen opens one page again.
	 */
	@Test
	public void signsInOnOneWebPageWithTheFedAuthCookieIntoTheMainMenu() throws Exception {
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication()); // as a device's WebView does
		Activity login = AppDriver.launch();
		AppDriver.activate(login, "DEMO-WEB");
		resume(login); // back from the activation screens
		assertEquals(1, pagesStarted());
		assertEquals(View.GONE, login.findViewById(R.id.SigninCareware).getVisibility()); // the page signs in, not the login's form
		Activity web = AppDriver.start(page);
		// the page's environment, tapped, lets the user choose another
		web.findViewById(R.id.textChooseEnvironmentHeader).performClick();
		assertEquals(frmOrganization.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		WebView view = web.findViewById(R.id.WebView);
		String url = shadowOf(view).getLastLoadedUrl();
		assertEquals(ReferenceUtils.GetServiceLocation() + "index.aspx", url);
		assertTrue(body(open(url, null)).contains("<form"));

		// A wrong password shows the form again and sets no cookie: the page finishes and the sign-in waits.
		HttpsURLConnection wrong = open(url, "username=1007&password=wrong123");
		String again = body(wrong);
		assertTrue(again.contains("Wrong user name or password") && again.contains("<form"));
		assertNull(wrong.getHeaderField("Set-Cookie"));
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		assertFalse(web.isFinishing());
		assertEquals(0, pagesStarted());

		HttpsURLConnection right = open(url, "username=1007&password=demo7890");
		body(right);
		for (int i = 1; right.getHeaderFieldKey(i) != null; i++)
			if (right.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
				CookieManager.getInstance().setCookie(ReferenceUtils.GetServiceLocation(), right.getHeaderField(i));
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		assertTrue(web.isFinishing());
		AppDriver.returnResult(web, login);
		resume(login);
		Activity menu = AppDriver.next();
		assertTrue(menu instanceof gridMenu);
		assertTrue(AppDriver.text(menu).contains("Wim Smit"));
		assertEquals(0, pagesStarted());

		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(50, 0);
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppDriver.follow(menu) instanceof loginCareware);
		assertEquals(1, pagesStarted());
	}

	private Intent page;

	/** Counts the web sign-in pages started since the last call, keeping the last one in {@link #page}. */
	private int pagesStarted() throws Exception {
		AppDriver.waitFor(() -> false, 500);
		int pages = 0;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (next.getComponent().getClassName().equals(frmWebAuthentication.class.getName())) {
				page = next;
				pages++;
			}
		return pages;
	}

	/** As a device does when a screen that the login started returns: the login is resumed. */
	private static void resume(Activity login) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
		AppDriver.idle();
	}

	/** A GET of the page, or a POST of the form when {@code form} is given. */
	private static HttpsURLConnection open(String page, String form) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(page).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	private static String body(HttpsURLConnection connection) throws Exception {
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
