package com.tordavan.zont.notificationwidget;

import android.net.Uri;

final class Intents {
    /**
     * The device's URI; its path segments are the device id and the device name.
     */
    static Uri makeDeviceUri(DeviceState deviceState) {
        return new Uri.Builder().scheme("zont").authority("device")
                .appendPath(String.valueOf(deviceState.getId()))
                .appendPath(deviceState.getName())
                .build();
    }
}
