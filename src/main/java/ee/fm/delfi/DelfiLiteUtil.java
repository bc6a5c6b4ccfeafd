/*
 * Static helpers used across the app. They read JSON values and resources by name, animate and
 * style views, hold the URL of a tapped notification for the whole process, post work to the main
 * thread, and keep a per-install random identifier in shared preferences. They also build a push
 * notification from the extras of a push intent. sNotificationUrl is the only mutable static
 * field. buildNotification combines generateNotificationId, getBitmapForDrawable and
 * DelfiStorage's sound and vibration switches.
 */
package ee.fm.delfi;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import java.util.UUID;

import org.json.JSONObject;

public class DelfiLiteUtil {

    /** Seconds in the background after which the page reloads on return. */
    public static final long AUTO_REFRESH_INTERVAL = 10 * 60;

    /**
     * Shared-preferences key under which getRandomUUID keeps the identifier in the "ee.fm.delfi"
     * preferences file.
     */
    private static final String RANDOM_UUID = "randomUUID";
    /**
     * Milliseconds of the alpha animation in fadeOutAndHideImage.
     */
    private static final int FADE_OUT_DURATION = 500;

    /** URL of the tapped notification that is about to load; empty when there is none. */
    private static String sNotificationUrl = "";

    /**
     * Gives null both when the key is missing and when its value is JSON null. Any other value
     * comes back in string form, so {"n":5} gives "5".
     */
    public static String safeGetString(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    /**
     * A null hash maps to id 0, so every push without a hash shares one id. Equal hashes also give
     * equal ids, and the id doubles as the PendingIntent request code in buildNotification.
     */
    public static int generateNotificationId(String pushHash) {
        return pushHash == null ? 0 : pushHash.hashCode();
    }

    /**
     * Looks the resource up by name at run time. getIdentifier returns 0 when nothing matches, and
     * the helpers below test for that.
     */
    public static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static Drawable getDrawableRes(Context context, String name) {
        int resId = getResId(context, name, "drawable");
        return resId == 0 ? null : ContextCompat.getDrawable(context, resId);
    }

    public static String getStringValue(Context context, String name) {
        int resId = getResId(context, name, "string");
        return resId == 0 ? null : context.getString(resId);
    }

    /**
     * There is no check for 0 here. An unknown name makes setBackgroundResource(0) remove the
     * view's background.
     */
    public static void setBackgroundForView(String drawableName, View view) {
        view.setBackgroundResource(getResId(view.getContext(), drawableName, "drawable"));
    }

    /**
     * The view becomes GONE only in the end action, so it keeps its layout space until the fade
     * has finished.
     */
    public static void fadeOutAndHideImage(final ImageView image) {
        image.animate().alpha(0f).setDuration(FADE_OUT_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                image.setVisibility(View.GONE);
            }
        });
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** @param unixTime seconds since the epoch at which the app went to the background */
    public static boolean isTimeToAutoRefresh(long unixTime) {
        // Works in whole seconds. Going to the background at 1000 and returning at 1599 gives 599,
        // which is below 600, so there is no refresh; returning at 1600 reaches
        // AUTO_REFRESH_INTERVAL and refreshes.
        return System.currentTimeMillis() / 1000L - unixTime >= AUTO_REFRESH_INTERVAL;
    }

    public static String getNotificationUrl() {
        return sNotificationUrl;
    }

    public static void setNotificationUrl(String url) {
        // Null is stored as the empty string, so getNotificationUrl never returns null and ""
        // means no URL is pending.
        sNotificationUrl = url == null ? "" : url;
    }

    public static void postRunnable(Context context, Runnable runnable) {
        // The context argument is not used. The runnable always runs later on the main looper,
        // even when this is called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static Bitmap getBitmapForDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // A bitmap drawable hands back its own bitmap. Any other kind is drawn onto a new
        // ARGB_8888 bitmap instead.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic sizes are -1 for drawables without one, and createBitmap rejects sizes of 0 or
        // less, so each side is clamped to at least 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String getRandomUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ee.fm.delfi", Context.MODE_PRIVATE);
        String uuid = prefs.getString(RANDOM_UUID, null);
        // The identifier is only created on the first call. Later calls read the stored value, so
        // it stays the same until the app's data is cleared.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(RANDOM_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * Builds the notification of a Parse push from the extras DelfiParsePushBroadcastReceiver put on
     * the intent; a tap opens the class named by "mainActivityClass" with the push data.
     */
    public static Notification buildNotification(Context context, Intent intent) {
        Intent openIntent = new Intent().setClassName(context, intent.getStringExtra("mainActivityClass"));
        // All of the push intent's extras are copied, so the opened activity receives the same
        // push data. NEW_TASK is needed because the start does not come from an activity.
        openIntent.putExtras(intent);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String pushHash = intent.getStringExtra("push_hash");
        // The request code is the push's notification id, so pushes with different hashes get
        // separate PendingIntents. With FLAG_UPDATE_CURRENT, an equal hash reuses the existing one
        // and replaces its extras with this push's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, generateNotificationId(pushHash),
                openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The app icon serves as both the small icon and, converted to a bitmap, the large icon.
        int icon = context.getApplicationInfo().icon;
        String alert = intent.getStringExtra("alert");
        // Lights are always on. Sound and vibration are ORed in according to the user's settings
        // in DelfiStorage.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (DelfiStorage.isNotificationSoundEnabled(context)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (DelfiStorage.isNotificationVibroEnabled(context)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        // The alert is both the collapsed text and the expanded big text, so a long alert can be
        // read in full. Auto-cancel removes the notification when it is tapped.
        return new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setLargeIcon(getBitmapForDrawable(context, icon))
                .setContentTitle(intent.getStringExtra("app_name"))
                .setContentText(alert)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .build();
    }
}
