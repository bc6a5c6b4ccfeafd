/*
 * Drives DelfiLiteMain under Robolectric and checks its start-up views, which URL it loads (host,
 * archive, pushed or saved page), the options menu, pull-to-refresh, the back key, refresh after
 * time away, the page loader, link handling, the chrome client and download-progress broadcasts.
 * Every test starts the activity through startMain, which marks the tutorial as seen. Each test
 * then acts through shadows of the web view, main looper, clock and system services. It asserts on
 * the URL the web view last loaded, on view visibility or on what was started or stored.
 */
package ee.fm.delfi;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.onesignal.OneSignal;

import ee.fm.delfi.webkit.DelfiWebChromeClient;
import ee.fm.delfi.webkit.DelfiWebView;
import ee.fm.delfi.webkit.PullToRefreshWebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class MainScreenTest extends AppTestBase {
    /**
     * A web page outside the host, used as a pushed URL, a loaded page and a followed link.
     */
    private static final String PAGE = "https://www.example.com/page";
    /**
     * Compared with the permission the activity requests for tel: links, and passed back to it as
     * granted.
     */
    private static final String CALL = "android.permission.CALL_PHONE";

    /** The extras of the app's own push notification. */
    private static Intent push(String url) {
        // The hash "h1" is also the tag the pushed-URL test posts its notification under, so that
        // test can see it cancelled. The URL goes into the JSON unescaped, so it must hold no
        // quotes or backslashes.
        return new Intent().putExtra("push_hash", "h1")
                .putExtra("com.parse.Data", "{\"url\":\"" + url + "\",\"push_hash\":\"h1\"}");
    }

    /**
     * Gives VISIBLE, INVISIBLE or GONE; the id must be in the activity's layout, or findViewById
     * returns null.
     */
    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * The web view's chrome client must be a DelfiWebChromeClient, or the cast throws.
     */
    private static DelfiWebChromeClient chrome(DelfiLiteMain a) {
        return (DelfiWebChromeClient) shadowOf(webView(a)).getWebChromeClient();
    }

    private static String title(Menu m, int id) {
        return m.findItem(id).getTitle().toString();
    }

    /**
     * A full press, down then up, so the activity sees it whether it handles back on key down or
     * on key up.
     */
    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The clock moves only while the activity is stopped, so the gap lies between stop and the
     * caller's restart; seconds is in seconds, as Duration.ofSeconds takes it.
     */
    private static void away(ActivityController<?> c, long seconds) {
        c.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    @Test
    public void startShowsSplashLoaderAndMenuButton() {
        // Taken before the start, so the splash timer cannot be due earlier than this. If uptime
        // is 1000 and the length "2000", fadeAt is 3000: at 2999 the splash must still show, and
        // 600 ms later it must be gone.
        long fadeAt = SystemClock.uptimeMillis() + Long.parseLong(Const.SPLASH_DISPLAY_LENGTH);
        DelfiLiteMain a = startMain(null).get();
        ImageView splash = a.findViewById(R.id.splash);
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(GONE, shown(a, R.id.videoFullScreen));
        assertTrue(a.findViewById(R.id.loader).getAnimation() instanceof RotateAnimation);
        assertEquals(VISIBLE, shown(a, R.id.button_menu));
        assertFalse(webView(a).getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView(a).getSettings().getMixedContentMode());
        // performClick returns true only when the button has a click listener.
        assertTrue(a.findViewById(R.id.button_menu).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fadeAt - 1 - SystemClock.uptimeMillis()));
        assertEquals(VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(GONE, splash.getVisibility());
    }

    @Test
    public void offlineStartLoadsArchive() {
        // With no active network the start loads the archive, not the host.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(Const.ARCHIVE_URL, lastUrl(startMain(null).get()));
    }

    @Test
    public void pushedWebUrlLoadsAndCancelsItsNotificationOtherUrlIgnored() {
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        // Posted under the same tag and id the app derives from the push hash, so an empty manager
        // afterwards shows the app cancelled it.
        nm.notify("h1", DelfiLiteUtil.generateNotificationId("h1"), new Notification());
        assertEquals(PAGE, lastUrl(startMain(push(PAGE)).get()));
        assertEquals(0, shadowOf(nm).size());
        // A javascript: URL is not loaded, and the start falls back to the host.
        assertEquals(Const.HOST_URL, lastUrl(startMain(push("javascript:alert(1)")).get()));
    }

    @Test
    public void savedPageReopensOnColdStartUntilExpired() {
        // Runs once with the default TTL, which this assertion expects to be positive, and once
        // with -1, which must count as expired.
        for (long ttl : new long[] {Const.SAVED_PAGE_STATE_TTL, -1}) {
            Const.SAVED_PAGE_STATE_TTL = ttl;
            ActivityController<DelfiLiteMain> c = startMain(null);
            webView(c.get()).loadUrl(PAGE);
            webView(c.get()).scrollTo(0, 300);
            Bundle out = new Bundle();
            // The bundle is only read here: the next startMain passes no saved state, so the
            // reopened page must come from what the app stored itself.
            c.pause().stop().saveInstanceState(out).destroy();
            assertEquals(300, ((DelfiWebView.PageState) out.getParcelable(DelfiWebView.SAVED_PAGE_STATE_KEY)).yOffset());
            assertEquals(ttl > 0 ? PAGE : Const.HOST_URL, lastUrl(startMain(null).get()));
        }
    }

    @Test
    public void optionsMenuRefreshesAndSwitchesPushSoundVibration() {
        DelfiLiteMain a = startMain(null).get();
        // A PopupMenu gives a real Menu for onCreateOptionsMenu to fill, since no action bar menu
        // exists in the test.
        Menu m = new PopupMenu(a, webView(a)).getMenu();
        a.onCreateOptionsMenu(m);
        a.onOptionsItemSelected(m.findItem(R.id.menu_Refresh));
        assertEquals(1, shadowOf(webView(a)).getReloadInvocations());
        // Push starts on, so one switch turns it off and retitles the item to the allow text.
        a.onOptionsItemSelected(m.findItem(R.id.menu_SwitchPush));
        assertEquals(a.getString(R.string.menu_allowpush), title(m, R.id.menu_SwitchPush));
        assertFalse(DelfiStorage.isPushEnabled(a));
        a.onOptionsItemSelected(m.findItem(R.id.menu_SwitchNotificationSound));
        assertEquals(a.getString(R.string.menu_notification_sound_enable), title(m, R.id.menu_SwitchNotificationSound));
        SharedPreferences sdk = a.getSharedPreferences(OneSignal.PREFS, 0);
        // Both the app's flag and the OneSignal preference must be off; the default true makes a
        // missing key fail.
        assertFalse(DelfiStorage.isNotificationSoundEnabled(a) || sdk.getBoolean(OneSignal.SOUND_ENABLED, true));
        a.onOptionsItemSelected(m.findItem(R.id.menu_SwitchNotificationVibro));
        assertFalse(DelfiStorage.isNotificationVibroEnabled(a) || sdk.getBoolean(OneSignal.VIBRATE_ENABLED, true));
        // A second switch turns vibration back on; the default false below makes an unwritten key
        // fail.
        a.onOptionsItemSelected(m.findItem(R.id.menu_SwitchNotificationVibro));
        assertEquals(a.getString(R.string.menu_notification_vibro_disable), title(m, R.id.menu_SwitchNotificationVibro));
        assertTrue(DelfiStorage.isNotificationVibroEnabled(a) && sdk.getBoolean(OneSignal.VIBRATE_ENABLED, false));
        // The shadow vibrator's last duration shows a 300 ms buzz was played.
        assertEquals(300, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void pullingDownAtPageTopReloads() {
        DelfiLiteMain a = startMain(null).get();
        PullToRefreshWebView p = a.findViewById(R.id.webView1);
        // Runs at scroll 200 and then 0; reload counts add up, so 0 then 1 means only the pull at
        // the top reloaded.
        for (int top = 200; top >= 0; top -= 200) {
            webView(a).scrollTo(0, top);
            // Each row is an action and a y; at x 50 the finger goes down at 10 and moves to 40
            // and then 300 before lifting, a 290 px pull.
            for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40},
                    {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
                p.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
            }
            assertEquals(top == 0 ? 1 : 0, shadowOf(webView(a)).getReloadInvocations());
        }
    }

    @Test
    public void backClosesVideoThenGoesBackThenLeaves() {
        DelfiLiteMain a = startMain(null).get();
        boolean[] hidden = {false};
        // The callback flags whether the activity asked the chrome client to hide the custom view.
        chrome(a).onShowCustomView(new View(a), () -> hidden[0] = true);
        assertEquals(VISIBLE, shown(a, R.id.videoFullScreen));
        // The first back closes the full-screen video instead of leaving the page.
        back(a);
        assertTrue(hidden[0]);
        assertEquals(GONE, shown(a, R.id.videoFullScreen));
        // With history, back goes back once and the activity stays; without it, back finishes.
        shadowOf(webView(a)).setCanGoBack(true);
        back(a);
        assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(webView(a)).setCanGoBack(false);
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test // instrumented, these read Robolectric's clock (moved by ShadowSystemClock), not the wall clock
    @Config(instrumentedPackages = {"ee.fm.delfi.DelfiLiteMain", "ee.fm.delfi.DelfiLiteUtil"})
    public void returningAfterIntervalScrollsUpAndReloadsUnlessNotificationUrl() {
        ActivityController<DelfiLiteMain> c = startMain(null);
        DelfiWebView w = webView(c.get());
        w.scrollTo(0, 500);
        // One second short of the interval: the page keeps its scroll and is not reloaded.
        away(c, DelfiLiteUtil.AUTO_REFRESH_INTERVAL - 1);
        c.restart().start().resume();
        assertEquals(500, w.getScrollY());
        // The full interval away scrolls to the top and reloads once.
        away(c, DelfiLiteUtil.AUTO_REFRESH_INTERVAL);
        c.restart().start().resume();
        assertEquals(0, w.getScrollY());
        assertEquals(1, shadowOf(w).getReloadInvocations());
        away(c, DelfiLiteUtil.AUTO_REFRESH_INTERVAL);
        // A push arriving after the interval loads its URL instead, and the reload count stays at
        // 1.
        c.newIntent(push(PAGE)).restart().start().resume();
        assertEquals(PAGE, lastUrl(c.get()));
        assertEquals(1, shadowOf(w).getReloadInvocations());
    }

    @Test
    public void loaderShowsUntilPageLoadedOrTenSeconds() throws Exception {
        DelfiLiteMain a = startMain(null).get();
        WebView w = webView(a);
        WebViewClient client = shadowOf(w).getWebViewClient();
        client.onPageStarted(w, PAGE, null);
        client.onPageStarted(w, PAGE, null); // a redirect: the first start's timer must not outlive it
        assertEquals(VISIBLE, shown(a, R.id.loader_rl));
        // Progress 100 counts as loaded and hides the loader.
        chrome(a).onProgressChanged(w, 100);
        assertEquals(GONE, shown(a, R.id.loader_rl));
        // The first starts were three seconds ago. A timer of theirs still running would hide the
        // new loader about seven seconds after the next start, and then the over-9-second check
        // below fails.
        Thread.sleep(3000);
        client.onPageStarted(w, PAGE, null);
        long started = System.nanoTime();
        // awaitMain gives up after 15 s, so the loader must hide between 9 and 15 s after this
        // start, measured on System.nanoTime.
        awaitMain(() -> shown(a, R.id.loader_rl) == GONE);
        assertEquals(GONE, shown(a, R.id.loader_rl));
        assertTrue(System.nanoTime() - started > 9_000_000_000L);
    }

    @Test
    public void pageLinksOpenOutsideCallZoomOrShowErrorPage() throws Exception {
        DelfiLiteMain a = startMain(null).get();
        WebView w = webView(a);
        WebViewClient client = shadowOf(w).getWebViewClient();
        ShadowActivity sa = shadowOf(a);
        String[] outside = {"mailto:a@b.ee", "market://details?id=x"};
        // mailto: and market: links are kept from the web view and handed to an activity with the
        // same URI.
        for (String url : outside) {
            assertTrue(client.shouldOverrideUrlLoading(w, url));
            assertEquals(Uri.parse(url), sa.getNextStartedActivity().getData());
        }
        // A tel: link first asks for CALL_PHONE; the call intent is only started once the result
        // grants it.
        client.shouldOverrideUrlLoading(w, "tel:123");
        assertEquals(CALL, sa.getLastRequestedPermission().requestedPermissions[0]);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        a.onRequestPermissionsResult(DelfiLiteMain.PERMISSIONS_REQUEST_CALL_PHONE, new String[] {CALL}, granted);
        assertEquals(new Intent(Intent.ACTION_CALL, Uri.parse("tel:123")).toUri(0), sa.getNextStartedActivity().toUri(0));
        // From here a start that no activity resolves throws, as on a device with no handler.
        shadowOf(a.getApplication()).checkActivities(true);
        for (String url : outside) { // no app for them: nothing opens
            // With no handler the override must still return true without throwing out of the
            // client.
            assertTrue(client.shouldOverrideUrlLoading(w, url));
        }
        // Granting again retries the call; with no dialer the activity shows an alert titled "GSM
        // not found!".
        a.onRequestPermissionsResult(DelfiLiteMain.PERMISSIONS_REQUEST_CALL_PHONE, new String[] {CALL}, granted);
        idleMain();
        assertEquals("GSM not found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A catalogs URL turns on the web view's built-in zoom.
        client.shouldOverrideUrlLoading(w, "https://www.example.com/catalogs/1");
        assertTrue(w.getSettings().getBuiltInZoomControls());
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Offline, a normal page becomes the bundled error page, while the host URL becomes the
        // archive.
        assertTrue(client.shouldOverrideUrlLoading(w, PAGE));
        assertEquals("file:///android_asset/error_page.html", lastUrl(a));
        assertTrue(client.shouldOverrideUrlLoading(w, Const.HOST_URL));
        assertEquals(Const.ARCHIVE_URL, lastUrl(a));
        // Throws if the error page's asset is missing.
        a.getAssets().open("error_page.html").close();
    }

    @Test
    public void chromeClientUploadsFilesAlertsAllowsGeolocationEndsVideo() throws Exception {
        ActivityController<DelfiLiteMain> c = startMain(null);
        DelfiLiteMain a = c.get();
        WebView w = webView(a);
        Uri file = Uri.parse("content://files/1");
        Uri[][] picked = {null};
        chrome(a).onShowFileChooser(w, v -> picked[0] = v, null);
        // The picker's result comes back as the started intent's result, and its data Uri must
        // reach the callback as a one-element array.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked[0]);
        // The older openFileChooser path starts a system chooser.
        chrome(a).openFileChooser(v -> { }, "image/*", "");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        boolean[] allowed = {false};
        // Geolocation is granted straight away without asking the user.
        chrome(a).onGeolocationPermissionsShowPrompt(PAGE, (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        chrome(a).onShowCustomView(new View(a), () -> { });
        Object bridge = shadowOf(w).getJavascriptInterface("_VideoEnabledWebView");
        Method end = bridge.getClass().getMethod("notifyVideoEnd");
        // The bridge's class need not be public, so the method is made accessible before the call.
        end.setAccessible(true);
        end.invoke(bridge);
        // Idling runs any work the call queued on the main looper before the check.
        idleMain();
        assertEquals(GONE, shown(a, R.id.videoFullScreen));
        chrome(a).onJsAlert(w, PAGE, "Tere", new JsResult(r -> { }));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tere", shadowOf(alert).getMessage());
        // Pausing must dismiss a JavaScript alert that is still open.
        c.pause();
        assertFalse(alert.isShowing());
    }

    @Test
    public void downloadProgressReachesPageWhileResumed() {
        ActivityController<DelfiLiteMain> c = startMain(null);
        // The same intent is sent twice; putExtra replaces its progress from 40 with 90.
        Intent progress = new Intent("eu.ixmevik.offline.DOWNLOAD_PROGRESS_UPDATER_INTENT").putExtra("issue_id", 7L);
        LocalBroadcastManager.getInstance(context()).sendBroadcast(progress.putExtra("progress", 40));
        idleMain();
        // While resumed, progress reaches the page as a javascript: URL calling
        // Digi.Archive.receiveIssueDownloadStatus(7, 40).
        assertTrue(lastUrl(c.get()).endsWith("Digi.Archive.receiveIssueDownloadStatus(7, 40)"));
        c.pause();
        LocalBroadcastManager.getInstance(context()).sendBroadcast(progress.putExtra("progress", 90));
        idleMain();
        // After pause the 90 is not delivered, so the last URL still ends in the 40 update.
        assertTrue(lastUrl(c.get()).endsWith("(7, 40)"));
    }
}
