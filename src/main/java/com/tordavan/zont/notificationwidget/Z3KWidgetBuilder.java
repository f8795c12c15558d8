/*
 * Fills the shared standard content and adds one button, guard, whose intent carries
 * CHANGE_GUARD_Z3K rather than the CHANGE_GUARD that the other builders use; the small icon comes
 * from guardIcon, as in the other builders.
 */
package com.tordavan.zont.notificationwidget;

import android.content.Context;
import android.widget.RemoteViews;

/**
 * Heating controllers (H2000+, H1000+, SMART): guard alone, through its own command.
 */
class Z3KWidgetBuilder extends WidgetBuilder {
    @Override
    RemoteViews createContent(Context context, boolean connected, DeviceState deviceState) {
        RemoteViews content = createStandardContent(context, connected, deviceState);
        updateStateButton(context, content, deviceState, "guard", DeviceState.DeviceProperty.GUARD_STATE,
                "com.tordavan.zont.CHANGE_GUARD_Z3K", "охрану");
        return content;
    }

    @Override
    SmallIconOptions smallIcon(Context context, boolean connected, DeviceState deviceState) {
        return guardIcon(context, connected, deviceState);
    }
}
