/*
 * Loads the data URI of the starting intent into a WebView.
 */
package io.imake.xenim.app.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;

import io.imake.xenim.R;

/**
 * Shows the intent's URL in a WebView.
 */
public class BrowserActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        WebView webview = (WebView) findViewById(R.id.webview_browser);
        // With a plain WebViewClient, followed links load inside this WebView instead of leaving
        // for another app.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getIntent().getDataString());
    }
}
