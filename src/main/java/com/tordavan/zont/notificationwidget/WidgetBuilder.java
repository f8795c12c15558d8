/*
 * Turns one device's state into a status-bar notification whose body is a custom RemoteViews
 * layout. createNotification is the entry point. It fills a caller-supplied
 * NotificationCompat.Builder with content and a small icon from a subclass, a tap intent that
 * opens the app's main activity, and a sort key from the device id, then builds it. Subclasses
 * implement createContent and smallIcon, usually by starting from createStandardContent and adding
 * buttons through updateStateButton. Those buttons get their tap intents from
 * createBooleanActionIntent, which routes them by lock state and by the confirmation setting.
 */
package com.tordavan.zont.notificationwidget;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.util.Objects;

abstract class WidgetBuilder {
    /**
     * The same builder object is reused on every render, so each call overwrites content, intent,
     * sort key and icon rather than adding to them. Sort keys compare as strings, so device id
     * "10" sorts before "9".
     */
    private NotificationCompat.Builder createBuilder(Context context, NotificationCompat.Builder builder, boolean connected, DeviceState deviceState) {
        builder.setContent(createContent(context, connected, deviceState));
        builder.setContentIntent(createDeviceOpenIntent(context, deviceState));
        builder.setSortKey(String.format("%s", deviceState.getId()));

        SmallIconOptions smallIcon = smallIcon(context, connected, deviceState);
        if (smallIcon != null) {
            builder.setSmallIcon(smallIcon.drawable);
        } else {
            // A null from smallIcon means no state-specific icon applies, so the generic
            // status-bar drawable is used; a notification without a valid small icon cannot be
            // posted.
            builder.setSmallIcon(ResourceUtils.getDrawableId(context, "zont_statusbar_24"));
        }

        return builder;
    }

    Notification createNotification(Context context, NotificationCompat.Builder builder, boolean connected, DeviceState deviceState) {
        Notification notification = createBuilder(context, builder, connected, deviceState).build();
        // Runs after build() because it patches the finished Notification object, not the builder.
        enableIconsForMIUI(notification);
        return notification;
    }

    /**
     * Uses reflection to create an android.app.MiuiNotification, set its customizedIcon flag to
     * true and store it in the notification's extraNotification field. The notification is only
     * touched by the last reflective call, so a failure at any earlier step leaves it unchanged.
     */
    private void enableIconsForMIUI(Notification notification) {
        try {
            Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
            Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
            customizedIcon.setAccessible(true);
            customizedIcon.set(miuiNotification, true);

            Field field = notification.getClass().getField("extraNotification");
            field.setAccessible(true);
            field.set(notification, miuiNotification);
        } catch (Exception ignore) {
            // Ignored: these classes and fields exist only on MIUI
        }
    }

    /**
     * Subclass hook for the notification body; it is called on every render with the same
     * arguments that createNotification received.
     */
    abstract RemoteViews createContent(Context context, boolean connected, DeviceState deviceState);
    /**
     * Returning null falls back to the generic status-bar icon in createBuilder; guardIcon is one
     * ready-made implementation.
     */
    abstract SmallIconOptions smallIcon(Context context, boolean connected, DeviceState deviceState);

