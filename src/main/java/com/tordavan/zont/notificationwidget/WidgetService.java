/*
 * Runs as a long-lived service that keeps one notification per tracked device and turns button
 * taps into device commands. StartParams arrive with SHOW_WIDGETS, or from saved preferences when
 * the service restarts, and startWidgets replaces the DevicesStateTracker with one built from
 * them. The tracker calls DeviceRenderer.display to post or cancel notifications and calls
 * onDeviceStateChange to play sounds. Taps arrive as CHANGE_* intents whose data URI names the
 * device and the wanted state; they are forwarded to the tracker unless the keyguard is secure and
 * locked. Network changes reach the tracker through a connectivity callback on Android N and
 * later, and through intents before that.
 */
package com.tordavan.zont.notificationwidget;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetService extends Service implements DeviceState.DeviceStateChangeListener {

    /**
     * Name of the private preferences file, also read by WidgetBuilder to decide whether to show
     * confirmation dialogs.
     */
    public static final String PREFS = "com.tordavan.zont.notificationwidget.PREFS";
    /**
     * Id of the notification currently bound through startForeground, or -1 while none is.
     */
    int foregroundNotificationId = -1;
    /**
     * Ids posted by the last display call; the next call cancels any of these that it does not
     * rebuild.
     */
    Set<Integer> shown = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        foregroundNotificationId = -1;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default-network callback exists from Android N onward. Older versions rely instead
        // on the ACTION_NETWORK_* intents in onStartCommand, which are ignored from N on so that
        // no change is reported twice. The callback is kept in networkCallback so onDestroy can
        // unregister it, and it may fire before any tracker exists.
        if (connectivityManager != null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.i("ZONTWIDGETS", "NETWORK AVAILABLE");
                    if (tracker != null) {
                        tracker.networkAvailable();
                    } else {
                        Log.i("ZONTWIDGETS", "NETWORK AVAILABLE: tracker == null!?");
                    }
                }

                @Override
                public void onLost(Network network) {
                    Log.i("ZONTWIDGETS", "NETWORK LOST");
                    if (tracker != null) {
                        tracker.networkLost();
                    } else {
                        Log.i("ZONTWIDGETS", "NETWORK LOST: tracker == null!?");
                    }
                }

                @Override
                public void onUnavailable() {
                    Log.i("ZONTWIDGETS", "NETWORK NOT AVAILABLE");
                    if (tracker != null) {
                        tracker.networkLost();
                    } else {
                        Log.i("ZONTWIDGETS", "NETWORK NOT AVAILABLE: tracker == null!?");
                    }

                }
            });
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON );
        filter.addAction(Intent.ACTION_SCREEN_OFF );
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Stays registered until onDestroy unregisters it.
        registerReceiver(lockChangeReceiver, filter );
    }

    void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            // Vibrates for 400 milliseconds; it does nothing when no vibrator service is returned.
            v.vibrate(400);
        }
    }

    @Override
    public void onDeviceStateChange(int deviceId, DeviceState.DeviceProperty prop, boolean oldValue, boolean newValue) {
        Log.e("onDeviceStateChange", String.format("onDeviceStateChange %s %s %s %s", deviceId, prop, oldValue, newValue));

        JSONObject enable_sounds_for_devices = currentParams.enable_sounds_for_devices;

        if (oldValue == newValue) {
            return;
        }

        if (! Objects.requireNonNull(tracker.devices.get(deviceId)).isOnline()) {
            return;
        }

        JSONObject appSounds = null;
        // getJSONObject throws when the device id key or its app_sounds object is absent; the
        // empty replacement then makes every optBoolean below return false.
        try {
            appSounds = enable_sounds_for_devices.getJSONObject(String.valueOf(deviceId)).getJSONObject("app_sounds");
        } catch (JSONException e) {
            appSounds = new JSONObject();
        }

        boolean guard_enabled = appSounds.optBoolean("guard", false);
        boolean siren_enabled = appSounds.optBoolean("siren", false);
        boolean engine_enabled = appSounds.optBoolean("engine", false);
        boolean auto_start_enabled = appSounds.optBoolean("auto_start", false);

        Log.e("onDeviceStateChange", appSounds.toString());

        // -1 means no sound; any raw resource id found below replaces it.
        int file_sound = -1;

        switch (prop) {
            case GUARD_STATE:
                if (guard_enabled) {
                    if (newValue) {
                        file_sound = ResourceUtils.getRawId(this, "guard_on");
                    } else {
                        file_sound = ResourceUtils.getRawId(this, "guard_off");
                    }
                }
                break;
            case SIREN:
                // Only turning the siren on plays a sound; turning it off is silent.
                if (siren_enabled && newValue) {
                    file_sound = ResourceUtils.getRawId(this, "alarm");
                }
                break;
            case ENGINE:
                // An engine change within 15 seconds of the device's last recorded AUTOSTART
                // change plays the start or stop sound even when engine sounds are off. Example:
                // AUTOSTART changes at t=0 and the engine starts at t=10 s, so third_start plays;
                // a start at t=20 s is silent unless engine is enabled.
                if (auto_start_enabled) {
                    if (lastAutoIgnitionTime.get(deviceId) != null) {
                        Date now = new Date();
                        if ((now.getTime() - lastAutoIgnitionTime.get(deviceId)) < 15_000) { // 15 seconds after autostart
                            if (newValue) {
                                file_sound = ResourceUtils.getRawId(this, "third_start");
                            } else {
                                file_sound = ResourceUtils.getRawId(this, "third_stop");
                            }
                        }
                    }
                }

                // Runs after the autostart check and picks the same sound for the same value, so
                // having both options enabled changes nothing.
                if (engine_enabled) {
                    if (newValue) {
                        file_sound = ResourceUtils.getRawId(this, "third_start");
                    } else {
                        file_sound = ResourceUtils.getRawId(this, "third_stop");
                    }
                }
                break;
            case AUTOSTART:
                // Any AUTOSTART change, on or off, opens the 15-second window that the ENGINE case
                // reads; it plays no sound of its own. With auto_start sounds off, nothing is
                // recorded and the window never opens.
                if (auto_start_enabled) {
                    autoStartTime = new Date();
                    lastAutoIgnitionTime.put(deviceId, autoStartTime.getTime());
                }
                break;
        }

        if (file_sound != -1) {
            // Addresses the raw resource by its numeric id inside this package.
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/"+file_sound);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
            r.play();
            vibrate();
        }
    }

    /**
     * Time of the last recorded AUTOSTART change for any device; the ENGINE case reads the
     * per-device times in lastAutoIgnitionTime instead.
     */
    Date autoStartTime;

    /**
     * Null until startWidgets gets at least one device id, and again after a restart with an empty
     * id list; the intent and network handlers check for null before using it.
     */
    DevicesStateTracker tracker = null;
    LockChangeReceiver lockChangeReceiver = new LockChangeReceiver();
    ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * The logcat child process started by startLogging; each new call destroys the previous
     * process first.
     */
    Process logcat = null;

    /**
     * One builder per device id, kept so that the group and alert-once settings carry over between
     * renders; entries are never removed.
     */
    Map<Integer, NotificationCompat.Builder> buildersCache = new HashMap<>();
    /**
     * Per-device time, in epoch milliseconds, of the last AUTOSTART change seen while auto_start
     * sounds were on.
     */
    Dictionary<Integer, Long> lastAutoIgnitionTime = new Hashtable<>();

    /**
     * The params the running tracker was started with; equal params skip a restart.
     */
    StartParams currentParams = null;

    /**
     * StartParams.equals decides whether anything changed, so repeated SHOW_WIDGETS intents or
     * restarts with the same params keep the running tracker. Otherwise the old tracker is stopped
     * before the new one is built, and the set collapses duplicate ids. An empty id list leaves no
     * tracker running, while currentParams still records the params.
     */
    void startWidgets(StartParams startParams) {
        if (currentParams != null && currentParams.equals(startParams)) {
            return;
        }
        currentParams = startParams;

        Set<Integer> device_ids_set = new HashSet<>();

        for (int id : startParams.device_ids)
            device_ids_set.add(id);

        if (tracker != null) {
            Log.i("ZONTWIDGETS", "Stopping existing tracker");
            tracker.stop();
            tracker = null;
        } else {
            Log.i("ZONTWIDGETS", "No existing tracker!");
        }

        if (device_ids_set.size() > 0) {
            Log.i("ZONTWIDGETS", String.format("Starting tracker for %d devices", device_ids_set.size()));
            tracker = new DevicesStateTracker(
                    new DeviceRenderer(),
                    startParams.server_uri,
                    startParams.auth_token,
                    startParams.client_version,
                    device_ids_set,
                    this
            );
            tracker.start();
        } else {
            Log.i("ZONTWIDGETS", "device_ids_set is empty, not starting new tracker");
        }
    }

    /**
     * Starts a child process that writes logcat in time format to Documents/zont-logcat.txt on
     * external storage. An IOException, for instance when the file cannot be created, is logged
     * and leaves logcat null.
     */
    void startLogging() {
        if (logcat != null) {
            logcat.destroy();
            logcat = null;
        }

        try {
            final File logcat_out = new File(Environment.getExternalStorageDirectory() + "/Documents/zont-logcat.txt");
            logcat_out.createNewFile();
            logcat = Runtime.getRuntime().exec("logcat -v time -f " + logcat_out.getAbsolutePath());
        } catch (IOException e) {
            Log.e("ZONTWIDGETS", "WidgetService.startLogging EXCEPTION", e);
        }
    }

    /**
     * Posts the notifications that the tracker renders. Constructing it also creates the shared
     * channel: high importance, but with no badge, light, vibration or sound, and it does not
     * bypass Do Not Disturb.
     */
    class DeviceRenderer implements DevicesStateTracker.Renderer {

        DeviceRenderer() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel("zont-widgets",
                        "Виджеты",
                        NotificationManager.IMPORTANCE_HIGH);

                mChannel.setShowBadge(false);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setBypassDnd(false);
                mChannel.setSound(null, null);
                mChannel.setDescription("Виджеты ZONT");

                NotificationManager mNotificationManager = (NotificationManager) WidgetService.this.getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        /**
         * Returns the cached builder for the device, or creates one on first use in the shared
         * channel. The new builder is grouped by the device id as a decimal string and set to
         * alert only once, so rerenders stay quiet.
         */
        NotificationCompat.Builder getNotificationBuilder(int device_id) {
            NotificationCompat.Builder ret = buildersCache.get(device_id);
            if (ret == null) {
                ret = new NotificationCompat.Builder(WidgetService.this, "zont-widgets")
                        .setGroup(String.format(Locale.US, "%d", device_id))
                        .setOnlyAlertOnce(true);

                buildersCache.put(device_id, ret);
            }
            return ret;
        }

        @Override
        public void display(boolean connected, Map<Integer, DeviceState> devices) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Map<Integer, Notification> newNotifications = new HashMap<>();

            for (Integer id : devices.keySet()) {
                DeviceState ds = devices.get(id);
                Notification notification = WidgetBuilderResolver.notificationForDevice(
                        WidgetService.this,
                        getNotificationBuilder(id),
                        connected,
                        ds);

                if (notification != null) {
                    newNotifications.put(id, notification);
                }
            }

            // A dropped id that was the foreground one is removed through stopForeground(true),
            // which also takes down its notification; resetting the id lets the loop below promote
            // another. Example: shown is {5, 7} with 5 in the foreground and the new set is {7},
            // so stopForeground removes 5 and 7 then goes through startForeground.
            for (Integer id : shown) {
                if (!newNotifications.containsKey(id)) {
                    if (id == foregroundNotificationId) {
                        stopForeground(true);
                        foregroundNotificationId = -1;
                    } else {
                        notificationManager.cancel(id);
                    }
                }
            }

            // Replaced before posting, so the next call compares against this render's ids.
            shown = newNotifications.keySet();

            for (Map.Entry<Integer, Notification> entry : newNotifications.entrySet()) {
                int id = entry.getKey();
                Notification notification = entry.getValue();

                // The first notification posted while none is in the foreground becomes the
                // foreground one, following HashMap iteration order. All others get
                // FLAG_ONGOING_EVENT, so they cannot be swiped away either.
                if (foregroundNotificationId == -1) {
                    startForeground(id, notification);
                    foregroundNotificationId = id;
                } else {
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                    notificationManager.notify(id, notification);
                }
            }
        }
    }


    /**
     * Returns true when the keyguard is both locked and secure, which blocks the change commands
     * below. An intent with the IS_FROM_LOCKED_INTENT_PROXY_ACTIVITY extra set always gets false,
     * so such intents pass even while the device is locked.
     */
    private boolean isSecureAndLocked(@NonNull Intent intent) {
        boolean isLockedFromIntentProxy = intent.getBooleanExtra("IS_FROM_LOCKED_INTENT_PROXY_ACTIVITY", false);
        if (isLockedFromIntentProxy) {
            return false;
        }

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return (keyguardManager.isKeyguardLocked() && (keyguardManager.isKeyguardSecure()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates this sticky service, and that case takes
        // the null-action path below.
        String action = intent!=null?intent.getAction():null;

        Log.i("ZONTWIDGETS", String.format("INTENT %s", intent));
        Log.i("ZONTWIDGETS", String.format("ACTION %s", action));
        super.onStartCommand(intent, flags, startId);

        if (action == null) {
            // With no action, the service resumes with the params that SHOW_WIDGETS last saved.
            SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);
            StartParams params = StartParams.loadFromSharedPreferences(pref);
            if (params == null) {
                Log.e("ZONTWIDGETS", "FAILED TO LOAD START PARAMS FROM SHAREDPREFERENCES");
            } else {
                params.dump();
                startWidgets(params);
            }
        } else {
            switch (action) {
                case "com.tordavan.zont.SHOW_WIDGETS":
                    StartParams params = StartParams.loadFromIntent(intent);
                    if (params == null) {
                        Log.e("ZONTWIDGETS", "FAILED TO LOAD START PARAMS FROM INTENT");
                    } else {
                        params.dump();
                        // Saved before starting, so a later restart without an intent resumes with
                        // the same devices.
                        params.saveToSharedPreferences(getSharedPreferences(PREFS, MODE_PRIVATE));
                        startWidgets(params);
                    }
                    break;

                case "com.tordavan.zont.ACTION_FORCE_RERENDER":
                    if (tracker != null) {
                        tracker.forceRerender();
                    } else {
                        Log.i("ZONTWIDGETS", "ACTION_FORCE_RERENDER: tracker == null!?");
                    }
                    break;

                case "com.tordavan.zont.CHANGE_GUARD":
                    if (intent.getData() != null && tracker != null && (!isSecureAndLocked(intent))) {
                        // The data URI comes from createBooleanActionIntent. Path segment 0 is
                        // parsed as the device id, and segment 2 is the requested state, where
                        // only "enable" means true. A non-numeric id throws NumberFormatException.
                        int device_id = Integer.parseInt(intent.getData().getPathSegments().get(0));
                        boolean enable = "enable".equals(intent.getData().getPathSegments().get(2));
                        tracker.requestGuard(device_id, enable);
                        vibrate();
                    }
                    break;

                case "com.tordavan.zont.CHANGE_GUARD_Z3K":
                    if (intent.getData() != null && tracker != null && (!isSecureAndLocked(intent))) {
                        int device_id = Integer.parseInt(intent.getData().getPathSegments().get(0));
                        boolean enable = "enable".equals(intent.getData().getPathSegments().get(2));
                        // Unlike the other change commands, this one is not followed by a
                        // vibration.
                        tracker.requestGuardZ3K(device_id, enable);
                    }
                    break;

                case "com.tordavan.zont.CHANGE_SIREN":
                    if (intent.getData() != null && tracker != null && (!isSecureAndLocked(intent))) {
                        int device_id = Integer.parseInt(intent.getData().getPathSegments().get(0));
                        boolean enable = "enable".equals(intent.getData().getPathSegments().get(2));
                        tracker.requestSiren(device_id, enable);
                        vibrate();
                    }
                    break;

                case "com.tordavan.zont.CHANGE_AUTOSTART":
                    if (intent.getData() != null && tracker != null && (!isSecureAndLocked(intent))) {
                        int device_id = Integer.parseInt(intent.getData().getPathSegments().get(0));
                        boolean enable = "enable".equals(intent.getData().getPathSegments().get(2));
                        tracker.requestAutoStart(device_id, enable);
                        vibrate();
                    }
                    break;

                case "com.tordavan.zont.ACTION_SHOW_AUTOSTART_UNAVAILABLE":
                    Toast.makeText(this, "Автозапуск недоступен",
                            Toast.LENGTH_SHORT).show();
                    break;

                case "com.tordavan.zont.CHANGE_ENGINE_BLOCK":
                    if (intent.getData() != null && tracker != null && (!isSecureAndLocked(intent))) {
                        int device_id = Integer.parseInt(intent.getData().getPathSegments().get(0));
                        boolean enable = "enable".equals(intent.getData().getPathSegments().get(2));
                        tracker.requestEngineBlock(device_id, enable);
                        vibrate();
                    }
                    break;

                case "com.tordavan.zont.CHANGE_WEBASTO":
                    if (intent.getData() != null && tracker != null && (!isSecureAndLocked(intent))) {
                        int device_id = Integer.parseInt(intent.getData().getPathSegments().get(0));
                        boolean enable = "enable".equals(intent.getData().getPathSegments().get(2));
                        tracker.requestWebasto(device_id, enable);
                        vibrate();
                    }
                    break;

                case "com.tordavan.zont.ACTION_NETWORK_AVAILABLE":
                    // Handled only below Android N; from N on, the callback registered in onCreate
                    // reports the same changes.
                    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
                        if (tracker != null) {
                            tracker.networkAvailable();
                        } else {
                            Log.i("ZONTWIDGETS", "ACTION_NETWORK_AVAILABLE: tracker == null!?");
                        }
                    }
                    break;

                case "com.tordavan.zont.ACTION_NETWORK_UNAVAILABLE":
                    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
                        if (tracker != null) {
                            tracker.networkLost();
                        } else {
                            Log.i("ZONTWIDGETS", "ACTION_NETWORK_UNAVAILABLE: tracker == null!?");
                        }

                    }
                    break;
            }
        }
        // Asks the system to recreate the service after it is killed, delivering the null intent
        // handled above.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate and startWidgets: the tracker is stopped, then the receiver and any
        // network callback are unregistered.
        if (tracker != null) {
            tracker.stop();
            currentParams = null;
        }
        unregisterReceiver(lockChangeReceiver);
        // networkCallback stays null below Android N or without a ConnectivityManager, when
        // nothing was registered.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
    }
}
