/*
 * Drives the JavaScript bridge that the web view exposes as AndroidWebAppMobileAPI, calling its
 * methods directly and checking the activities, popups, dialogs, cookies and saved state they
 * produce. It also covers the web view client's single sign-on flow: the sign-in link opens a
 * custom tab, the tab's callback URI returns to the main activity, and the activity then asks the
 * site's m2m endpoint for a cookie. Sign-out, HTTP basic auth and pull-to-refresh are checked
 * through the same activity that startMain starts.
 */
package ee.fm.delfi.webkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;

import ee.fm.delfi.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends AppTestBase {

    private static JSInterface js(DelfiLiteMain a) {
        return (JSInterface) shadowOf(webView(a)).getJavascriptInterface("AndroidWebAppMobileAPI");
    }

    private static Intent started() {
        // Bridge methods post their work to the main looper, so the looper is idled before the
        // next started activity is read; null means nothing was started.
        idleMain();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void imeiIsOneRandomIdKeptOverRestarts() {
        String id = js(startMain(null).get()).getIMEI();
        // The round trip through UUID.fromString checks that the id is a canonical UUID, and a
        // second activity start must return the same id.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, js(startMain(null).get()).getIMEI());
    }

    @Test
    public void sharePayloadUsesResolvableTargetElseChooserAndRefusesNull() {
        // Registers a handler for plain-text sends so the first target resolves to it directly; no
        // handler is registered for "twitter", so that target falls back to a chooser that wraps
        // the send intent.
        ResolveInfo fb = new ResolveInfo();
        fb.activityInfo = new android.content.pm.ActivityInfo();
        fb.activityInfo.packageName = "com.facebook.katana";
        fb.activityInfo.name = "com.facebook.Share";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), fb);
        JSInterface js = js(startMain(null).get());
        js.sharePayload("Facebook", "story");
        Intent i = started();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("com.facebook.Share", i.getComponent().getClassName());
        assertEquals("story", i.getStringExtra(Intent.EXTRA_TEXT));
        js.sharePayload("twitter", "tw");
        i = started();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals("tw", ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // A null target, the string "undefined" and a null payload are each refused with one log
        // line, which gives the count of three and no started activity.
        js.sharePayload(null, "x");
        js.sharePayload("undefined", "x");
        js.sharePayload("twitter", null);
        assertNull(started());
        assertEquals(3, ShadowLog.getLogsForTag("JavaScriptInterface").stream()
                .filter(l -> l.msg.contains("Argument is NULL!")).count());
    }

    @Test
    public void openLayerShowsUrlInPopupClosedByXAndCloseLayer() {
        JSInterface js = js(startMain(null).get());
        js.openLayer("https://www.example.com/layer");
        idleMain();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content is a frame holding the layer web view first and the close button
        // second, drawn on the stroked background drawable.
        FrameLayout holder = (FrameLayout) popup.getContentView();
        assertTrue(popup.isShowing());
        assertEquals(R.drawable.background_light_black_strocked, shadowOf(holder.getBackground()).getCreatedFromResId());
        assertEquals("https://www.example.com/layer", shadowOf((DelfiWebView) holder.getChildAt(0)).getLastLoadedUrl());
        Button x = (Button) holder.getChildAt(1);
        assertEquals("X", x.getText().toString());
        // Both the X button and closeLayer must dismiss the popup.
        x.performClick();
        idleMain();
        assertFalse(popup.isShowing());
        js.openLayer("https://www.example.com/2");
        idleMain();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        js.closeLayer();
        idleMain();
        assertFalse(popup.isShowing());
        // A file URL and a foreign host must not open a layer, so the latest popup stays the one
        // already dismissed.
        for (String url : new String[] {"file:///sdcard/a.html", "https://other.org/"}) {
            js.openLayer(url);
            idleMain();
            assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        }
    }

    @Test
    public void expiredOrMalformedAdFreeTokenChangesNothing() {
        DelfiLiteMain a = startMain(null).get();
        // Three bad tokens: an expired one, one with a non-numeric part after the dot and one with
        // no dot. Each must be ignored: no navigation, no extra headers on the next host load, no
        // reload and no ad-free flag.
        for (String token : new String[] {"a.1000", "a.b", "ab"}) {
            webView(a).loadUrl("https://www.example.com/next");
            js(a).activateAdFree(token);
            idleMain();
            assertEquals("https://www.example.com/next", lastUrl(a));
            webView(a).loadUrl(Const.HOST_URL);
            assertNull(shadowOf(webView(a)).getLastAdditionalHttpHeaders());
        }
        assertEquals(0, shadowOf(webView(a)).getReloadInvocations());
        assertFalse(DelfiStorage.isAdFree(a));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void changedUrlGoesIntoNextSavedPageStateLessOffsetInPixels() {
        ActivityController<DelfiLiteMain> c = startMain(null);
        webView(c.get()).scrollTo(0, 500);
        // At xhdpi one dp is two pixels, so the 40 offset becomes 80 px and the saved offset is
        // the 500 px scroll less 80, which is 420.
        js(c.get()).changedURL("https://www.example.com/news/1", 40f);
        c.saveInstanceState(new Bundle());
        DelfiWebView.PageState state = DelfiStorage.loadPageState(context());
        assertEquals("https://www.example.com/news/1", state.pageURL());
        assertEquals(500 - 80, state.yOffset());
    }

    @Test
    public void enablePullToRefreshSwitchesMode() {
        DelfiLiteMain a = startMain(null).get();
        PullToRefreshWebView ptr = (PullToRefreshWebView) a.findViewById(R.id.webView1);
        js(a).enablePullToRefresh(false);
        idleMain();
        assertEquals(Mode.DISABLED, ptr.getMode());
        js(a).enablePullToRefresh(true);
        idleMain();
        assertEquals(Mode.PULL_FROM_START, ptr.getMode());
    }

    @Test
    public void openExternalStartsViewIntent() {
        // An external type opens the URL outside the app through a VIEW intent.
        js(startMain(null).get()).open("{\"type\":\"external\",\"url\":\"https://other.org/a\"}");
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://other.org/a", i.getDataString());
    }

    @Test
    public void progressDialogShowsMessageAndHides() {
        JSInterface js = js(startMain(null).get());
        js.showProgressDialog("Loading");
        idleMain();
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Loading", shadowOf(d).getMessage().toString());
        js.hideProgressDialog();
        idleMain();
        assertFalse(d.isShowing());
    }

    @Test
    public void moveCookieCopiesNamedCookie() {
        CookieManager cm = CookieManager.getInstance();
        // Only the cookie named exactly sid moves; sid_hint shares the prefix and other shares the
        // host, but neither may follow.
        cm.setCookie("https://a.example.com/", "other=1");
        cm.setCookie("https://a.example.com/", "sid_hint=1");
        cm.setCookie("https://a.example.com/", "sid=abc");
        js(startMain(null).get()).moveCookie("sid", "https://a.example.com/", "https://b.example.org/");
        assertEquals("sid=abc", cm.getCookie("https://b.example.org/"));
    }

    private String serveM2m(String body) throws Exception {
        // Puts localhost into the URL parts the app checks, so that the test server's sign-in and
        // sign-out links are acted on.
        Const.URL_PARTS_TO_PASS = new Const.UrlParts("localhost");
        return serve(200, "application/json", body.getBytes());
    }

    private static Intent callback(String path) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("ee.fm.delfi://dcdb-sso-app/" + path));
        // Each callback URI must resolve to the main activity through its intent filter, which a
        // browser returning to the app relies on.
        assertEquals(DelfiLiteMain.class.getName(), context().getPackageManager().resolveActivity(i, 0).activityInfo.name);
        return i;
    }

    /** Clicks the sign-in link, delivers the callback and waits for the page reload or a toast. */
    private DelfiLiteMain signIn(String site) throws Exception {
        ActivityController<DelfiLiteMain> c = startMain(null);
        DelfiWebView wv = webView(c.get());
        // A true return means the web view does not load the sign-in page itself; a custom tab is
        // started for idp.php with the login callback in its r parameter.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, site + "idp.php?s=1"));
        Intent tab = started();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals("/idp.php", tab.getData().getPath());
        assertEquals("ee.fm.delfi://dcdb-sso-app/login", tab.getData().getQueryParameter("r"));
        int toasts = ShadowToast.shownToastCount();
        setStatic(LoginHelper.class, "sLoginHost", null); // as when the process was killed meanwhile
        c.newIntent(callback("login?sso_nonce=N1"));
        // The callback's server request runs off the main thread, so the test waits for whichever
        // outcome ends it: a reload on success or a new toast on failure.
        awaitMain(() -> shadowOf(wv).getReloadInvocations() > 0 || ShadowToast.shownToastCount() > toasts);
        return c.get();
    }

    @Test
    public void signInCallbackSetsCookieFromM2mAnswerAndReloads() throws Exception {
        String site = serveM2m("{\"name\":\"sso\",\"value\":\"a b\"}");
        DelfiLiteMain a = signIn(site);
        // The nonce from the callback is sent to m2m.php, and the cookie built from the JSON name
        // and value is form-encoded, so the space becomes a plus.
        assertEquals(Arrays.asList("/m2m.php?nonce=N1&a=nonce"), asked);
        assertEquals("sso=a+b", CookieManager.getInstance().getCookie(site));
        assertEquals(1, shadowOf(webView(a)).getReloadInvocations());
    }

    @Test
    public void signInWithEmptyOrFailedAnswerShowsError() throws Exception {
        String site = serveM2m("");
        // The first round gets an empty body, and the server is then stopped so the second round
        // fails to connect. Each round must add one error toast and no reload, and only the first
        // round reaches the server.
        for (int i = 0; i < 2; i++) {
            DelfiLiteMain a = signIn(site);
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
            assertEquals(0, shadowOf(webView(a)).getReloadInvocations());
            server.stop(0);
        }
        assertEquals(1, asked.size());
    }

    @Test
    public void signOutLinkOpensLogoutInBrowserAndCallbackClearsCookies() throws Exception {
        String site = serveM2m("");
        ActivityController<DelfiLiteMain> c = startMain(null);
        DelfiWebView wv = webView(c.get());
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, site + "json.php?a=logout");
        Uri out = started().getData();
        // The logout link is sent to the browser as index.php with a=logout and the logout
        // callback in r.
        assertEquals(site + "index.php", out.buildUpon().clearQuery().build().toString());
        assertEquals("logout", out.getQueryParameter("a"));
        assertEquals("ee.fm.delfi://dcdb-sso-app/logout", out.getQueryParameter("r"));
        CookieManager.getInstance().setCookie(site, "sso=1");
        c.newIntent(callback("logout"));
        // The logout callback clears every cookie, not just the site's, and reloads the page once.
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(1, shadowOf(wv).getReloadInvocations());
    }

    @Test
    public void basicAuthAnsweredOnlyForStagingHost() {
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + ":" + password);
            }
        };
        DelfiWebView wv = webView(startMain(null).get());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Only the staging host gets the stored credentials; the handler for the other host is
        // never answered.
        client.onReceivedHttpAuthRequest(wv, handler, "staging.example.com", "r");
        client.onReceivedHttpAuthRequest(wv, handler, "www.example.com", "r");
        assertEquals(Arrays.asList(Const.ZAVE_BASIC_AUTH_USERNAME + ":" + Const.ZAVE_BASIC_AUTH_PWD), answers);
    }
}
