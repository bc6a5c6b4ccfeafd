/*
 * Intercepts OneSignal pushes and decides, per push, whether OneSignal shows its own notification
 * or this service handles it. Pushes whose data has a "url" go one of three ways: they open that
 * url in a browser notification, start an issue download via an async HTTP lookup, or fall through
 * to OneSignal. sendNotification builds every self-made notification and posts it under id 0. The
 * auto-download path queries the url with OkHttp, and on success hands the zip url and issue id to
 * IssueDownloadIntentService.
 */
package ee.fm.delfi.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiStorage;
import ee.fm.delfi.R;
import ee.fm.delfi.webkit.WebkitCookieManagerProxy;

import eu.ixmevik.offline.IssueDownloadIntentService;
import eu.ixmevik.offline.OfflineModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationExtender extends NotificationExtenderService {

    private static final String TAG = "NotificationExtender";
    private static final HashMap<String, String> notifMap = new HashMap<>();

    /**
     * Returns true whenever this service has taken over the push, or when stored settings have
     * pushes disabled; false lets OneSignal display it.
     */
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        // true suppresses OneSignal's own notification
        boolean doNotDisplayMessage;

        Log.d(TAG, "onNotificationProcessing | Const.PUSH_OPEN_BROWSER=" + (Const.PUSH_OPEN_BROWSER ? "true" : "false"));
        JSONObject data = receivedResult.payload.additionalData;
        // A payload without additional data or without "url" yields null here and is shown by
        // OneSignal unchanged.
        Uri uri = data == null ? null : getUriFromJson(data);
        if (uri == null) {
            Log.d(TAG, "no uri found in push data");
            doNotDisplayMessage = false;
        } else {
            Log.d(TAG, "uri=" + uri.toString());

            // In browser mode the notification's tap opens the push url with ACTION_VIEW, and
            // OneSignal's own notification is always suppressed.
            if (Const.PUSH_OPEN_BROWSER) {
                doNotDisplayMessage = true;
                String message = receivedResult.payload.title;

                Log.d(TAG, "message=" + message);

                // A push with no title uses its body as the text; if both are null, the
                // notification text is null.
                if (message == null) {
                    message = receivedResult.payload.body;
                    Log.d(TAG, "message(fallback to body)=" + message);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                sendNotification(intent, message);
            } else {
                // Only the presence of an integer "auto_download" key matters, and its value is
                // ignored; a missing or non-integer key leaves this false.
                boolean hasAutoDownload = false;

                try {
                    data.getInt("auto_download");
                    hasAutoDownload = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "isZipAutoDownloadPush=" + (hasAutoDownload ? "true" : "false"));

                if (hasAutoDownload) {

                    OfflineModule offlineModule = new OfflineModule(getApplicationContext());

                    // When the offline module refuses downloads, the user gets a notification that
                    // opens the archive page instead.
                    if (offlineModule.canDownload()) {
                        Log.d(TAG, "has auto download");

                        // Both timeouts are 30 seconds.
                        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                        clientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
                        clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
                        // Requests from this client get their cookies through
                        // WebkitCookieManagerProxy.
                        WebkitCookieManagerProxy cookieManager = new WebkitCookieManagerProxy();
                        OkHttpClient httpClient = clientBuilder.cookieJar(cookieManager).build();
                        Request request=new Request.Builder().url(uri.toString()).build();

                        // The call runs asynchronously, so this method returns true before any
                        // response arrives; all later handling happens on OkHttp's callback
                        // thread.
                        httpClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d(TAG, "failure");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                try {
                                    String res = response.body().string();

                                    Log.d(TAG, "json=" + res);

                                    JSONObject json = new JSONObject(res);

                                    // The expected reply has the shape
                                    // {"status":"success","data":{"url":...,"id":...}}. A missing
                                    // key or non-JSON text throws JSONException, which is only
                                    // logged. Any other status produces a notification pointing to
                                    // the archive.
                                    if (json.getString("status").equals("success")) {
                                        String zipUrl = json.getJSONObject("data").getString("url");
                                        OfflineModule offlineModule = new OfflineModule(getApplicationContext());
                                        // Download permission is checked again when the response
                                        // arrives, separately from the check made before the
                                        // request.
                                        if (offlineModule.canDownload()) {
                                            Intent msgIntent = new Intent(getApplicationContext(), IssueDownloadIntentService.class);
                                            msgIntent.putExtra(OfflineModule.EXTRA_ZIP_URL, zipUrl);
                                            msgIntent.putExtra(OfflineModule.EXTRA_ISSUE_ID, json.getJSONObject("data").getLong("id"));
                                            getApplicationContext().startService(msgIntent);
                                        }
                                    } else {
                                        // CLEAR_TOP with NEW_TASK reuses an existing DelfiLiteMain
                                        // in the task, and the activity receives the archive url
                                        // under "onesignal_url".
                                        Intent intent = new Intent(getApplicationContext(), DelfiLiteMain.class);
                                        intent.putExtra("onesignal_url", Const.ARCHIVE_URL);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        sendNotification(intent, "Numbri automaatne allalaadimine ebaõnnestus kuna puudub tellimus või kasutaja ei ole sisselogitud");
                                    }

                                    Log.d(TAG, res);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        Log.d(TAG, "returning true");
                        doNotDisplayMessage = true;
                    } else {
                        Intent intent = new Intent(getApplicationContext(), DelfiLiteMain.class);
                        intent.putExtra("onesignal_url", Const.ARCHIVE_URL);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        sendNotification(intent, "Uus lehenumber on saadaval, aga seadmes on valitud ainult wifis allalaadimine.");
                        doNotDisplayMessage = true;
                    }
                } else {
                    Log.d(TAG, "returning false");
                    // A plain url push is left to OneSignal unless pushes are disabled in stored
                    // settings.
                    doNotDisplayMessage = !DelfiStorage.isPushEnabled(getApplicationContext());
                }
            }
        }

        return doNotDisplayMessage;
    }

    /**
     * Uses the label resource when one is set (labelRes non-zero), and otherwise the application's
     * non-localized label.
     */
    private String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Nullable
    private Uri getUriFromJson(JSONObject data) {
        Uri uri = null;

        try {
            uri = Uri.parse(data.getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return uri;
    }

    private void sendNotification(Intent intent, String message) {

        Log.d(TAG, "sendNotification: message=" + message);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // The application icon must be a BitmapDrawable for this cast to succeed.
        Bitmap icon = ((BitmapDrawable) getPackageManager().getApplicationIcon(getApplicationInfo())).getBitmap();

        // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent from an earlier
        // call gets the new extras instead of being recreated.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = getApplicationName(getApplicationContext());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setGroup("GROUP")
                .setAutoCancel(true)
                .setGroupSummary(true);

        // Lights are always on; for example, with sound enabled and vibration disabled the value
        // is DEFAULT_LIGHTS | DEFAULT_SOUND.
        int defaults = Notification.DEFAULT_LIGHTS;

        if (DelfiStorage.isNotificationSoundEnabled(getApplicationContext())) {
            defaults |= Notification.DEFAULT_SOUND;
        }

        if (DelfiStorage.isNotificationVibroEnabled(getApplicationContext())) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        notificationBuilder.setDefaults(defaults);
        // Every call posts under id 0, so each new notification from this service replaces the
        // previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
