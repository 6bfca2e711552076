/*
 * Keeps playback running in the background as a foreground service with an ongoing notification
 * and a partial wake lock. Callers use update, which starts the service with label extras while
 * playing and stops it otherwise. Each plain start rebuilds the notification from those extras,
 * and its Pause action sends ACTION_TOGGLE back to this service. That intent is forwarded to the
 * current MainActivity's web page and returns before any notification work. The wake lock is taken
 * on the first start and released in onDestroy.
 */
package com.tordarix.softfall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class PlaybackService extends Service {
    private static final String CHANNEL = "softfall_playback";
    private static final int NOTIFICATION_ID = 1;
    static final String ACTION_TOGGLE = "com.tordarix.softfall.TOGGLE";
    private PowerManager.WakeLock wake;

    static void update(Context c, boolean playing, String title, String playingText, String pauseText, String channelName) {
        Intent i = new Intent(c, PlaybackService.class)
            .putExtra("title", title)
            .putExtra("playing", playingText)
            .putExtra("pause", pauseText)
            .putExtra("channel", channelName);
        if (playing) {
            // From API 26 a service started this way must call startForeground soon after, which
            // onStartCommand does on every non-toggle start.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
        } else {
            // Stopping leads to onDestroy, which releases the wake lock, so the label extras are
            // unused here.
            c.stopService(i);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOGGLE.equals(intent.getAction())) {
            // Notification action: hand the toggle over to the web layer
            MainActivity a = MainActivity.current;
            // evaluateJavascript must run on the WebView's thread, hence the post; if no activity
            // is current, the toggle is dropped, and the script calls softfallToggle only when the
            // page defines it.
            if (a != null) a.getBridge().getWebView().post(() -> a.getBridge().getWebView()
                .evaluateJavascript("window.softfallToggle&&window.softfallToggle()", null));
            return START_NOT_STICKY;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                label(intent, "channel", "Playback"), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE);
        PendingIntent toggle = PendingIntent.getService(this, 1,
            new Intent(this, PlaybackService.class).setAction(ACTION_TOGGLE),
            PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(label(intent, "title", "Softfall"))
            .setContentText(label(intent, "playing", "Playing"))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, label(intent, "pause", "Pause"), toggle).build());
        // From API 34 the media-playback type must be passed to startForeground.
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIFICATION_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIFICATION_ID, b.build());
        // Only the first start acquires the lock, so repeated starts never stack acquisitions.
        if (wake == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "softfall:playback");
            // 14 × 60 × 60 × 1000 = 50,400,000 ms, so the lock expires by itself after 14 hours.
            wake.acquire(14 * 60 * 60 * 1000L);
        }
        return START_NOT_STICKY;
    }

    private static String label(Intent intent, String key, String fallback) {
        String v = intent == null ? null : intent.getStringExtra(key);
        // A missing or empty extra gives the fallback, so an empty "pause" extra shows "Pause".
        return v == null || v.isEmpty() ? fallback : v;
    }

    @Override public void onDestroy() {
        // The timeout may already have released the lock, and releasing an unheld lock throws.
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
        super.onDestroy();
    }
}
