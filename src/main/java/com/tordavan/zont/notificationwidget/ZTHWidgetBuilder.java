/*
 * Builds the content for a tracker or an alarm without an engine: the standard content, then a
 * guard button sending CHANGE_GUARD and a siren button sending CHANGE_SIREN, each tied to its
 * DeviceProperty. The small icon comes from guardIcon, as in the other builders.
 */
package com.tordavan.zont.notificationwidget;

import android.content.Context;
import android.widget.RemoteViews;

/**
 * Trackers and alarms without an engine (T1, SX, L1, H1, H2): guard and siren.
 */
class ZTHWidgetBuilder extends WidgetBuilder {
    @Override
    RemoteViews createContent(Context context, boolean connected, DeviceState deviceState) {
        RemoteViews content = createStandardContent(context, connected, deviceState);
        updateStateButton(context, content, deviceState, "guard", DeviceState.DeviceProperty.GUARD_STATE,
                "com.tordavan.zont.CHANGE_GUARD", "охрану");
        updateStateButton(context, content, deviceState, "siren", DeviceState.DeviceProperty.SIREN,
                "com.tordavan.zont.CHANGE_SIREN", "сирену");
        return content;
    }

    @Override
    SmallIconOptions smallIcon(Context context, boolean connected, DeviceState deviceState) {
        return guardIcon(context, connected, deviceState);
    }
}
