/*
 * Runs the start-to-display flow once against an already running server and prints what a user
 * would see: the start_widget reply, then one line per shown notification with the device name,
 * type and the title of each visible button. It asserts nothing and only prints.
 */
package com.tordavan.zont.notificationwidget;

import static org.robolectric.Shadows.shadowOf;

import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's example: the app against a running stand-in server (-Dserver=URL). It plays the
 * web page's part through Cordova's own bridge, and the device's part under Robolectric.
 */
public class ExampleApp extends ServerTestCase {
    @Before
    @Override
    public void startServer() {
        // Uses the -Dserver property when it is set, otherwise localhost on port 8080; no server
        // is started here.
        url = System.getProperty("server", "http://127.0.0.1:8080");
    }

    @After
    @Override
    public void stopServer() {
        // Only destroys the started services; the outside server is left running.
        services.forEach(ServiceController::destroy);
    }

    @Test
    public void run() throws Exception {
        System.out.println("start_widget: " + exec("start_widget", "[\"" + url
                + "\",\"session=stub-session\",\"2.62.6\",[101,102,103],false,"
                + "{\"101\":{\"app_sounds\":{\"guard\":true,\"siren\":true}}}]"));
        // start_widget only requests the service, so the test starts the requested intent itself.
        start(shadowOf(app()).getNextStartedService());
        await(() -> notifications().size() > 0);
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            int id = shown.getId();
            StringBuilder line = new StringBuilder(text(id, "device_name") + " (" + text(id, "device_type") + "):");
            for (String button : new String[]{"guard", "autostart", "siren", "engine_block", "webasto"}) {
                // Buttons a device doesn't have keep their containers hidden and are skipped.
                if (visible(id, button + "_container")) line.append(" [").append(text(id, button + "_title")).append("]");
            }
            System.out.println(line);
        }
    }
}
