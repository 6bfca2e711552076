// Stand-in for Capacitor's BridgeActivity: shows the app's page in a WebView with JavaScript on.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
        // Loads the asset file directly; Capacitor serves it from a localhost URL.
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    public Bridge getBridge() { return bridge; }
}
