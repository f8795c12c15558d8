/*
 * Picks a WidgetBuilder subclass from the device type string and builds that device's notification
 * with it; a null or unknown type yields null, and display then posts nothing for that device.
 */
package com.tordavan.zont.notificationwidget;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

final class WidgetBuilderResolver {
    private static WidgetBuilder widgetBuilderForDevice(DeviceState deviceState) {
        String dt = deviceState.getDeviceType();
        if (dt == null) return null;
        // Order matters: "H2000+" matches the Z3K branch before the "H2" prefix test below, while
        // "H2000" falls through to ZTHWidgetBuilder.
        if (dt.startsWith("ZTC-") || dt.startsWith("ZTA-")) {
            return new ZTCWidgetBuilder();
        } else if (dt.equals("H2000+") || dt.equals("H1000+") || (dt.startsWith("SMART"))) {
            return new Z3KWidgetBuilder();
        } else if (dt.startsWith("T1") || dt.startsWith("SX") || dt.startsWith("L1")
                || dt.startsWith("H1") || dt.startsWith("H2")) {
            return new ZTHWidgetBuilder();
        }

        return null;
    }

    static Notification notificationForDevice(Context context, NotificationCompat.Builder builder, boolean connected, DeviceState deviceState) {
        WidgetBuilder widgetBuilder = widgetBuilderForDevice(deviceState);
        if (widgetBuilder != null) {
            return widgetBuilder.createNotification(context, builder, connected, deviceState);
        }

        return null;
    }
}
