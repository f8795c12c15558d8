/*
 * Tests how WidgetService handles its start intents, saved parameters, connection loss, sounds and
 * destruction. Each test starts the service through start_widget, then edits the data file to play
 * device changes and calls network to make the service poll again.
 */
package com.tordavan.zont.notificationwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/** WidgetService as start_widget starts it, against the stand-in server. */
public class WidgetServiceTest extends ServerTestCase {
    @Test
    public void showWidgetsSavesParamsAndShowsOneWidgetPerKnownDevice() throws Exception {
        // Device 999 is absent from the data file, so it gets no widget.
        WidgetService service = startWidgets("[101,102,103,999]", false, "{}");
        // Three in all means the foreground notification is not an extra one; the assertSame below
        // checks that it is the one posted under foregroundNotificationId.
        assertEquals(3, notifications().size());
        assertNull(notifications().getNotification(999));
        StartParams saved = StartParams.loadFromSharedPreferences(
                app().getSharedPreferences(WidgetService.PREFS, 0));
        assertEquals(url, saved.server_uri);
        assertEquals("session=stub-session", saved.auth_token);
        assertSame(shadowOf(service).getLastForegroundNotification(),
                notifications().getNotification(service.foregroundNotificationId));
        // Neither the session cookie nor the server URL may appear in any log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("stub-session") || log.msg.contains(url)));
    }

    @Test
    public void onlyOtherParamsRestartTheTrackerAndNoDevicesStopIt() throws Exception {
        WidgetService service = startWidgets("[101,102]", false, "{}");
        DevicesStateTracker tracker = service.tracker;
        // The same ids keep the tracker, other ids replace it, and an empty list drops it.
        service.onStartCommand(startWidget("[101,102]", false, "{}"), 0, 2);
        assertSame(tracker, service.tracker);
        service.onStartCommand(startWidget("[101]", false, "{}"), 0, 3);
        assertNotSame(tracker, service.tracker);
        service.onStartCommand(startWidget("[]", false, "{}"), 0, 4);
        assertNull(service.tracker);
    }

    @Test
    public void restartWithoutActionTakesTheSavedParams() throws Exception {
        startWidgets("[101]", false, "{}");
        // A null intent carries no action, so the service must fall back on the parameters that
        // start_widget saved.
        WidgetService restarted = start(null);
        await(() -> restarted.tracker.devices.containsKey(101));
        app().getSharedPreferences(WidgetService.PREFS, 0).edit().clear().commit();
        // With the preferences cleared, a restart has no parameters and runs no tracker.
        assertNull(start(null).tracker);
    }

    @Test
    public void noConnectionShowsTheWarningUntilAPollSucceeds() throws Exception {
        startWidgets("[101]", false, "{}");
        assertFalse(visible(101, "no_connection"));
        network(false);
        await(() -> visible(101, "no_connection") && !visible(101, "buttons"));
        network(true);
        await(() -> !visible(101, "no_connection") && visible(101, "buttons"));
        // Once the data file's cookie differs, every request gets 401, so the poll after
        // network(true) fails and the warning returns.
        edit("stub-session", "other-session");
        network(true);
        await(() -> visible(101, "no_connection"));
    }

    @Test
    public void stateChangesPlayTheSoundsThatTheSettingsAllow() throws Exception {
        List<ShadowMediaPlayer> players = sounds();
        // Device 101 allows only the guard and auto_start sounds, so the siren going on must not
        // play the alarm.
        startWidgets("[101]", false, "{\"101\":{\"app_sounds\":{\"guard\":true,\"auto_start\":true}}}");
        // The search text must match devices.json exactly, newline and indentation included, or
        // nothing changes and the await times out.
        edit("\"guard\": false, \"siren\": false, \"engine\": false,\n     \"autostart\": false",
                "\"guard\": true, \"siren\": true, \"engine\": true,\n     \"autostart\": true");
        network(true);
        await(() -> played(players, "guard_on") && played(players, "third_start"));
        assertFalse(played(players, "alarm"));
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void destroyStopsThePolls() throws Exception {
        Robolectric.buildService(WidgetService.class, startWidget("[101]", false, "{}"))
                .create().startCommand(0, 1).destroy();
        // Waits long enough for a poll that was still running to finish, then runs its queued
        // work, so a late notification would show.
        Thread.sleep(1000);
        await(() -> true);
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
