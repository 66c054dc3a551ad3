/*
 * Loads the URL from the "url" extra into a full-window WebView with JavaScript enabled and the
 * cache off, ignoring touches while a page loads. onCreate reads the extra before SetWebView so
 * the URL is set for the first load. On configuration changes it reapplies the user's stored
 * language.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.StringUtils;

public class frmWebView extends Activity implements View.OnTouchListener {
    public static String KEY_URL = "url";
    private WebView webView; // The WebView to use
    private String url;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onTouch reads it to block input during a
     * load.
     */
    private boolean isLoading = false;
    private Object lockObject = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmwebview);
        AppSwitchProtectionUtils.Protect(this);

        // Must come before SetWebView, which loads whatever url holds.
        ReadExtras();
        SetGui();
        SetWebView();
    }

    private void ReadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString(KEY_URL);
        }
    }

    private void SetGui() {
        webView = (WebView) findViewById(R.id.WebView);
    }

    private void SetWebView() {
        if (webView != null) {
            webView.setOnTouchListener(this);
            // No cache, so every load fetches the pages fresh.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // Activity.setProgress expects 0 to 10000; a WebView progress of 40 becomes
                    // 4000.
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
                }
            });
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        synchronized (lockObject) {
            // Returning true consumes the touch so the page ignores input until loading ends.
            if (isLoading) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String login_id;
        // The stored language is looked up by claim identifier, or by employee number when the
        // claim identifier is empty.
        if (StringUtils.IsNullOrEmpty(Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier()))
            login_id = Global.getGlobalApplicationContext().getEmployee().getNumber();
        else
            login_id = Global.getGlobalApplicationContext().getCurrentUser().getClaimIdentifier();
        String languageToLoad = ConfigAdapter.getLocalConfig(login_id, "LOCALE");
        Locale locale = new Locale(languageToLoad);
        
        // Resources are updated only when the stored language differs from the new
        // configuration's, keeping it after rotation.
        if (!locale.getLanguage().equals(newConfig.locale.getLanguage())) {
        Locale.setDefault(locale);
        newConfig.locale = locale;
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
        
        super.onConfigurationChanged(newConfig);
     }
}
