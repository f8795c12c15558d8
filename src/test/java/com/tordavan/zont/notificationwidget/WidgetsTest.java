/*
 * Checks what each device's widget shows and sends: which buttons are visible per device type,
 * titles and icons that follow the current state, the intents behind buttons and taps, and the
 * small icon. Each test reads the RemoteViews that ServerTestCase inflates from the posted
 * notifications.
 */
package com.tordavan.zont.notificationwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.tordavan.zont.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The widgets that WidgetService posts for the stand-in's devices. */
public class WidgetsTest extends ServerTestCase {
    /**
     * Finds the name of the drawable resource that the button's ImageView was set from.
     */
    static String icon(int deviceId, String button) {
        ImageView view = (ImageView) view(deviceId, button + "_button");
        return app().getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachDeviceTypeGetsItsButtons() throws Exception {
        startWidgets("[101,102,103]", false, "{}");
        List<String> buttons = Arrays.asList("guard", "autostart", "siren", "engine_block", "webasto");
        for (String button : buttons) {
            // Device 101 shows every button, 102 only guard, and 103 guard and siren.
            assertEquals(button, true, visible(101, button + "_container"));
            assertEquals(button, button.equals("guard"), visible(102, button + "_container"));
            assertEquals(button, button.equals("guard") || button.equals("siren"), visible(103, button + "_container"));
        }
        assertEquals("Машина", text(101, "device_name"));
        assertEquals("ZTC-700", text(101, "device_type"));
        // Device 102's guard button sends a CHANGE_GUARD_Z3K intent.
        assertEquals("com.tordavan.zont.CHANGE_GUARD_Z3K", click(102, "guard").getAction());
        // Replacing "T1" with "X1" in the data makes device 103 drop out on the next poll, leaving
        // two widgets.
        edit("\"T1\"", "\"X1\"");
        network(true);
        await(() -> notifications().size() == 2);
        assertNull(notifications().getNotification(103));
    }

    @Test
    public void buttonsShowTheStateAndSendTheOpposite() throws Exception {
        startWidgets("[101,102]", false, "{}");
        assertEquals("Включить охрану", text(101, "guard_title"));
        assertEquals("widget_guard_off", icon(101, "guard"));
        // The data's path segments are the device id, its name and the opposite of the current
        // state: 101 is unguarded, so its button sends "enable".
        assertEquals(Arrays.asList("101", "Машина", "enable"), click(101, "guard").getData().getPathSegments());
        assertEquals("Отключить охрану", text(102, "guard_title"));
        assertEquals("widget_guard_on", icon(102, "guard"));
        assertEquals(Arrays.asList("102", "Дача", "disable"), click(102, "guard").getData().getPathSegments());
    }

    @Test
    public void unavailableAutostartShowsItsDisabledButtonAndSaysSo() throws Exception {
        // Edited before the start so that the first poll already sees autostart as unavailable.
        edit("\"autostart_available\": true", "\"autostart_available\": false");
        WidgetService service = startWidgets("[101]", false, "{}");
        assertEquals("Автозапуск недоступен", text(101, "autostart_title"));
        assertEquals("widget_autostart_unavailable", icon(101, "autostart"));
        Intent intent = click(101, "autostart");
        assertEquals("com.tordavan.zont.ACTION_SHOW_AUTOSTART_UNAVAILABLE", intent.getAction());
        // Feeds the button's intent back to the service, as its PendingIntent would, to get the
        // toast.
        service.onStartCommand(intent, 0, 2);
        assertEquals("Автозапуск недоступен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smallIconShowsTheGuardWhileConnected() throws Exception {
        startWidgets("[101,102]", false, "{}");
        assertEquals("status_unguarded", smallIcon(101));
        assertEquals("status_guarded", smallIcon(102));
        network(false);
        // Without a connection the small icon falls back to zont_statusbar_24, whatever the guard
        // state.
        await(() -> smallIcon(101).equals("zont_statusbar_24"));
    }

    static String smallIcon(int deviceId) {
        return app().getResources().getResourceEntryName(
                notifications().getNotification(deviceId).getSmallIcon().getResId());
    }

    @Test
    public void tappingAWidgetOpensTheDevice() throws Exception {
        startWidgets("[101]", false, "{}");
        // Sending the content intent starts MainActivity, which the test reads from the queue of
        // started activities.
        notifications().getNotification(101).contentIntent.send();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tordavan.zont.OPEN_DEVICE", intent.getAction());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList("101", "Машина"), intent.getData().getPathSegments());
    }
}
