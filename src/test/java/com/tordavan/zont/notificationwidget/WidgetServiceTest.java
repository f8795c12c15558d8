package com.tordavan.zont.notificationwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/** WidgetService as start_widget starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
    Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    static boolean visible(int deviceId, String view) {
        return Harness.view(Harness.widget(deviceId), view).getVisibility() == View.VISIBLE;
    }

    /** What the system's network callbacks tell the service. */
    static void network(boolean available) {
        ConnectivityManager cm = (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (available) callback.onAvailable(null);
            else callback.onLost(null);
        }
    }

    @Test
    public void showWidgetsSavesParamsAndShowsOneWidgetPerKnownDevice() {
        ServiceController<WidgetService> service = h.startWidgets("[101,102,103,999]", false, "{}");
        Harness.await(() -> Harness.notifications().size() == 3);
        assertNull(Harness.notifications().getNotification(999));
        StartParams saved = StartParams.loadFromSharedPreferences(
                Harness.app().getSharedPreferences(WidgetService.PREFS, 0));
        assertEquals(h.url, saved.server_uri);
        assertEquals("session=stub-session", saved.auth_token);
        assertSame(shadowOf(service.get()).getLastForegroundNotification(),
                Harness.notifications().getNotification(service.get().foregroundNotificationId));
    }

    @Test
    public void onlyOtherParamsRestartTheTrackerAndNoDevicesStopIt() {
        WidgetService service = h.startWidgets("[101,102]", false, "{}").get();
        DevicesStateTracker tracker = service.tracker;
        service.onStartCommand(h.startWidget("[101,102]", false, "{}"), 0, 2);
        assertSame(tracker, service.tracker);
        service.onStartCommand(h.startWidget("[101]", false, "{}"), 0, 3);
        assertNotSame(tracker, service.tracker);
        service.onStartCommand(h.startWidget("[]", false, "{}"), 0, 4);
        assertNull(service.tracker);
    }

    @Test
    public void restartWithoutActionTakesTheSavedParams() {
        h.startWidgets("[101]", false, "{}");
        WidgetService restarted = Robolectric.buildService(WidgetService.class, null).create().startCommand(0, 1).get();
        Harness.await(() -> restarted.tracker.devices.containsKey(101));
        Harness.app().getSharedPreferences(WidgetService.PREFS, 0).edit().clear().commit();
        assertNull(Robolectric.buildService(WidgetService.class, null).create().startCommand(0, 1).get().tracker);
    }

    @Test
    public void noConnectionShowsTheWarningUntilAPollSucceeds() throws Exception {
        h.startWidgets("[101]", false, "{}");
        assertFalse(visible(101, "no_connection"));
        network(false);
        Harness.await(() -> visible(101, "no_connection") && !visible(101, "buttons"));
        network(true);
        Harness.await(() -> !visible(101, "no_connection") && visible(101, "buttons"));
        h.edit("stub-session", "other-session");
        network(true);
        Harness.await(() -> visible(101, "no_connection"));
    }

    @Test
    public void stateChangesPlayTheSoundsThatTheSettingsAllow() throws Exception {
        List<ShadowMediaPlayer> players = Harness.sounds();
        h.startWidgets("[101]", false, "{\"101\":{\"app_sounds\":{\"guard\":true,\"auto_start\":true}}}");
        h.edit("\"guard\": false, \"siren\": false, \"engine\": false,\n     \"autostart\": false",
                "\"guard\": true, \"siren\": true, \"engine\": true,\n     \"autostart\": true");
        network(true);
        Harness.await(() -> Harness.played(players, "guard_on") && Harness.played(players, "third_start"));
        assertFalse(Harness.played(players, "alarm"));
        assertTrue(shadowOf((Vibrator) Harness.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aDeviceGoingOfflineShowsOffline() throws Exception {
        h.startWidgets("[101]", false, "{}");
        h.edit("\"online\": true", "\"online\": false");
        network(true);
        Harness.await(() -> visible(101, "device_offline") && visible(101, "device_offline_icon"));
        assertFalse(visible(101, "buttons"));
        assertFalse(visible(101, "device_type"));
    }

    @Test
    public void destroyStopsThePolls() throws Exception {
        Robolectric.buildService(WidgetService.class, h.startWidget("[101]", false, "{}"))
                .create().startCommand(0, 1).destroy();
        Thread.sleep(1000);
        Harness.await(() -> true);
        assertTrue(Harness.notifications().getAllNotifications().isEmpty());
    }
}
