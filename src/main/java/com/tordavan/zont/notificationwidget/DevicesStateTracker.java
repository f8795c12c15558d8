/*
 * Keeps a map of the tracked devices' latest states and sends their toggle commands. The map is
 * refreshed by polling the server's device list every ten seconds and again when the network
 * returns. Polls and sends run on the single executor thread. Each poll's outcome is then posted
 * to the main thread, where update merges it into devices, carries the pending marks over, reports
 * each changed property to the listener and redraws. start must come before any request or network
 * callback, since these use the executor; results that arrive after stop are dropped.
 */
package com.tordavan.zont.notificationwidget;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls the devices' server for the tracked devices and sends their commands. The network work
 * runs on one background thread; the listener and the renderer are called on the main thread.
 */
class DevicesStateTracker {
    interface Renderer {
        void display(boolean connected, Map<Integer, DeviceState> devices);
    }

    /**
     * Counted from the end of one poll to the start of the next (fixed delay), so a slow poll
     * never overlaps the one after it.
     */
    static final long POLL_INTERVAL_MS = 10_000;

    /**
     * Refilled by update on each successful poll, and handed to the renderer as this same map. It
     * only ever holds ids from deviceIds.
     */
    final Map<Integer, DeviceState> devices = new HashMap<>();

    private final Renderer renderer;
    private final String serverUri;
    private final String authToken;
    private final String clientVersion;
    private final Set<Integer> deviceIds;
    private final DeviceState.DeviceStateChangeListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before start and after stop; update reads it to tell whether the tracker still runs.
     */
    private ScheduledExecutorService executor;
    /**
     * Stays false until the first successful poll, so a render before any answer shows the widgets
     * as disconnected.
     */
    private boolean connected = false;

    DevicesStateTracker(Renderer renderer, String serverUri, String authToken, String clientVersion,
                        Set<Integer> deviceIds, DeviceState.DeviceStateChangeListener listener) {
        this.renderer = renderer;
        this.serverUri = serverUri;
        this.authToken = authToken;
        this.clientVersion = clientVersion;
        this.deviceIds = deviceIds;
        this.listener = listener;
    }

