/*
 * Decides whether Parse pushes are handled at all, and turns each accepted push into a
 * notification built from the JSON payload. onReceive passes a push to the Parse base class only
 * when pushes are switched on both in Const and in stored settings. onPushReceive parses the
 * "com.parse.Data" extra, copies selected fields onto the intent and posts a notification tagged
 * by the push hash. Most other overrides defer to the base class, except that getLargeIcon falls
 * back to the small icon.
 */
package ee.fm.delfi.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteUtil;
import ee.fm.delfi.DelfiStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class DelfiParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both switches must be on, otherwise the broadcast is dropped before any of the push
        // callbacks below can run.
        if (Const.USE_PUSHES && DelfiStorage.isPushEnabled(context)) {
            super.onReceive(context, intent);
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // The activity class name travels on the same intent that DelfiLiteUtil.buildNotification
        // receives later.
        String mainActivityClassName = getActivity(context, intent).getName();
        Bundle bundle = intent.getExtras();
        String jsonStr = bundle.getString("com.parse.Data");

        Log.d("DelfiParsePush", "jsonStr=" + jsonStr);

        // A push with missing or empty data posts no notification and does not reach the base
        // handler.
        if (jsonStr == null || jsonStr.isEmpty()) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            // The app name comes from a string resource, not from the payload; the other four
            // values are read from the payload JSON.
            intent.putExtra("alert", DelfiLiteUtil.safeGetString(jsonObj, "alert"))
                    .putExtra("app_name", DelfiLiteUtil.getStringValue(context, "app_name"))
                    .putExtra("url", DelfiLiteUtil.safeGetString(jsonObj, "url"))
                    .putExtra("sound", DelfiLiteUtil.safeGetString(jsonObj, "sound"))
                    .putExtra("push_hash", DelfiLiteUtil.safeGetString(jsonObj, "push_hash"));
            intent.putExtra("mainActivityClass", mainActivityClassName);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The tag and the numeric id both come from the hash, so a second push with the same
            // hash replaces the first notification instead of adding another; with no hash nothing
            // is posted.
            String pushHash = DelfiLiteUtil.safeGetString(jsonObj, "push_hash");
            if (pushHash != null) {
                notificationManager.notify(pushHash, DelfiLiteUtil.generateNotificationId(pushHash), DelfiLiteUtil.buildNotification(context, intent));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable JSON falls back to the base class's default notification for the same
            // intent.
            super.onPushReceive(context, intent);
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
    }

    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
        return super.getActivity(context, intent);
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return super.getSmallIconId(context, intent);
    }

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        Bitmap bmp = super.getLargeIcon(context, intent);

        // If the base class supplies no large icon, the small icon drawable is converted to a
        // bitmap and used instead.
        if (bmp == null) {
            bmp = DelfiLiteUtil.getBitmapForDrawable(context, getSmallIconId(context, intent));
        }

        return bmp;
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        return super.getNotification(context, intent);
    }

}
