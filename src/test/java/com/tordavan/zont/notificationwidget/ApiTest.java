/*
 * Drives the plugin's actions through the Cordova exec path and checks two things: the reply
 * string the bridge returns and the side effect, either a started WidgetService or a played sound.
 * Each reply is checked only by its ending. A wrong argument type, an empty or missing sound, and
 * an unknown action must each produce an error reply and no side effect.
 */
package com.tordavan.zont.notificationwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/** The plugin's calls, through the app's Cordova host as the web page makes them. */
public class ApiTest extends ServerTestCase {
    @Test
    public void startWidgetStartsTheServiceWithEveryExtra() throws Exception {
        // Six arguments in a fixed order: server URL, cookie, client version, device id array,
        // confirmation flag and sound settings. Each one must reach the service as an extra under
        // the name that StartParams.loadFromIntent reads.
        assertTrue(exec("start_widget", "[\"http://host\",\"session=s\",\"2.62.6\",[101,102],true,"
                + "{\"101\":{\"app_sounds\":{\"guard\":true}}}]").endsWith("S01 cb sOK"));
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals("com.tordavan.zont.SHOW_WIDGETS", intent.getAction());
        assertEquals(WidgetService.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://host", intent.getStringExtra("server_url"));
        assertEquals("session=s", intent.getStringExtra("auth_token"));
        assertEquals("2.62.6", intent.getStringExtra("client_version"));
        assertArrayEquals(new int[]{101, 102}, intent.getIntArrayExtra("device_ids"));
        assertTrue(intent.getBooleanExtra("enable_confirmation", false));
        assertEquals("{\"101\":{\"app_sounds\":{\"guard\":true}}}", intent.getStringExtra("enable_sounds_for_devices"));
    }

    @Test
    public void mistypedArgumentsAnswerJsonError() throws Exception {
        // The fourth argument is a string instead of an array, so the call fails with a JSON error
        // and no service starts.
        assertTrue(exec("start_widget", "[\"http://host\",\"s\",\"1\",\"101\",false,{}]").endsWith("sJSON error"));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void playSoundsPlaysTheMappedRawSound() throws Exception {
        // Pairs of the requested sound name and the raw resource expected to play; three names
        // differ from their resource, for example "siren" plays "alarm".
        String[][] names = {{"guard_on", "guard_on"}, {"guard_off", "guard_off"}, {"start", "third_start"},
                {"stop", "third_stop"}, {"siren", "alarm"}};
        for (String[] name : names) {
            // Fetched anew for each sound, before its exec call.
            List<ShadowMediaPlayer> players = sounds();
            assertTrue(exec("play_sounds", "[{\"sound\":\"" + name[0] + "\"}]").endsWith("{\"Ringtone\":\"play\"}"));
            assertTrue(name[0], played(players, name[1]));
        }
    }

    @Test
    public void emptySoundAndUnknownActionAnswerErrors() throws Exception {
        // An empty string and a missing "sound" key produce the same error reply.
        assertTrue(exec("play_sounds", "[{\"sound\":\"\"}]").endsWith("F09 cb {\"Ringtone\":\"sound===null\"}"));
        assertTrue(exec("play_sounds", "[{}]").endsWith("{\"Ringtone\":\"sound===null\"}"));
        // stop_widget is not an action the plugin accepts, so the call fails with "Invalid
        // action".
        assertTrue(exec("stop_widget", "[]").endsWith("F07 cb sInvalid action"));
    }
}