    void start() {
        executor = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 polls at once. With one thread, a command's send and its follow-up
        // poll never interleave with a scheduled poll.
        executor.scheduleWithFixedDelay(() -> poll(null, null), 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    void stop() {
        executor.shutdownNow();
        executor = null;
        // Drops updates that were posted but have not yet run, so nothing redraws after stop.
        mainHandler.removeCallbacksAndMessages(null);
    }

    // The network callbacks come on a thread of the system's.
    void networkAvailable() {
        // An extra poll outside the schedule, so the widgets recover at once instead of waiting up
        // to ten seconds.
        executor.execute(() -> poll(null, null));
    }

    void networkLost() {
        // Posted so that connected and the redraw are changed on the same thread as update.
        mainHandler.post(() -> {
            connected = false;
            forceRerender();
        });
    }

    void forceRerender() {
        renderer.display(connected, devices);
    }

    void requestGuard(int deviceId, boolean enable) {
        request(deviceId, "guard", DeviceState.DeviceProperty.GUARD_STATE, enable);
    }

    void requestGuardZ3K(int deviceId, boolean enable) {
        request(deviceId, "guard_z3k", DeviceState.DeviceProperty.GUARD_STATE, enable);
    }

    void requestSiren(int deviceId, boolean enable) {
        request(deviceId, "siren", DeviceState.DeviceProperty.SIREN, enable);
    }

    void requestAutoStart(int deviceId, boolean enable) {
        request(deviceId, "autostart", DeviceState.DeviceProperty.AUTOSTART, enable);
    }

    void requestEngineBlock(int deviceId, boolean enable) {
        request(deviceId, "engine_block", DeviceState.DeviceProperty.ENGINE_BLOCK, enable);
    }

    void requestWebasto(int deviceId, boolean enable) {
        request(deviceId, "webasto", DeviceState.DeviceProperty.WEBASTO, enable);
    }

    /**
     * The button stays pending until the poll that follows the command's answer.
     */
    private void request(int deviceId, String command, DeviceState.DeviceProperty prop, boolean enable) {
        // A device not yet polled gets no pending mark, but its command is still sent.
        DeviceState state = devices.get(deviceId);
        if (state != null) {
            state.pending.add(prop);
        }
        // Redraws before the network call, so the pending state shows at once.
        forceRerender();
        executor.execute(() -> {
            try {
                // For example, enabling guard on device 101 posts {"enable":true} to
                // /api/devices/101/guard.
                send("POST", "/api/devices/" + deviceId + "/" + command, "{\"enable\":" + enable + "}");
            } catch (IOException e) {
                // A failed send is only logged; the poll below still runs, so the pending mark
                // clears and the widget shows the server's actual state.
                Log.e("ZONTWIDGETS", "DevicesStateTracker.request EXCEPTION", e);
            }
            // Passing the device and property lets update clear exactly this pending mark.
            poll(deviceId, prop);
        });
    }

    private void poll(Integer answeredId, DeviceState.DeviceProperty answered) {
        Map<Integer, DeviceState> polled = new HashMap<>();
        try {
            // A failed request or any malformed entry throws, and the whole poll is discarded; a
            // null result means disconnected.
            JSONArray list = new JSONObject(send("GET", "/api/devices", null)).getJSONArray("devices");
            for (int i = 0; i < list.length(); i++) {
                DeviceState state = new DeviceState(list.getJSONObject(i));
                // Devices that the server lists but that were not asked for are dropped.
                if (deviceIds.contains(state.getId())) {
                    polled.put(state.getId(), state);
                }
            }
        } catch (IOException | JSONException e) {
            Log.e("ZONTWIDGETS", "DevicesStateTracker.poll EXCEPTION", e);
            polled = null;
        }
        // Copied into an effectively final local, because the lambda can't capture polled, which
        // the catch reassigns.
        Map<Integer, DeviceState> result = polled;
        mainHandler.post(() -> update(result, answeredId, answered));
    }

    private void update(Map<Integer, DeviceState> polled, Integer answeredId, DeviceState.DeviceProperty answered) {
        // A poll that finishes after stop may still post here; a null executor means the tracker
        // has stopped, so the result is ignored.
        if (executor == null) {
            return;
        }
        // This runs before the merge below, so the mark is cleared on the old state and not copied
        // into the new one. It also runs when the poll failed. Example: after a guard command on
        // 101, pending is {GUARD_STATE}; it is removed here, and the new state copies an empty
        // set.
        if (answeredId != null && devices.containsKey(answeredId)) {
            devices.get(answeredId).pending.remove(answered);
        }
        connected = polled != null;
        if (connected) {
            // A snapshot of the last states, kept so that changes can still be found after devices
            // is refilled.
            Map<Integer, DeviceState> previous = new HashMap<>(devices);
            devices.clear();
            devices.putAll(polled);
            for (DeviceState state : polled.values()) {
                DeviceState old = previous.get(state.getId());
                // A device seen for the first time is shown, but reports no changes.
                if (old == null) continue;
                // A new DeviceState starts with an empty pending set, so commands still waiting
                // are carried forward here.
                state.pending.addAll(old.pending);
                for (DeviceState.DeviceProperty p : DeviceState.DeviceProperty.values()) {
                    // get returns primitives, so this compares values. Example: guard was false
                    // and is now true, so the listener gets (101, GUARD_STATE, false, true).
                    if (old.get(p) != state.get(p)) {
                        listener.onDeviceStateChange(state.getId(), p, old.get(p), state.get(p));
                    }
                }
            }
        }
        // Also redraws when the poll failed, so the widgets show disconnected.
        forceRerender();
    }

    private String send(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUri + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // The token is sent as the whole Cookie header value, such as "session=s".
            connection.setRequestProperty("Cookie", authToken);
            connection.setRequestProperty("X-Client-Version", clientVersion);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            // Any status other than 200, even another 2xx, becomes an IOException, which poll
            // treats as disconnected.
            if (code != 200) {
                throw new IOException(String.format("%s %s: HTTP %d", method, path, code));
            }
            try (InputStream in = connection.getInputStream()) {
                // The "\\A" delimiter matches only at the start of input, so next() returns the
                // whole body as one token.
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } finally {
            // Runs on the error paths too, so every connection is released.
            connection.disconnect();
        }
    }
}