    /**
     * Scans the app's own declared activities and targets the first whose class name ends in
     * ".MainActivity", using the OPEN_DEVICE action with the device URI as data. It returns null
     * when nothing matches or when the package lookup or Class.forName throws; the builder then
     * gets a null content intent, so tapping the notification body opens nothing.
     */
    PendingIntent createDeviceOpenIntent(Context context, DeviceState deviceState) {
        Uri deviceUri = Intents.makeDeviceUri(deviceState);
        try {
            String packageName = context.getApplicationContext().getPackageName();
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (activityInfo.name.endsWith(".MainActivity")) {
                    final Intent intent = new Intent("com.tordavan.zont.OPEN_DEVICE", deviceUri,
                            context.getApplicationContext(), Class.forName(activityInfo.name));
                    return PendingIntent.getActivity(context, 0, intent, 0);
                }
            }
        } catch (Exception e) {
            System.out.println("WidgetBuilder: didn't found MainActivity!?");
        }
        return null;
    }

    /**
     * Builds the tap intent for a two-state button by appending an "enable" or "disable" path
     * segment to the device URI, which WidgetService reads back. If the keyguard is secure and
     * locked, the tap goes to LockedIntentProxyActivity. Otherwise, with confirmation off it goes
     * straight to WidgetService, and with confirmation on it goes to ConfirmationDialogActivity,
     * which also receives the device name. The lock state is sampled when the notification is
     * built, not when the button is tapped.
     */
    PendingIntent createBooleanActionIntent(Context context, DeviceState deviceState, String intentAction, boolean enable) {
        Uri deviceUri = Intents.makeDeviceUri(deviceState);
        deviceUri = deviceUri.buildUpon().appendPath(enable ? "enable" : "disable").build();

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        SharedPreferences pref = context.getSharedPreferences(
                WidgetService.PREFS, Context.MODE_PRIVATE);

        // Reads the start params that WidgetService saves on SHOW_WIDGETS; requireNonNull throws a
        // NullPointerException if none can be loaded.
        StartParams params = StartParams.loadFromSharedPreferences(pref);

        boolean enable_confirmation = Objects.requireNonNull(params).enable_confirmation;

        // Both checks are needed: a locked keyguard that is not secure takes the normal, unlocked
        // paths.
        boolean isSecureAndLocked = (keyguardManager.isKeyguardLocked() && (keyguardManager.isKeyguardSecure()));
        if (isSecureAndLocked) {
            Intent intent = new Intent(intentAction, deviceUri, context, LockedIntentProxyActivity.class);
            return PendingIntent.getActivity(context, 0, intent, 0);
        } else if (!enable_confirmation){
            Intent intent = new Intent(intentAction, deviceUri, context, WidgetService.class);
            return PendingIntent.getService(context, 0, intent, 0);
        }

        Intent intent = new Intent(intentAction, deviceUri, context, ConfirmationDialogActivity.class);
        intent.putExtra("device_name", deviceState.getName());

        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Shorthand for a button that is always usable: buttonEnable is passed as true, so the
     * disabled icon 0 and the null disabled title it forwards are never shown.
     */
    static void updateButton(RemoteViews views, boolean visible, boolean actionEnable, boolean disableable,
                             int containerId, int buttonId, int disabledContainerId, int titleId,
                             int enIcon, int disIcon, String enableTitle, String disableTitle, PendingIntent pi) {
        updateDisableableButton(
                views, visible, true, actionEnable, disableable, containerId, buttonId,
                disabledContainerId, titleId, 0, enIcon, disIcon, null, enableTitle,
                disableTitle, pi
        );
    }

    /**
     * visible toggles the whole container, and disableable swaps the tappable button for the
     * disabledContainerId view. Icon and title depend first on buttonEnable, then on actionEnable:
     * true/true gives enIcon and enableTitle, true/false gives disIcon and disableTitle, and
     * buttonEnable false gives disabledIcon and disabledTitle. The click intent is attached even
     * while the button is hidden.
     */
    static void updateDisableableButton(RemoteViews views, boolean visible, boolean buttonEnable,
                                        boolean actionEnable, boolean disableable, int containerId,
                                        int buttonId, int disabledContainerId, int titleId,
                                        int disabledIcon, int enIcon, int disIcon, String disabledTitle,
                                        String enableTitle, String disableTitle, PendingIntent pi) {
        views.setViewVisibility(containerId, visible ? View.VISIBLE : View.GONE);
        views.setImageViewResource(buttonId, buttonEnable ? (actionEnable ? enIcon : disIcon) : disabledIcon);
        views.setViewVisibility(buttonId, disableable ? View.GONE : View.VISIBLE);
        views.setViewVisibility(disabledContainerId, disableable ? View.VISIBLE : View.GONE);
        views.setTextViewText(titleId, buttonEnable ? (actionEnable ? enableTitle : disableTitle) : disabledTitle);
        views.setOnClickPendingIntent(buttonId, pi);
    }


    void setVisibility(RemoteViews v, int id, boolean value) {
        v.setViewVisibility(id, value ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the name and type text, then shows exactly one of three groups. Not connected shows
     * only no_connection. Connected but offline shows the offline icon and text. Connected and
     * online shows device_type and the buttons row.
     */
    void updateStandardChildren(Context context, RemoteViews content, boolean connected, DeviceState deviceState) {
        // Title
        content.setTextViewText(ResourceUtils.getId(context, "device_name"), deviceState.getName());

        boolean deviceTypeVisible = connected && deviceState.isOnline();
        boolean warningVisible = !connected;
        boolean offlineVisible = connected && !deviceState.isOnline();
        boolean buttonsVisible = connected && deviceState.isOnline();

        // Subtitle
        content.setTextViewText(ResourceUtils.getId(context, "device_type"),
                deviceState.getDeviceType());

        // Subtitle
        setVisibility(content, ResourceUtils.getId(context, "device_type"),
                deviceTypeVisible);

        // Warning
        setVisibility(content, ResourceUtils.getId(context, "no_connection"),
                warningVisible);

        // Offline
        setVisibility(content, ResourceUtils.getId(context, "device_offline_icon"),
                offlineVisible);
        setVisibility(content, ResourceUtils.getId(context, "device_offline"),
                offlineVisible);

        // Buttons
        setVisibility(content, ResourceUtils.getId(context, "buttons"),
                buttonsVisible);

    }

    /**
     * The shared widget layout with its standard children filled in; every button starts hidden.
     */
    RemoteViews createStandardContent(Context context, boolean connected, DeviceState deviceState) {
        RemoteViews content = new RemoteViews(context.getPackageName(),
                ResourceUtils.getLayoutId(context, "widget"));
        updateStandardChildren(context, content, connected, deviceState);
        return content;
    }

    /**
     * Shows the button of a state (views name_container, name_button, name_disabled, name_title,
     * icons widget_name_on and widget_name_off); a tap asks for the opposite state.
     */
    void updateStateButton(Context context, RemoteViews content, DeviceState deviceState, String name,
                           DeviceState.DeviceProperty prop, String intentAction, String object) {
        // enable is the state a tap will request, the opposite of the current one. Example: with
        // prop currently true, enable is false, so updateButton shows disIcon (the widget_name_on
        // drawable) with the disable title, and the intent carries "disable". The icon therefore
        // always reflects the current state. While prop is in deviceState.pending, the disabled
        // view replaces the button.
        boolean enable = !deviceState.get(prop);
        updateButton(content, true, enable, deviceState.pending.contains(prop),
                ResourceUtils.getId(context, name + "_container"),
                ResourceUtils.getId(context, name + "_button"),
                ResourceUtils.getId(context, name + "_disabled"),
                ResourceUtils.getId(context, name + "_title"),
                ResourceUtils.getDrawableId(context, "widget_" + name + "_off"),
                ResourceUtils.getDrawableId(context, "widget_" + name + "_on"),
                "Включить " + object, "Отключить " + object,
                createBooleanActionIntent(context, deviceState, intentAction, enable));
    }

    /**
     * Guarded or unguarded while the device is connected and online, else the default icon.
     */
    SmallIconOptions guardIcon(Context context, boolean connected, DeviceState deviceState) {
        // Null makes createBuilder use the generic icon whenever the guard state is not live.
        if (!connected || !deviceState.isOnline()) {
            return null;
        }
        return new SmallIconOptions(ResourceUtils.getDrawableId(context,
                deviceState.get(DeviceState.DeviceProperty.GUARD_STATE) ? "status_guarded" : "status_unguarded"));
    }

    /**
     * Holds the drawable resource id of the small icon; a null instance, not a special id, means
     * the default icon is used.
     */
    static class SmallIconOptions {
        final int drawable;

        SmallIconOptions(int drawable) {
            this.drawable = drawable;
        }
    }
}
