/*
 * Runs a sign-in web page in a WebView and, after each page finishes loading, reads the cookies
 * stored for the service location; once one whose name is in the expected set (FedAuth, FedAuth1
 * and FedAuth2 for type 1) holds a value, the matching cookies go into the result intent and the
 * activity finishes with RESULT_OK. onCreate must call ReadExtras before SetWebView so that url
 * and splitCookieType are set before the first load and cookie check. When no cookie matches, the
 * page HTML is sent back through a JavaScript bridge to checkForErrors, which can restart the
 * load. A bar for choosing the environment is shown or hidden from configuration and from how much
 * space the keyboard seems to take, and a new choice comes back through onActivityResult.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Locale;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.ApplicationConfig;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.loginCareware;

public class frmWebAuthentication extends Activity implements View.OnClickListener, View.OnTouchListener {
    public static String KEY_TYPE = "type";
    public static String KEY_URL = "url";
    public static int TYPE_FEDAUTH = 1;
    private static final int SETORGANIZATION = 1;
    
    private WebView webView;
    private String url;
    private int type = 0;
    /**
     * Default set; ContainsCookieType rejects blank names before comparing, so a non-blank name
     * never equals "" and nothing matches unless ReadExtras sets the FedAuth names.
     */
    private String[] splitCookieType = new String[]{""};
    /**
     * Matched by substring as well as by name, so any cookie whose name contains this text counts
     * as a sign-out cookie.
     */
    private String[] ignoreCookieType = new String[]{"wsfedsignout"};
    /**
     * Guards the layout listener from running again while ShowHideOrganisation changes the bar's
     * visibility, which itself starts a new layout pass.
     */
    private boolean isChanging = false;
    final Handler myHandler = new Handler();
    private String hipDomain;
    /**
     * Set by the WebViewClient callbacks and read by onTouch to swallow touches while a page is
     * loading.
     */
    private boolean isLoading = false;
    private Object lockObject = new Object();
    /**
     * Set by the back key; onDestroy then ends the whole process instead of only this activity.
     */
    private boolean KillApp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmwebauthentication);
        setVersion();
        ShowHideOrganisation(false);

        ReadExtras();
        SetGui();
        SetWebView();
    }
    
    private void setVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView textVersion = (TextView) findViewById(R.id.textVersion);
            textVersion.setText(String.format(getString(R.string.login_version), version));
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void ShowHideOrganisation(boolean forceHideOrganisation) {
        // The bar is shown only when no reference is hardcoded and the caller does not force it
        // hidden; every other case hides it.
        if (!ApplicationConfig.HasHardcodedReference(this) && !forceHideOrganisation) {
            if (findViewById(R.id.webViewBar).getVisibility() != View.VISIBLE) {
                findViewById(R.id.webViewBar).setVisibility(View.VISIBLE);
            }
            SetEnvironmentText();
        } else {
            if (findViewById(R.id.webViewBar).getVisibility() != View.GONE) {
                findViewById(R.id.webViewBar).setVisibility(View.GONE);
            }
        }
    }

    private void ReadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString(KEY_URL);
            type = extras.getInt(KEY_TYPE);
        }
        // type stays 0 when there are no extras, which leaves the empty name list and so no cookie
        // can ever match.
        if (type == TYPE_FEDAUTH) {
            splitCookieType = new String[]{"FedAuth", "FedAuth1", "FedAuth2"};
        } else {
            splitCookieType = new String[]{""};
        }
    }
    
    @SuppressWarnings("deprecation")
    private void SetGui() {
        webView = (WebView) findViewById(R.id.WebView);
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // The space the WebView does not fill; it grows when the soft keyboard pushes the
                // layout up.
                int heightDiff = webView.getRootView().getHeight() - webView.getHeight();

                if (findViewById(R.id.webViewBar).getVisibility() == View.GONE) {
                    // While the bar is hidden its height is added back, so hiding the bar does not
                    // shrink the measure and flip the bar straight back on.
                    heightDiff = heightDiff + findViewById(R.id.webViewBar).getHeight();
                }

                final DisplayMetrics metrics = getResources().getDisplayMetrics();

                if (!isChanging) {
                    isChanging = true;
                    // Hides the bar when more than 200 dp is taken; with density 2.0 the limit is
                    // 400 px, so a difference of 500 px hides it and 300 px shows it.
                    ShowHideOrganisation(heightDiff > 200 * metrics.density);
                    isChanging = false;
                }
            }
        });
    }

    private void SetWebView() {
        if (webView != null) {
            ClearCookies(url);
            final JavaScriptInterface jsi = new JavaScriptInterface(this);
            webView.setOnTouchListener(this);
            // Skipping the cache makes every load fetch fresh pages, so the sign-in pages are not
            // served from an earlier session.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // Activity.setProgress takes 0 to 10000, so the WebView's 0 to 100 is scaled
                    // by 100, and 50 percent becomes 5000.
                    setProgress(progress * 100);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    setTitle(url);
                    isLoading = true;
                }

                public void onPageFinished(WebView view, String url) {
                    isLoading = false;
                    // Flushes cookies set by the page that just finished, so getCookie below sees
                    // them.
                    CookieSyncManager.getInstance().sync();
                    // Get the cookies for the service location
                    String cookies = CookieManager.getInstance().getCookie(ReferenceUtils.GetServiceLocation());
                    if (cookies == null) {
                        // No cookies yet; the check runs again when the next page finishes.
                        return;
                    }
                    boolean foundCookie = false;
                    Intent returnIntent = new Intent();
                    // A header such as "a=1; FedAuth=xyz" splits into "a=1" and " FedAuth=xyz";
                    // splitting with limit 2 keeps any "=" inside the value.
                    String[] cookieSplit = cookies.split(";");
                    for (int i = 0; i < cookieSplit.length; i++) {
                        String[] cookieParts = cookieSplit[i].split("=", 2);
                        // The value must be longer than one character; a match is stored under the
                        // trimmed name with the whole "name=value" segment, leading space
                        // included, as the extra.
                        if (cookieParts.length == 2 && ContainsCookieType(cookieParts[0]) && cookieParts[1].length() > 1 && !ContainsIgnoreCookieType(cookieParts[0])) {
                            foundCookie = true;
                            returnIntent.putExtra(cookieParts[0].trim(), cookieSplit[i]);
                        }
                        if (ContainsIgnoreCookieType(cookieParts[0])) {
                            // a sign-out cookie discards any cookies found so far
                            foundCookie = false;
                            GetHipCookieWithoutFedauth(cookies, url);
                            // Cookies after the sign-out cookie are never checked, so none of them
                            // can end the activity on this page.
                            break;
                        }
                    }

                    if (foundCookie) {
                        String domain = hipDomain;

                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        // Asks the page to hand its HTML to parseHtml through the bridge
                        // registered below as AndroidFunction.
                        if (!android.os.Build.VERSION.RELEASE.startsWith("2.3"))
                            view.loadUrl("javascript:window.AndroidFunction.parseHtml(document.getElementsByTagName('html')[0].innerHTML);");
                    }
                }
            });
            // the JavaScript interface is not used on Android 2.3
            if (!Build.VERSION.RELEASE.startsWith("2.3"))
                webView.addJavascriptInterface(jsi, "AndroidFunction");
            webView.loadUrl(url);
        }
    }

    /**
     * Returns true for null or empty text, and for a page holding both the request verification
     * token and a stack trace, which restarts the load through SetWebView with session cookies
     * cleared.
     */
    private boolean checkForErrors(String siteText) {
        if (!StringUtils.IsNullOrEmpty(siteText)) {
            if (siteText.contains("__RequestVerificationToken") && siteText.contains("StackTrace")) {
                SetWebView();
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, so the WebView ignores input until onPageFinished
        // clears isLoading.
        synchronized (lockObject) {
            if (isLoading) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void GetHipCookieWithoutFedauth(String cookies, String url) {
        hipDomain = url;
    }

    /**
     * Exposed to page JavaScript as AndroidFunction; the WebView calls its methods on a background
     * thread, not the UI thread.
     */
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /** Check the HTML of the web page for errors */
        public void parseHtml(final String html) {
            // Posts to myHandler, created with the activity on the UI thread, because
            // checkForErrors may call SetWebView, which must touch the WebView from the UI thread.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkForErrors(html);
                }
            });
        }
    }

    private void ClearCookies(String url) {
        // Removes only session cookies, so a reload cannot find sign-in cookies left from an
        // earlier attempt; persistent cookies stay.
        CookieSyncManager.getInstance().sync();
        CookieManager.getInstance().removeSessionCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Trims, then compares whole names ignoring case: " fedauth" matches, "FedAuth3" does not.
     */
    private boolean ContainsCookieType(String check) {
        if (StringUtils.IsNullOrWhiteSpace(check))
            return false;
        else
        {
            check = check.trim();
            for (String cookieName : splitCookieType) {
                if (check.equalsIgnoreCase(cookieName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Name equality ignores case but the substring test does not, so "WSFEDSIGNOUT" matches while
     * "xWSFEDSIGNOUTx" does not.
     */
    private boolean ContainsIgnoreCookieType(String check) {
        if (StringUtils.IsNullOrWhiteSpace(check))
            return false;
        else
        {
            check = check.trim();
            for (String cookieName : ignoreCookieType) {
                if (check.equalsIgnoreCase(cookieName) || check.contains(cookieName))
                    return true;
            }
        }
        return false;
    }

    // called when SetOrganization finished
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case SETORGANIZATION:
            if (resultCode == RESULT_OK) {
                // With an identity server but no active provider, sign-in stays in this activity
                // and reloads index.aspx from the newly chosen service location; otherwise the
                // login screen restarts.
                if (ReferenceUtils.UseIdentityServer(this) && !ReferenceUtils.HasActiveIdentityProvider()) {
                    ShowHideOrganisation(false);
                    url = ReferenceUtils.GetServiceLocation() + "index.aspx";
                    SetWebView();
                } else {
                Intent refresh = new Intent(this, loginCareware.class);
                startActivity(refresh);
                finish();
                }
            } else if (!ReferenceUtils.HasReference(this)) {
                // Choosing was cancelled and no reference is stored at all, so the app exits.
                System.exit(0);
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        if (KillApp)
            android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }
    
    private void SetEnvironmentText() {
        TextView environmentText = (TextView) findViewById(R.id.textChooseEnvironmentHeader);
        if (environmentText != null) {
            environmentText.setText(ReferenceUtils.GetEnvironmentString());
            // Tapping the environment text opens the organization chooser with request code
            // SETORGANIZATION.
            environmentText.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.textChooseEnvironment:
        case R.id.textChooseEnvironmentHeader:
            Intent intent = new Intent(this, frmOrganization.class);
            startActivityForResult(intent, SETORGANIZATION);
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // detect back
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            KillApp = true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The language is applied only when a user is signed in; it is read from local config
        // under "LOCALE", keyed by the claim identifier or, when that is empty, the employee
        // number.
        if (Global.getGlobalApplicationContext().getCurrentUser() != null) {
            String login_id;
            if (StringUtils.IsNullOrEmpty(Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier()))
                login_id = Global.getGlobalApplicationContext().getEmployee().getNumber();
            else
                login_id = Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier();
            String languageToLoad = ConfigAdapter.getLocalConfig(login_id, "LOCALE");
            Locale locale = new Locale(languageToLoad);
            
            // Updates resources only when the language differs, so a rotation in the same language
            // does not reload them.
            if (!locale.getLanguage().equals(newConfig.locale.getLanguage())) {
            Locale.setDefault(locale);
            newConfig.locale = locale;
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
            }

            super.onConfigurationChanged(newConfig);
        } else {
            super.onConfigurationChanged(newConfig);
        }
     }
}
