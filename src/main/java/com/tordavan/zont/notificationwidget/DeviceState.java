/*
 * Parses one entry of the server's device list into fixed fields plus an on/off flag for each
 * DeviceProperty; every field but pending is final. DevicesStateTracker builds a fresh instance on
 * each poll, copies pending across from the old one, and compares the old and new get values to
 * find what changed.
 */
package com.tordavan.zont.notificationwidget;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * One device as the server's last poll gave it.
 */
final class DeviceState {
    /**
     * The states that the widgets show and the service hears of, each under its key in the
     * server's answer. AUTOSTART comes before ENGINE: an engine that the autostart started is
     * told of after the autostart.
     */
    enum DeviceProperty {
        GUARD_STATE("guard"), SIREN("siren"), AUTOSTART("autostart"), ENGINE("engine"),
        ENGINE_BLOCK("engine_block"), WEBASTO("webasto");

        final String key;

        DeviceProperty(String key) {
            this.key = key;
        }
    }

    interface DeviceStateChangeListener {
        void onDeviceStateChange(int deviceId, DeviceProperty prop, boolean oldValue, boolean newValue);
    }

    private final int id;
    private final String name;
    private final String deviceType;
    private final boolean online;
    private final boolean autostartAvailable;
    /**
     * Filled for every property in the constructor, so get never meets a missing key and its
     * unboxing never sees null.
     */
    private final Map<DeviceProperty, Boolean> states = new EnumMap<>(DeviceProperty.class);
    /** Commands sent and not yet seen in a poll after their answer. */
    final Set<DeviceProperty> pending = EnumSet.noneOf(DeviceProperty.class);

    DeviceState(JSONObject json) throws JSONException {
        // id, name, device_type and online are required: a missing one throws JSONException, and
        // that fails the whole poll, not just this device.
        id = json.getInt("id");
        name = json.getString("name");
        deviceType = json.getString("device_type");
        online = json.getBoolean("online");
        autostartAvailable = json.optBoolean("autostart_available", false);
        for (DeviceProperty p : DeviceProperty.values()) {
            // A property the answer lacks reads as off. For example, an entry with no "webasto"
            // key gives WEBASTO false.
            states.put(p, json.optBoolean(p.key, false));
        }
    }

    int getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getDeviceType() {
        return deviceType;
    }

    boolean isOnline() {
        return online;
    }

    boolean isAutostartAvailable() {
        return autostartAvailable;
    }

    boolean get(DeviceProperty prop) {
        return states.get(prop);
    }
}
