/*
 * Builds a WebView in code as the whole content, picks the URL from the "purpose" extra and loads
 * it only when it is not empty. Back steps through the page history before closing, and the view
 * is destroyed with the screen.
 */
package ak.im.ui.activity;

import app.im.utils.AkeyChatUtils;
import app.im.utils.Log;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import config.PrivacyDefaults;

/**
 * Shows a web page: the "ak-url-k" URL for purpose "ak-url", or the user agreement / privacy
 * policy page for their purposes.
 */
public class WebViewActivity extends SwipeBackActivity {
    private static final String TAG = "WebViewActivity";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = urlOf(getIntent().getStringExtra("purpose"));
        Log.i(TAG, "load url:" + url);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Two fixed purpose values select the agreement and privacy paths, turned into full URLs by
     * getSmsUrl. Any other purpose, null included, falls back to the raw "ak-url-k" extra.
     */
    private String urlOf(String purpose) {
        if ("62c151646774c20e".equals(purpose)) {
            return AkeyChatUtils.getSmsUrl(PrivacyDefaults.defaultUserAgreement);
        }
        if ("234fr56gce5gc5t5".equals(purpose)) {
            return AkeyChatUtils.getSmsUrl(PrivacyDefaults.defaultPrivacy);
        }
        return getIntent().getStringExtra("ak-url-k");
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
