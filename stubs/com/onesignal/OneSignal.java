// Stand-in for the OneSignal push SDK com.onesignal, which no registry here serves (see README).
package com.onesignal;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the OneSignal push SDK (com.onesignal), which no registry here serves; a push
 * service is not rebuilt. Only the members the app calls: the notification sound and vibration
 * switches and the user's tags, kept on the phone in the SDK's own preferences file PREFS.
 */
public class OneSignal {
    public static final String PREFS = "OneSignal";
    public static final String SOUND_ENABLED = "soundEnabled";
    public static final String VIBRATE_ENABLED = "vibrateEnabled";
    public static final String TAG_PREFIX = "tag.";

    /** The SDK keeps the application's context, as it is started inside the app's process. */
    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void enableSound(boolean enable) {
        prefs().edit().putBoolean(SOUND_ENABLED, enable).apply();
    }

    public static void enableVibrate(boolean enable) {
        prefs().edit().putBoolean(VIBRATE_ENABLED, enable).apply();
    }

    public static void sendTag(String key, String value) {
        // Here the tag is only kept on the phone. The SDK also sends it to OneSignal's server.
        prefs().edit().putString(TAG_PREFIX + key, value).apply();
    }

    public static void deleteTag(String key) {
        prefs().edit().remove(TAG_PREFIX + key).apply();
    }
}
