/*
 * Thin wrappers over Resources.getIdentifier that each fix the resource type and take the bare
 * entry name, such as "autostart_button" for an id. A name that is not found yields 0 rather than
 * an exception, so callers get 0 back.
 */
package com.tordavan.zont.notificationwidget;

import android.content.Context;

/**
 * Looks resources up by name in the app's package, so the plugin's code needs no R class.
 */
final class ResourceUtils {
    static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    static int getRawId(Context context, String name) {
        return getIdentifier(context, name, "raw");
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
