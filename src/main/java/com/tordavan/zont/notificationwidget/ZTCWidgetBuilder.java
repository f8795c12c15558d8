/*
 * Builds a car alarm's content: the standard content, then the guard, autostart, siren, engine
 * block and webasto buttons, in that order. All of them except autostart go through
 * updateStateButton. Autostart goes through updateDisableableButton instead, because its intent
 * and icons depend on autostart_available as well as on its on/off state.
 */
package com.tordavan.zont.notificationwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Car alarms (ZTC-, ZTA-): guard, autostart, siren, engine block and webasto.
 */
class ZTCWidgetBuilder extends WidgetBuilder {
    @Override
    RemoteViews createContent(Context context, boolean connected, DeviceState deviceState) {
        RemoteViews content = createStandardContent(context, connected, deviceState);
        updateStateButton(context, content, deviceState, "guard", DeviceState.DeviceProperty.GUARD_STATE,
                "com.tordavan.zont.CHANGE_GUARD", "охрану");

        // Autostart that the device can't do now shows its disabled icon and only says so.
        boolean available = deviceState.isAutostartAvailable();
        // The tap asks for the opposite of the current state: with autostart on, enable is false,
        // so tapping asks to turn it off.
        boolean enable = !deviceState.get(DeviceState.DeviceProperty.AUTOSTART);
        // When autostart is unavailable, the tap goes to the service as
        // ACTION_SHOW_AUTOSTART_UNAVAILABLE and sends no command; the request code and the flags
        // are both 0.
        PendingIntent pi = available
                ? createBooleanActionIntent(context, deviceState, "com.tordavan.zont.CHANGE_AUTOSTART", enable)
                : PendingIntent.getService(context, 0, new Intent("com.tordavan.zont.ACTION_SHOW_AUTOSTART_UNAVAILABLE",
                        null, context, WidgetService.class), 0);
        // The pending flag is passed, so a sent autostart command shows as waiting just like the
        // other buttons.
        updateDisableableButton(content, true, available, enable,
                deviceState.pending.contains(DeviceState.DeviceProperty.AUTOSTART),
                ResourceUtils.getId(context, "autostart_container"),
                ResourceUtils.getId(context, "autostart_button"),
                ResourceUtils.getId(context, "autostart_disabled"),
                ResourceUtils.getId(context, "autostart_title"),
                ResourceUtils.getDrawableId(context, "widget_autostart_unavailable"),
                ResourceUtils.getDrawableId(context, "widget_autostart_off"),
                ResourceUtils.getDrawableId(context, "widget_autostart_on"),
                "Автозапуск недоступен", "Включить автозапуск", "Отключить автозапуск", pi);

        updateStateButton(context, content, deviceState, "siren", DeviceState.DeviceProperty.SIREN,
                "com.tordavan.zont.CHANGE_SIREN", "сирену");
        updateStateButton(context, content, deviceState, "engine_block", DeviceState.DeviceProperty.ENGINE_BLOCK,
                "com.tordavan.zont.CHANGE_ENGINE_BLOCK", "блокировку двигателя");
        updateStateButton(context, content, deviceState, "webasto", DeviceState.DeviceProperty.WEBASTO,
                "com.tordavan.zont.CHANGE_WEBASTO", "подогрев");
        return content;
    }

    @Override
    SmallIconOptions smallIcon(Context context, boolean connected, DeviceState deviceState) {
        return guardIcon(context, connected, deviceState);
    }
}
