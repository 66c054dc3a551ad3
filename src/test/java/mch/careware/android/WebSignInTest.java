package mch.careware.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import mch.careware.android.Gui.frmWebAuthentication;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class WebSignInTest {
	/**
	 * DEMO-WEB's environment uses the identity server with no provider URL: the app opens its sign-in page by itself.
	 * Robolectric's WebView loads nothing, so the test does the web view's part: it loads the page from the stand-in,
	 * posts the form, hands the cookies to the CookieManager and lets the app's WebViewClient see the page finish.
	 */
	@Test
	public void signsInOnTheWebPageWithTheFedAuthCookieIntoTheMainMenu() throws Exception {
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication()); // as a device's WebView does
		Activity login = AppDriver.launch();
		AppDriver.activate(login, "DEMO-WEB");
		Activity web = AppDriver.next();
		assertTrue(web instanceof frmWebAuthentication);
		WebView view = web.findViewById(R.id.WebView);
		String page = shadowOf(view).getLastLoadedUrl();
		assertEquals(ReferenceUtils.GetServiceLocation() + "index.aspx", page);
		assertTrue(body(open(page, null)).contains("<form"));

		// A wrong password shows the form again and sets no cookie: the page finishes and the sign-in waits.
		HttpsURLConnection wrong = open(page, "username=1007&password=wrong123");
		String again = body(wrong);
		assertTrue(again.contains("Wrong user name or password") && again.contains("<form"));
		assertNull(wrong.getHeaderField("Set-Cookie"));
		shadowOf(view).getWebViewClient().onPageFinished(view, page);
		assertFalse(web.isFinishing());

		HttpsURLConnection right = open(page, "username=1007&password=demo7890");
		body(right);
		for (int i = 1; right.getHeaderFieldKey(i) != null; i++)
			if (right.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
				CookieManager.getInstance().setCookie(ReferenceUtils.GetServiceLocation(), right.getHeaderField(i));
		shadowOf(view).getWebViewClient().onPageFinished(view, page);
		assertTrue(web.isFinishing());
		AppDriver.returnResult(web, login);
		Activity menu = AppDriver.next();
		assertTrue(menu instanceof gridMenu);
		assertTrue(AppDriver.text(menu).contains("Wim Smit"));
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
