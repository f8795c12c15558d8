/*
 * Exercises the widget buttons through WidgetService. Each click intent is taken from the rendered
 * widget and either delivered to the service or used to build an activity; the test then waits for
 * the redraw that follows the next poll. It covers the pending state, a device going offline, the
 * confirmation dialog, and the secure keyguard path through LockedIntentProxyActivity, both alone
 * and with confirmation.
 */
package com.tordavan.zont.notificationwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Commands from the widgets' buttons, end to end against the stand-in server. */
public class CommandsTest extends ServerTestCase {
    @Test
    public void eachCommandChangesTheDeviceAndThenTheWidget() throws Exception {
        // Arguments: the device id list, confirmation off, and no sound settings.
        WidgetService service = startWidgets("[101,102]", false, "{}");
        // Each row gives a device id, a button name and the title expected once its command has
        // been applied. The last row expects the opposite title, this time for device 102.
        String[][] commands = {{"101", "guard", "Отключить охрану"}, {"101", "autostart", "Отключить автозапуск"},
                {"101", "siren", "Отключить сирену"}, {"101", "engine_block", "Отключить блокировку двигателя"},
                {"101", "webasto", "Отключить подогрев"}, {"102", "guard", "Включить охрану"}};
        for (String[] c : commands) {
            int id = Integer.parseInt(c[0]);
            service.onStartCommand(click(id, c[1]), 0, 2);
            // Right after the click the disabled view replaces the button, because request marks
            // the property pending and redraws before sending.
            assertTrue(c[1], visible(id, c[1] + "_disabled") && !visible(id, c[1] + "_button"));
            // Waits until the poll after the answer clears the pending mark, which switches the
            // title and brings the button back.
            await(() -> c[2].equals(text(id, c[1] + "_title"))
                    && visible(id, c[1] + "_button") && !visible(id, c[1] + "_disabled"));
        }
        // The server's data for 101 ends with every property true, autostart_available included.
        assertTrue(data().contains("\"guard\": true, \"siren\": true, \"engine\": true,\n     \"autostart\": true, "
                + "\"autostart_available\": true, \"engine_block\": true, \"webasto\": true"));
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aDeviceGoingOfflineShowsOfflineAndRefusesCommands() throws Exception {
        WidgetService service = startWidgets("[103]", false, "{}");
        // The click intent is taken while the device is still online, so the command is still
        // delivered after it goes offline.
        Intent guard = click(103, "guard");
        // Edits the server's data so that the next poll reports device 103 as offline.
        edit("\"T1\", \"online\": true", "\"T1\", \"online\": false");
        service.onStartCommand(guard, 0, 2);
        // An offline widget shows the offline views and hides the buttons and the device type.
        await(() -> visible(103, "device_offline") && visible(103, "device_offline_icon"));
        assertFalse(visible(103, "buttons") || visible(103, "device_type"));
        // Guard is still false on the server, so the command did not change the offline device.
        assertTrue(data().contains("\"T1\", \"online\": false, \"guard\": false"));
    }

    @Test
    public void confirmationSendsOnlyOnYes() throws Exception {
        startWidgets("[101]", true, "{}");
        Intent guard = click(101, "guard");
        // With confirmation on, the button's intent targets the dialog activity instead of the
        // service.
        assertEquals(ConfirmationDialogActivity.class.getName(), guard.getComponent().getClassName());
        Robolectric.buildActivity(ConfirmationDialogActivity.class, guard).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Машина", shadowOf(dialog).getTitle());
        assertEquals("Включить охрану?", shadowOf(dialog).getMessage());
        // Answering no must start no service at all.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(app()).getNextStartedService());

        Robolectric.buildActivity(ConfirmationDialogActivity.class, guard).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Answering yes starts the service with the same action and data, and shows the sending
        // toast.
        Intent sent = shadowOf(app()).getNextStartedService();
        assertEquals("com.tordavan.zont.CHANGE_GUARD", sent.getAction());
        assertEquals(guard.getData(), sent.getData());
        assertEquals("Отправка команды...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecureLockSendsThroughTheProxyOnceDismissed() throws Exception {
        WidgetService service = startWidgets("[101,102]", false, "{}");
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        // The keyguard must be both locked and secure for this path.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        // The widgets were drawn before the lock, so these clicks go straight to the service, and
        // neither of them shows a pending state.
        service.onStartCommand(click(101, "guard"), 0, 2);
        assertFalse(visible(101, "guard_disabled"));
        service.onStartCommand(click(102, "guard"), 0, 2);
        assertFalse(visible(102, "guard_disabled"));

        // SCREEN_OFF reaches LockChangeReceiver, which asks the service for a rerender; the test
        // then delivers that intent itself.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent rerender = shadowOf(app()).getNextStartedService();
        assertEquals("com.tordavan.zont.ACTION_FORCE_RERENDER", rerender.getAction());
        service.onStartCommand(rerender, 0, 3);
        // After the rerender, the same button targets the proxy activity.
        Intent proxied = click(101, "guard");
        assertEquals(LockedIntentProxyActivity.class.getName(), proxied.getComponent().getClassName());
        Robolectric.buildActivity(LockedIntentProxyActivity.class, proxied).setup();
        // Nothing is sent while the keyguard is still locked.
        assertNull(shadowOf(app()).getNextStartedService());
        // Once unlocked, the proxy forwards the command, flagged as coming from it.
        shadowOf(keyguard).setKeyguardLocked(false);
        Intent forwarded = shadowOf(app()).getNextStartedService();
        assertTrue(forwarded.getBooleanExtra("IS_FROM_LOCKED_INTENT_PROXY_ACTIVITY", false));
        service.onStartCommand(forwarded, 0, 4);
        // Guard on 101 then turns on, just as after an unlocked click.
        await(() -> "Отключить охрану".equals(text(101, "guard_title")));
    }

    @Test
    public void aSecureLockWithConfirmationGoesThroughTheDialog() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        startWidgets("[101]", true, "{}");
        Robolectric.buildActivity(LockedIntentProxyActivity.class, click(101, "guard")).setup();
        shadowOf(keyguard).setKeyguardLocked(false);
        // With confirmation on, the proxy opens the dialog instead of starting the service.
        Intent dialog = shadowOf(app()).getNextStartedActivity();
        assertEquals(ConfirmationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        Robolectric.buildActivity(ConfirmationDialogActivity.class, dialog).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The flag added by the proxy survives the dialog and reaches the service intent.
        assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra("IS_FROM_LOCKED_INTENT_PROXY_ACTIVITY", false));
    }
}
