/*
 * Robolectric tests drive MainActivity through the object the page reaches as SoftfallNative, then
 * start PlaybackService with whatever intent the activity sent, and inspect the foreground
 * notification, its channel and the wake lock. Each test launches a fresh activity. The service
 * controller is built on the first play and reused, so later plays and toggles reach the same
 * service instance.
 */
package com.tordarix.softfall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> activity;
    private MainActivity bridge;
    private ServiceController<PlaybackService> service;

    @Before public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Fetching the object registered under "SoftfallNative" proves the registration itself;
        // the launch test then checks it is the activity.
        bridge = (MainActivity) shadowOf(activity.get().getBridge().getWebView()).getJavascriptInterface("SoftfallNative");
    }

    // The page reports playing; the service runs with the intent the activity started.
    private Notification play(String title, String playingText, String pauseText, String channel) {
        bridge.playback(true, title, playingText, pauseText, channel);
        Intent started = shadowOf(activity.get()).getNextStartedService();
        // Built only once, so a second play delivers a new start command to the running service
        // instead of creating another one.
        if (service == null) service = Robolectric.buildService(PlaybackService.class, started).create();
        // The start id is 1 here; the toggle test uses 2 and 3 to stand for later starts.
        service.withIntent(started).startCommand(0, 1);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private void assertShown(Notification n, String title, String playingText, String pauseText, String channel) {
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(playingText, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(pauseText, n.actions[0].title.toString());
        // A non-zero mask means the ongoing flag is set, so the user cannot swipe the notification
        // away.
        assertNotEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        // The channel is looked up by its fixed id; its name comes from the channel word the page
        // passed.
        var ch = service.get().getSystemService(NotificationManager.class).getNotificationChannel("softfall_playback");
        assertEquals(channel, ch.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.getImportance());
    }

    @Test public void launchShowsPageAndIsCurrentUntilDestroyed() throws Exception {
        MainActivity a = activity.get();
        var web = a.getBridge().getWebView();
        assertEquals("file:///android_asset/public/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(a.getAssets().open("public/index.html").read() >= 0);
        assertSame(a, bridge);
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertSame(a, MainActivity.current);
        activity.destroy();
        assertNull(MainActivity.current);
    }

    @Test public void playShowsWordsOrTheirFallbacksAndHoldsWakeLock() {
        assertShown(play("Rain", "Now playing", "Hold", "Sounds"), "Rain", "Now playing", "Hold", "Sounds");
        var lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("softfall:playback", shadowOf(lock).getTag());
        // Empty words fall back to Softfall, Playing, Pause and Playback, and the channel name is
        // read again after this second play.
        assertShown(play("", "", "", ""), "Softfall", "Playing", "Pause", "Playback");
    }

    @Test public void secondUpdateTakesNoSecondLockAndStopReleasesIt() {
        play("Rain", "On", "Off", "Ch");
        var lock = ShadowPowerManager.getLatestWakeLock();
        play("Rain", "On", "Off", "Ch");
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        // Held once means the second update reused the lock without acquiring it again.
        assertEquals(1, shadowOf(lock).getTimesHeld());
        bridge.playback(false, "Rain", "On", "Off", "Ch");
        assertEquals(PlaybackService.class.getName(), shadowOf(activity.get()).getNextStoppedService().getComponent().getClassName());
        // Stopping is only recorded by Robolectric, so destroying the service explicitly is what
        // runs its release of the lock.
        service.destroy();
        assertFalse(lock.isHeld());
    }

    @Test public void pauseActionTogglesLivePageAndIsDroppedWithoutOne() {
        Notification n = play("Rain", "On", "Off", "Ch");
        Intent toggle = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        var web = activity.get().getBridge().getWebView();
        service.withIntent(toggle).startCommand(0, 2);
        // The toggle script runs only after the main looper drains its posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.softfallToggle&&window.softfallToggle()", shadowOf(web).getLastEvaluatedJavascript());
        // Toggling evaluates script but posts no new notification.
        assertSame(n, shadowOf(service.get()).getLastForegroundNotification());

        activity.destroy();
        // This marker script stays last evaluated only if the toggle was dropped once the
        // activity, and with it MainActivity.current, is gone.
        web.evaluateJavascript("before", null);
        service.withIntent(toggle).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("before", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void tapOpensMainActivitySingleTop() {
        Intent open = shadowOf(play("Rain", "On", "Off", "Ch").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Masking isolates single-top, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
