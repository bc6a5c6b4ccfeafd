/*
 * Covers the two ways a push reaches the phone: a broadcast that carries JSON under
 * com.parse.Data, and the OneSignal extender service fed a title, a body and extra-data JSON. Both
 * end in notifications that are read back through the shadow notification manager, and their tap
 * intents are replayed into the main activity to see which URL loads. Pushes whose data sets
 * auto_download fetch an issue descriptor with the site's cookies, then either start the offline
 * download service or post a notice whose tap opens the archive.
 */
package ee.fm.delfi.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.onesignal.NotificationExtenderService;

import ee.fm.delfi.*;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTestBase {
    private static final String URL = "https://www.example.com/news/1";

    /** The app's PNG icon, as a device's package manager gives it (Robolectric's default is adaptive). */
    @Before
    public void appIcon() {
        shadowOf(context().getPackageManager()).setApplicationIcon(context().getPackageName(),
                context().getDrawable(R.drawable.ic_launcher));
    }

    private static NotificationManager manager() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager nm() {
        return shadowOf(manager());
    }

    private static void parsePush(String data) {
        // The intent is limited to this package so only the app's own receiver gets it, and idling
        // the main looper lets that receiver post before the assertions run.
        context().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(context().getPackageName()).putExtra("com.parse.Data", data));
        idleMain();
    }

    private static void oneSignal(String title, String body, String data) {
        Intent push = new Intent().putExtra(NotificationExtenderService.EXTRA_TITLE, title)
                .putExtra(NotificationExtenderService.EXTRA_BODY, body)
                .putExtra(NotificationExtenderService.EXTRA_ADDITIONAL_DATA, data);
        // The service is created and started synchronously, so a notification that needs no
        // network exists when this call returns.
        Robolectric.buildService(NotificationExtender.class, push).create().startCommand(0, 1);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void parsePushPostsNotificationWhoseTapLoadsTheUrl() {
        parsePush("{\"alert\":\"Uudis\",\"url\":\"" + URL + "\",\"sound\":\"default\",\"push_hash\":\"h1\"}");
        // Parse notifications are posted with the push_hash as their tag and an id derived from
        // the same hash, so both are needed to look one up.
        Notification n = nm().getNotification("h1", DelfiLiteUtil.generateNotificationId("h1"));
        assertEquals(context().getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Uudis", text(n));
        assertEquals(context().getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // With the sound and vibration settings left as they are, all three defaults are set;
        // turning both off below leaves only the lights.
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);

        DelfiStorage.setNotificationSoundEnabled(context(), false);
        DelfiStorage.setNotificationVibroEnabled(context(), false);
        parsePush("{\"alert\":\"Teine\",\"push_hash\":\"h2\"}");
        assertEquals(Notification.DEFAULT_LIGHTS, nm().getNotification("h2", DelfiLiteUtil.generateNotificationId("h2")).defaults);

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DelfiLiteMain.class.getName(), tap.getComponent().getClassName());
        // Replaying the tap into the activity must load the push URL and cancel the notification
        // it came from.
        DelfiLiteMain main = startMain(tap).get();
        assertEquals(URL, lastUrl(main));
        assertNull(nm().getNotification("h1", DelfiLiteUtil.generateNotificationId("h1")));
    }

    @Test
    public void parsePushShowsNothingWhenOffEmptyWithoutHashOrUnparseable() {
        // Five pushes, each stopped for a different reason: pushes off in storage, pushes off in
        // Const, empty data, no push_hash, and JSON cut off mid-object; none of them may post.
        DelfiStorage.setPushEnabled(context(), false);
        parsePush("{\"alert\":\"a\",\"push_hash\":\"h\"}");
        DelfiStorage.setPushEnabled(context(), true);
        Const.USE_PUSHES = false;
        parsePush("{\"alert\":\"a\",\"push_hash\":\"h\"}");
        Const.USE_PUSHES = true;
        parsePush("");
        parsePush("{\"alert\":\"a\",\"url\":\"" + URL + "\"}");
        parsePush("{\"alert\":");
        assertEquals(0, nm().size());
    }

    @Test
    public void oneSignalShowsPushAsItIsUnlessUrlPushesAreOff() {
        oneSignal("Pealkiri", "Sisu", null);
        assertEquals("Sisu", text(nm().getAllNotifications().get(0)));
        manager().cancelAll();
        oneSignal("Pealkiri", "Sisu", "{\"url\":\"" + URL + "\"}");
        assertEquals(1, nm().size());
        manager().cancelAll();
        // Once pushes are off in storage, a OneSignal push that carries a url is suppressed,
        // although the same push was shown above.
        DelfiStorage.setPushEnabled(context(), false);
        oneSignal("Pealkiri", "Sisu", "{\"url\":\"" + URL + "\"}");
        assertEquals(0, nm().size());
    }

    @Test
    public void oneSignalBrowserModeOpensUrlTitledByTitleElseBody() {
        // In browser mode the notification text is the title, or the body when the title is null,
        // and the tap opens the URL through a VIEW intent instead of the app.
        Const.PUSH_OPEN_BROWSER = true;
        oneSignal("Pealkiri", "Sisu", "{\"url\":\"" + URL + "\"}");
        Notification n = nm().getNotification(0);
        assertEquals("Pealkiri", text(n));
        assertEquals(1, nm().size());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(URL, tap.getDataString());
        oneSignal(null, "Sisu", "{\"url\":\"" + URL + "\"}");
        assertEquals("Sisu", text(nm().getNotification(0)));
    }

    @Test
    public void autoDownloadStartsIssueDownloadWithSiteCookies() throws Exception {
        String base = serve(200, "application/json", new byte[0]);
        String[] cookie = new String[1];
        // The /issue handler records the Cookie header it receives, sets a new cookie and answers
        // success with a zip URL and issue id 7.
        server.createContext("/issue", exchange -> {
            cookie[0] = exchange.getRequestHeaders().getFirst("Cookie");
            exchange.getResponseHeaders().add("Set-Cookie", "back=2");
            byte[] body = ("{\"status\":\"success\",\"data\":{\"url\":\"" + base + "7.zip\",\"id\":7}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // sid=1 is stored for the site so the test can check that it is sent with the issue
        // request.
        CookieManager.getInstance().setCookie(base, "sid=1");
        oneSignal("t", "b", "{\"url\":\"" + base + "issue\",\"auto_download\":1}");
        // The descriptor is fetched asynchronously, so the test polls the main looper until the
        // download service has been started.
        awaitMain(() -> shadowOf((Application) context()).peekNextStartedService() != null);
        Intent started = shadowOf((Application) context()).getNextStartedService();
        assertEquals("eu.ixmevik.offline.IssueDownloadIntentService", started.getComponent().getClassName());
        assertEquals(base + "7.zip", started.getStringExtra("EXTRA_ZIP_URL"));
        assertEquals(7L, started.getLongExtra("EXTRA_ISSUE_ID", 0));
        assertEquals("sid=1", cookie[0]);
        // The back=2 cookie from the answer must end up stored for the site, and a successful
        // start posts no notification.
        assertTrue(CookieManager.getInstance().getCookie(base).contains("back=2"));
        assertEquals(0, nm().size());
    }

    @Test
    public void autoDownloadRefusedPostsNoticeWhoseTapOpensArchive() throws Exception {
        // Every path answers status error, so the download is refused and a notice is posted in
        // its place.
        String base = serve(200, "application/json", "{\"status\":\"error\"}".getBytes());
        oneSignal("t", "b", "{\"url\":\"" + base + "\",\"auto_download\":1}");
        awaitMain(() -> nm().getNotification(0) != null);
        Notification n = nm().getNotification(0);
        assertTrue(text(n).startsWith("Numbri automaatne allalaadimine ebaõnnestus"));
        ActivityController<DelfiLiteMain> c = startMain(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(Const.ARCHIVE_URL, lastUrl(c.get()));
        // After another page has loaded, a pause and resume must keep that page, so the archive
        // URL from the tap is not loaded again.
        webView(c.get()).loadUrl(URL);
        c.pause().resume();
        assertEquals(URL, lastUrl(c.get()));
    }

    @Test
    public void autoDownloadWifiOnlyWithoutWifiPostsNotice() {
        // With wifi-only downloads on and wifi disconnected, no service starts, and the notice's
        // tap intent carries the archive URL in the onesignal_url extra.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("wifi_download_only", true).commit();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        oneSignal("t", "b", "{\"url\":\"" + URL + "\",\"auto_download\":1}");
        Notification n = nm().getNotification(0);
        assertTrue(text(n).startsWith("Uus lehenumber on saadaval"));
        assertEquals(Const.ARCHIVE_URL, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("onesignal_url"));
        assertNull(shadowOf((Application) context()).getNextStartedService());
    }

    @Test
    public void notificationIdIsStableForAHashAndTakesNull() {
        // A fresh String instance checks that the id depends on the hash's content rather than its
        // identity; the null call only has to return without throwing.
        assertEquals(DelfiLiteUtil.generateNotificationId("abc"), DelfiLiteUtil.generateNotificationId(new String("abc")));
        DelfiLiteUtil.generateNotificationId(null);
    }
}
