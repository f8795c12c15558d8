/*
 * Holds the start settings in final fields and moves them between three forms: intent extras
 * (loadFromIntent), SharedPreferences (save and load), and a log line (dump). Both loaders return
 * null instead of throwing on missing or malformed input, so every caller must check for null.
 * equals lets a caller tell whether newly received settings differ from those already in use.
 */
package com.tordavan.zont.notificationwidget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * What start_widget hands to WidgetService. Kept in SharedPreferences, so that a restart of the
 * service without an intent shows the same widgets.
 */
final class StartParams {
    final String server_uri;
    final String auth_token;
    final String client_version;
    final int[] device_ids;
    final boolean enable_confirmation;
    /**
     * Kept parsed; equals and saving both work from its toString text.
     */
    final JSONObject enable_sounds_for_devices;

    private StartParams(String server_uri, String auth_token, String client_version, int[] device_ids,
                        boolean enable_confirmation, JSONObject enable_sounds_for_devices) {
        this.server_uri = server_uri;
        this.auth_token = auth_token;
        this.client_version = client_version;
        this.device_ids = device_ids;
        this.enable_confirmation = enable_confirmation;
        this.enable_sounds_for_devices = enable_sounds_for_devices;
    }

    /**
     * Returns null when an extra is missing.
     */
    static StartParams loadFromIntent(Intent intent) {
        String server = intent.getStringExtra("server_url");
        String token = intent.getStringExtra("auth_token");
        String version = intent.getStringExtra("client_version");
        int[] ids = intent.getIntArrayExtra("device_ids");
        String sounds = intent.getStringExtra("enable_sounds_for_devices");
        // Every extra is required; empty strings or an empty id array still pass this check.
        if (server == null || token == null || version == null || ids == null || sounds == null
                || !intent.hasExtra("enable_confirmation")) {
            return null;
        }
        try {
            return new StartParams(server, token, version, ids,
                    intent.getBooleanExtra("enable_confirmation", false), new JSONObject(sounds));
        } catch (JSONException e) {
            Log.e("ZONTWIDGETS", "StartParams.loadFromIntent EXCEPTION", e);
            return null;
        }
    }

    void saveToSharedPreferences(SharedPreferences pref) {
        pref.edit()
                .putString("server_url", server_uri)
                .putString("auth_token", auth_token)
                .putString("client_version", client_version)
                .putString("device_ids", Arrays.toString(device_ids))
                .putBoolean("enable_confirmation", enable_confirmation)
                .putString("enable_sounds_for_devices", enable_sounds_for_devices.toString())
                .apply();
    }

    /**
     * Returns null when nothing was saved.
     */
    static StartParams loadFromSharedPreferences(SharedPreferences pref) {
        // device_ids serves as the marker that a save has happened.
        if (!pref.contains("device_ids")) {
            return null;
        }
        try {
            // Example: "[101, 102]" gives a length of 2 and device_ids {101, 102}; "[]" gives an
            // empty array.
            JSONArray ids = new JSONArray(pref.getString("device_ids", "[]"));
            int[] device_ids = new int[ids.length()];
            for (int i = 0; i < ids.length(); i++) {
                device_ids[i] = ids.getInt(i);
            }
            // The strings are read with a null default, so any of them that was never saved comes
            // back as null.
            return new StartParams(pref.getString("server_url", null), pref.getString("auth_token", null),
                    pref.getString("client_version", null), device_ids,
                    pref.getBoolean("enable_confirmation", false),
                    new JSONObject(pref.getString("enable_sounds_for_devices", "{}")));
        } catch (JSONException e) {
            Log.e("ZONTWIDGETS", "StartParams.loadFromSharedPreferences EXCEPTION", e);
            return null;
        }
    }

    void dump() {
        // The server URI and the auth token are left out of the logged line.
        Log.i("ZONTWIDGETS", String.format("StartParams client_version=%s "
                        + "device_ids=%s enable_confirmation=%s enable_sounds_for_devices=%s",
                client_version, Arrays.toString(device_ids),
                enable_confirmation, enable_sounds_for_devices));
    }

    @Override
    public boolean equals(Object o) {
        // null and objects of other types give false.
        if (!(o instanceof StartParams)) return false;
        StartParams p = (StartParams) o;
        return server_uri.equals(p.server_uri) && auth_token.equals(p.auth_token)
                && client_version.equals(p.client_version) && Arrays.equals(device_ids, p.device_ids)
                && enable_confirmation == p.enable_confirmation
                && enable_sounds_for_devices.toString().equals(p.enable_sounds_for_devices.toString());
    }
}
