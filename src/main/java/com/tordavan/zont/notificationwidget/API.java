/*
 * Bridges JavaScript calls from a Cordova web view to native Android code. execute dispatches on
 * the action name. "start_widget" unpacks six positional arguments into Intent extras and starts
 * WidgetService with the SHOW_WIDGETS action. "play_sounds" maps a sound name to a raw resource
 * and plays it as a ringtone. Results return to the script through the CallbackContext, and
 * addProperty builds the small JSON payloads.
 */
package com.tordavan.zont.notificationwidget;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API extends CordovaPlugin {
    /**
     * Returns true for the two handled actions and false for any other, which Cordova treats as an
     * unrecognized action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("start_widget")) {
            Log.i("ZONTWIDGETS", "START_WIDGET");

            // Arguments are positional: host, session cookie, client version, device id array,
            // confirmation flag and a per-device sound settings object. Each getter throws
            // JSONException if its index is missing or holds the wrong type.
            String host = args.getString(0);
            String sessionCookie = args.getString(1);
            String version = args.getString(2);
            JSONArray visibleDevices = args.getJSONArray(3);
            boolean enableConfirmation = args.getBoolean(4);
            JSONObject enableSoundsForDevices = args.getJSONObject(5);

            // Copied into a primitive int array because Intent extras cannot carry a JSONArray;
            // every entry must be an integer or getInt throws.
            int[] visibleDevicesArray = new int[visibleDevices.length()];
            for (int i = 0; i < visibleDevices.length(); i++) {
                visibleDevicesArray[i] = visibleDevices.getInt(i);
            }

            Context context = cordova.getActivity().getApplicationContext();

            Intent intent = new Intent(context, WidgetService.class);
            intent.setAction("com.tordavan.zont.SHOW_WIDGETS");
            intent.putExtra("server_url", host);
            intent.putExtra("auth_token", sessionCookie);
            intent.putExtra("client_version", version);
            intent.putExtra("device_ids", visibleDevicesArray);
            intent.putExtra("enable_confirmation", enableConfirmation);
            // The sound settings object travels as its JSON string form, so the receiver must
            // parse it again.
            intent.putExtra("enable_sounds_for_devices", enableSoundsForDevices.toString());

            // Success is reported as soon as the service start is requested, not once widgets are
            // shown.
            context.startService(intent);

            // on success
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

            return true;
        }else if(action.equals("play_sounds")){

            playSounds(args,callbackContext);
            return true;
        }

        return false;
    }

    private void playSounds(JSONArray args, CallbackContext callbackContext) {
        Ringtone ringtone = null;
        int soundRes = -1;

        // The sound name comes from the single object argument, e.g. [{"sound":"siren"}]; a
        // missing "sound" key yields the empty string.
        String sound = getArgsObject(args).optString("sound", "");

        if(sound.equals("")){

            JSONObject r = new JSONObject();
            addProperty(r, "Ringtone", "sound===null");
            callbackContext.error(r);
            return;
        }

        // Five names are mapped: "start" and "stop" select the raw resources third_start and
        // third_stop, and "siren" selects alarm. Any other name leaves soundRes at -1.
        switch (sound) {
            case "guard_on":
                soundRes= ResourceUtils.getRawId(cordova.getContext(),"guard_on");
                break;
            case "guard_off":
                soundRes= ResourceUtils.getRawId(cordova.getContext(),"guard_off");
                break;
            case "start":
                soundRes= ResourceUtils.getRawId(cordova.getContext(),"third_start");
                break;
            case "stop":
                soundRes= ResourceUtils.getRawId(cordova.getContext(),"third_stop");
                break;
            case "siren":
                soundRes= ResourceUtils.getRawId(cordova.getContext(),"alarm");
                break;
            default:
                break;
        }
        // Builds an android.resource URI from the package name and numeric resource id, a form
        // RingtoneManager accepts for bundled raw sounds.
        Uri alarmSound = Uri.parse("android.resource://" + cordova.getContext().getPackageName() + "/" + soundRes);

        ringtone = RingtoneManager.getRingtone(cordova.getActivity().getApplicationContext(), alarmSound);
        ringtone.play();

        JSONObject response = new JSONObject();
        addProperty(response, "Ringtone", "play");
        callbackContext.success(response);
    }

    /**
     * Returns the first element only when the array has exactly one entry, and null if that entry
     * is not a JSON object.
     */
    private static JSONObject getArgsObject(JSONArray args) {
        return args.length() == 1 ? args.optJSONObject(0) : null;
    }

    /**
     * A failing put is swallowed, so the object is simply left without the key.
     */
    private void addProperty(JSONObject obj, String key, Object value) {
        // Advanced cases
        //   1. value is null       -> javascript null
        if (value == null)
            try {
                obj.put(key, JSONObject.NULL);
            } catch (JSONException e) {
            }

            // Standard cases
            //   1. value is a String
            //   2. value is a Number
            //   3. value is a Boolean
        else
            try {
                obj.put(key, value);
            } catch (JSONException e) {}
    }
}
