/*
 * Shows a payment page in a WebView, loading the URL passed in the "Url" intent extra with
 * JavaScript and built-in zoom enabled.
 */
package com.ss.app.smartshipapp.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;

public class CheckoutActivity extends BaseActivity {

    private WebView mWebView;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        setTextCenter(getString(R.string.complate_payment));
        mUrl = getIntent().getStringExtra("Url");
        mWebView = (WebView)findViewById(R.id.checkout_webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // Scrollbars sit at the view's edge over the content, so they take no layout space, and
        // they fade when scrolling stops.
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.loadUrl(mUrl);
    }
}
