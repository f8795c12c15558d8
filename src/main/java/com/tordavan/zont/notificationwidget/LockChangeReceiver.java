/*
 * Turns every broadcast it receives into an explicit ACTION_FORCE_RERENDER start of WidgetService,
 * with no data; the received intent itself is not inspected.
 */
package com.tordavan.zont.notificationwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen on, screen off and user present: the widgets are redrawn, so that each button's intent
 * matches the lock state.
 */
public class LockChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent("com.tordavan.zont.ACTION_FORCE_RERENDER", null,
                context, WidgetService.class));
    }
}
