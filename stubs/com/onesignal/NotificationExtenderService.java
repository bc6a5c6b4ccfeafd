// Stand-in for the OneSignal push SDK com.onesignal, which no registry here serves (see README).
package com.onesignal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the OneSignal push SDK (com.onesignal), which no registry here serves. The push
 * service starts this service with a push: the extras EXTRA_TITLE, EXTRA_BODY and
 * EXTRA_ADDITIONAL_DATA (a JSON object's text; a push without it has null additional data). The
 * app's subclass decides in onNotificationProcessing; when it returns false the push is posted as
 * a plain notification.
 */
public abstract class NotificationExtenderService extends Service {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_ADDITIONAL_DATA = "additionalData";

    /** @return true when the app handled the push itself, so it is not shown */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        result.payload.title = intent.getStringExtra(EXTRA_TITLE);
        result.payload.body = intent.getStringExtra(EXTRA_BODY);
        try {
            String data = intent.getStringExtra(EXTRA_ADDITIONAL_DATA);
            result.payload.additionalData = data == null ? null : new JSONObject(data);
        } catch (JSONException e) {
            result.payload.additionalData = new JSONObject();
        }
        if (!onNotificationProcessing(result)) {
            showPlainNotification(result.payload, startId);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void showPlainNotification(OSNotificationPayload payload, int id) {
        int icon = getResources().getIdentifier("ic_stat_onesignal_default", "drawable", getPackageName());
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(icon != 0 ? icon : getApplicationInfo().icon)
                .setContentTitle(payload.title != null ? payload.title : getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(payload.body)
                .setContentIntent(open == null ? null : PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
