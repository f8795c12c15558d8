package com.tordavan.zont.notificationwidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordavan.zont.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The stand-in server on a free loopback port with a copy of the sample data, the app's Cordova
 * host and its JS bridge, the service as the app starts it, and waiting for the tracker.
 */
class Harness {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    final Path data;
    final Process server;
    final String url;
    ExposedJsApi bridge;
    int secret;

    Harness() throws Exception {
        data = Files.createTempFile("devices", ".json");
        Files.copy(Paths.get("stubs/devices.json"), data, StandardCopyOption.REPLACE_EXISTING);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DevicesServer.java",
                String.valueOf(port), data.toString()).redirectErrorStream(true).start();
        server.getInputStream().read(); // it prints once it listens
        url = "http://127.0.0.1:" + port;
    }

    void close() {
        server.destroy();
    }

    /** Plays the device's side: edits the server's data file. */
    void edit(String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        Files.write(data, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** A call of the web page through Cordova's own bridge entry; returns the queued answers. */
    String exec(String action, String args) {
        if (bridge == null) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "",
                    "gap_init:3", new JsPromptResult(new JsResult.ResultReceiver() {
                        @Override
                        public void onJsResultComplete(JsResult result) {
                        }
                    }) {
                        @Override
                        public void confirm(String value) {
                            secret = Integer.parseInt(value);
                        }
                    });
        }
        try {
            return bridge.exec(secret, "API", action, "cb", args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** start_widget from the page; returns the service's intent that it started. */
    Intent startWidget(String ids, boolean confirmation, String sounds) {
        exec("start_widget", String.format("[\"%s\",\"session=stub-session\",\"2.62.6\",%s,%s,%s]",
                url, ids, confirmation, sounds));
        return shadowOf(app()).getNextStartedService();
    }

    /** The service that start_widget started, until its first poll shows. */
    ServiceController<WidgetService> startWidgets(String ids, boolean confirmation, String sounds) {
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class,
                startWidget(ids, confirmation, sounds)).create().startCommand(0, 1);
        await(() -> !notifications().getAllNotifications().isEmpty());
        return service;
    }

    static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The widget of a device, as the notification shade would show it. */
    static View widget(int deviceId) {
        Notification notification = notifications().getNotification(deviceId);
        return notification.contentView.apply(app(), new FrameLayout(app()));
    }

    static View view(View widget, String name) {
        return widget.findViewById(ResourceUtils.getId(app(), name));
    }

    static String text(View widget, String name) {
        return ((TextView) view(widget, name)).getText().toString();
    }

    /** The raw sounds made playable; the players that the code creates are kept. */
    static List<ShadowMediaPlayer> sounds() {
        for (String name : new String[]{"guard_on", "guard_off", "third_start", "third_stop", "alarm"}) {
            ShadowMediaPlayer.addMediaInfo(sound(name), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    static DataSource sound(String name) {
        return DataSource.toDataSource(app(), Uri.parse("android.resource://com.tordavan.zont/"
                + ResourceUtils.getRawId(app(), name)));
    }

    static boolean played(List<ShadowMediaPlayer> players, String name) {
        return players.stream().anyMatch(p -> sound(name).equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** Taps a widget's button; returns the intent that its PendingIntent sent. */
    static Intent click(int deviceId, String button) {
        view(widget(deviceId), button + "_button").performClick();
        Intent service = shadowOf(app()).getNextStartedService();
        return service != null ? service : shadowOf(app()).getNextStartedActivity();
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
