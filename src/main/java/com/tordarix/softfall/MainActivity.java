package com.tordarix.softfall;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // The live activity, for the notification's Pause action.
    static MainActivity current;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        // Page JavaScript reaches only the @JavascriptInterface methods, here playback(), through
        // window.SoftfallNative.
        getBridge().getWebView().addJavascriptInterface(this, "SoftfallNative");
        // From API 33 the playback notification shows only once this is granted.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    }

    @Override protected void onDestroy() {
        // Cleared so a later Pause action is dropped instead of reaching a destroyed page.
        current = null;
        super.onDestroy();
    }

    // The page reports each change of its playing state.
    @JavascriptInterface
    public void playback(boolean playing, String title, String playingText, String pauseText, String channelName) {
        PlaybackService.update(this, playing, title, playingText, pauseText, channelName);
    }
}
