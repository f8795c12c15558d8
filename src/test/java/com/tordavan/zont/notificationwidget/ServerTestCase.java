/*
 * Starts, for each Robolectric test, a DevicesServer child process on a free loopback port that
 * serves a temporary copy of stubs/devices.json, and offers helpers that drive the app the way its
 * web page and the system would. exec builds MainActivity on its first call in a test and
 * completes Cordova's bridge handshake, so every later call carries the captured secret.
 * startWidget, start and startWidgets chain a start_widget call into a running WidgetService whose
 * controller is kept in services, so stopServer destroys it before killing the server. The view
 * helpers inflate the posted RemoteViews, and await pumps the main looper while the tracker polls
 * on its own thread.
 */
package com.tordavan.zont.notificationwidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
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
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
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
 * Each test has the stand-in server on a free loopback port with a copy of the sample data, the
 * app's Cordova host with its JS bridge, and the service as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    /**
     * Temporary file that the server reads at every request and rewrites after every command; edit
     * changes it in place to play the device's side.
     */
    Path data;
    Process server;
    String url;
    ExposedJsApi bridge;
    /**
     * Bridge secret captured from the gap_init prompt in exec; bridge.exec needs it on every call.
     */
    int secret;
    /**
     * Every service started through start, destroyed in stopServer.
     */
    List<ServiceController<WidgetService>> services = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        data = Files.createTempFile("devices", ".json");
        Files.copy(Paths.get("stubs/devices.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the OS pick a free port; the socket closes at the end of the try, so the
        // server process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DevicesServer.java",
                url.substring(17), data.toString()).redirectErrorStream(true).start();
        // Blocks until the first byte arrives; DevicesServer prints only after server.start(), so
        // no test request can come before it listens.
        server.getInputStream().read(); // it prints once it listens
    }

    @After
    public void stopServer() {
        // Services go first so that their trackers stop polling before the server disappears.
        services.forEach(ServiceController::destroy);
        server.destroy();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    String data() throws Exception {
        return new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
    }

    /** Plays the device's side: edits the server's data file. */
    void edit(String from, String to) throws Exception {
        // Replaces every occurrence; if from is absent the file stays unchanged, and a later await
        // usually times out instead.
        Files.write(data, data().replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** A call of the web page through Cordova's own bridge entry; returns the queued answers. */
    String exec(String action, String args) throws Exception {
        // JUnit makes a new instance per test, so each test builds its own activity and bridge on
        // its first exec.
        if (bridge == null) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Takes the WebView as the first child of the content view.
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // Cordova registers its ExposedJsApi under the JavaScript name _cordovaNative.
            bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
            String page = "file:///android_asset/www/index.html";
            // The page loads, as in a WebView, so Cordova's 20 s load timeout shows no error later
            shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
            // The bridge init prompt answers through confirm; the value it passes is the secret
            // that bridge.exec checks.
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, page, "",
                    "gap_init:3", new JsPromptResult(null) {
                        @Override
                        public void confirm(String value) {
                            secret = Integer.parseInt(value);
                        }
                    });
        }
        // Service "API" and callback id "cb"; the returned string is whatever messages Cordova
        // queued for the page.
        return bridge.exec(secret, "API", action, "cb", args);
    }

    /** start_widget from the page; returns the service's intent that it started. */
    Intent startWidget(String ids, boolean confirmation, String sounds) throws Exception {
        exec("start_widget", String.format("[\"%s\",\"session=stub-session\",\"2.62.6\",%s,%s,%s]",
                url, ids, confirmation, sounds));
        // Pops the intent from Robolectric's queue of started services; null if the call started
        // none.
        return shadowOf(app()).getNextStartedService();
    }

    /** The service started by the intent, as the system starts it; destroyed after the test. */
    WidgetService start(Intent intent) {
        // create then startCommand(flags 0, startId 1), the order the system uses; the controller
        // is kept so the service is destroyed after the test.
        services.add(Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1));
        return services.get(services.size() - 1).get();
    }

    /** The service that start_widget started, once the first poll shows. */
    WidgetService startWidgets(String ids, boolean confirmation, String sounds) throws Exception {
        WidgetService service = start(startWidget(ids, confirmation, sounds));
        // The first notification appears only after a poll has reached the server and its answer
        // has been handled.
        await(() -> notifications().size() > 0);
        return service;
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The widget of a device, as the notification shade would show it. */
    static View widget(int deviceId) {
        // Applies the content view into a new FrameLayout on each call, so every read shows the
        // latest posted notification; it throws if that device has none.
        return notifications().getNotification(deviceId).contentView.apply(app(), new FrameLayout(app()));
    }

    static View view(int deviceId, String name) {
        return widget(deviceId).findViewById(ResourceUtils.getId(app(), name));
    }

    static String text(int deviceId, String name) {
        return ((TextView) view(deviceId, name)).getText().toString();
    }

    static boolean visible(int deviceId, String name) {
        return view(deviceId, name).getVisibility() == View.VISIBLE;
    }

    /** What the system's network callbacks tell the service. */
    static void network(boolean available) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback is called, each with a null Network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (available) callback.onAvailable(null);
            else callback.onLost(null);
        }
    }

    /** The raw sounds made playable; the players that the code creates are kept. */
    static List<ShadowMediaPlayer> sounds() {
        // Without media info, Robolectric's ShadowMediaPlayer rejects a data source;
        // MediaInfo(100, 0) gives each sound a 100 ms duration and no preparation delay. The ring
        // stream's volume is also set to 5.
        for (String name : new String[]{"guard_on", "guard_off", "third_start", "third_stop", "alarm"}) {
            ShadowMediaPlayer.addMediaInfo(sound(name), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is static, so only players created after this call are recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    static DataSource sound(String name) {
        // Builds the same android.resource URI from the package and the raw id, so it equals a
        // player's data source only when the code under test used that resource.
        return DataSource.toDataSource(app(), Uri.parse("android.resource://com.tordavan.zont/"
                + ResourceUtils.getRawId(app(), name)));
    }

    static boolean played(List<ShadowMediaPlayer> players, String name) {
        // Counts a sound only while a player for it is in the STARTED state.
        return players.stream().anyMatch(p -> sound(name).equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** Taps a widget's button; returns the intent that its PendingIntent sent. */
    static Intent click(int deviceId, String button) {
        // performClick on the inflated view sends the PendingIntent that the button was given.
        view(deviceId, button + "_button").performClick();
        Intent service = shadowOf(app()).getNextStartedService();
        // A button can start either a service or an activity, so the service queue is checked
        // first.
        return service != null ? service : shadowOf(app()).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the tracker's thread works. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition after each idle, every 20 ms, for up to 5 s; fail then throws an
        // AssertionError that ends the test.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }
}
