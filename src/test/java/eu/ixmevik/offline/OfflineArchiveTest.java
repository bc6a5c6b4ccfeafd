/*
 * Exercises the offline archive as the page would use it: JSInterface calls start, cancel and
 * remove issue downloads, and the test then runs the download service by hand on the intent the
 * app started. Each issue is a zip served from a local HTTP server that holds page files plus a
 * mappings.json tying site URLs to paths inside the zip. After a good download the zip is unpacked
 * into a folder named after the zip file under the external files dir, and IssueFileMapper answers
 * site URLs with those files. Progress broadcasts, wifi-only rules, automatic deletion of old
 * issues, the settings screen and MIME types are covered as well.
 */
package eu.ixmevik.offline;

import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;

import ee.fm.delfi.AppTestBase;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.webkit.DelfiWebView;
import ee.fm.delfi.webkit.JSInterface;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The offline archive, driven by the page through JSInterface. */
public class OfflineArchiveTest extends AppTestBase {
    static final String PAGE = "https://digi.test/2016-02/", JS = "https://digi.test/a.js";
    /**
     * Maps the page and script URLs to paths inside the issue zip; a zip without this file fails,
     * as the third case in failedDownloadLeavesNoHalfIssue shows.
     */
    static final String MAP = "{\"mappings\":{\"" + PAGE + "\":\"index.html\",\"" + JS
            + "\":\"js/a.js\"},\"meta\":{\"created_at\":1454284800}}";
    DelfiLiteMain main;
    JSInterface js;

    @Before
    public void startPage() {
        main = startMain(null).get();
        js = (JSInterface) shadowOf(webView(main)).getJavascriptInterface("AndroidWebAppMobileAPI");
    }

    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in name and text pairs, and closing the stream through
            // try-with-resources writes the zip's central directory, so the bytes form a complete
            // archive.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    static byte[] issueZip() throws IOException {
        return zip("mappings.json", MAP, "index.html", "<p>issue</p>", "js/a.js", "var a;");
    }

    static File dir(String name) {
        return new File(context().getExternalFilesDir(null), name);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    static ConnectivityManager cm() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static void wifi(boolean on) {
        shadowOf(cm()).setNetworkInfo(TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, TYPE_WIFI, 0, true, on));
    }

    /** The page asks for the download; returns the service intent the app started. */
    Intent start(String id, String zipUrl) {
        // Idling lets the posted work run; getNextStartedService returns null when the request is
        // refused before any service starts.
        js.downloadIssue(id, zipUrl);
        idleMain();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static IssueDownloadIntentService service(Intent intent) {
        return Robolectric.buildService(IssueDownloadIntentService.class, intent).create().get();
    }

    void download(String id, String zipUrl) {
        Intent intent = start(id, zipUrl);
        // onHandleIntent runs on the test thread, so the whole download and unpack are finished
        // when it returns.
        service(intent).onHandleIntent(intent);
        idleMain();
    }

    @Test
    public void downloadIssueFetchesUnpacksAndMapsTheZip() throws Exception {
        List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Every progress broadcast must be for issue 7; a -9 in the list would mark a
                // broadcast that had no progress extra.
                assertEquals(7L, i.getLongExtra("issue_id", 0));
                progress.add(i.getIntExtra("progress", -9));
            }
        }, new IntentFilter("eu.ixmevik.offline.DOWNLOAD_PROGRESS_UPDATER_INTENT"));
        String url = serve(200, "application/zip", issueZip()) + "2016-02.zip";
        Intent intent = start("7", url);
        // The page is told (7, -1) as soon as the download is queued, and (7, 100) once it has
        // ended.
        assertTrue(lastUrl(main).endsWith("(7, -1)"));
        service(intent).onHandleIntent(intent);
        idleMain();
        List<Integer> sorted = new ArrayList<>(progress);
        Collections.sort(sorted);
        // Comparing with a sorted copy proves progress never goes backwards, and it must start at
        // 0 and end at 100.
        assertEquals(sorted, progress);
        assertEquals(Arrays.asList(0, 100), Arrays.asList(progress.get(0), progress.get(progress.size() - 1)));
        assertTrue(lastUrl(main).endsWith("(7, 100)"));
        assertEquals("{\"7\":100}", js.getDownloadedIssues());
        File page = new File(dir("2016-02"), "index.html");
        assertEquals(page.getPath(), IssueFileMapper.getInstance(context()).getOfflineUrl(PAGE));
        assertEquals("<p>issue</p>", new String(java.nio.file.Files.readAllBytes(page.toPath()), "UTF-8"));
    }

    @Test
    public void wifiOnlyWithoutWifiAsksToTurnWifiOn() {
        prefs().edit().putBoolean("wifi_download_only", true).commit();
        wifi(false);
        // With wifi-only on and wifi off there is no service but a dialog asking to turn wifi on,
        // and its positive button opens the wifi settings screen.
        assertNull(start("7", "http://localhost:1/2016-02.zip"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lülita sisse wifi, et alustada laadimist", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("{}", js.getDownloadedIssues());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        byte[] zip = issueZip();
        // sent opens once the first 100 bytes are flushed, and rest holds back the remainder, so
        // the cancel lands in the middle of the download.
        CountDownLatch sent = new CountDownLatch(1), rest = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip, 0, 100);
            exchange.getResponseBody().flush();
            sent.countDown();
            try {
                rest.await(5, TimeUnit.SECONDS);
                exchange.getResponseBody().write(zip, 100, zip.length - 100);
            } catch (InterruptedException | IOException hungUp) {
            }
            exchange.close();
        });
        server.start();
        Intent intent = start("7", "http://localhost:" + server.getAddress().getPort() + "/2016-02.zip");
        IssueDownloadIntentService service = service(intent);
        // The download runs on its own thread so this thread can cancel it while it is blocked on
        // the stalled response.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        js.cancelDownload("7");
        idleMain();
        // Releasing the rest lets the blocked read end; the worker must then stop within 5 s,
        // leaving no folder, no cached 7.zip and no record.
        rest.countDown();
        worker.join(5000);
        idleMain();
        assertFalse(worker.isAlive());
        assertFalse(dir("2016-02").exists());
        assertFalse(new File(context().getCacheDir(), "7.zip").exists());
        assertEquals("{}", js.getDownloadedIssues());
    }

    @Test
    public void removeIssueDeletesItsFolderAndRows() throws Exception {
        download("7", serve(200, "application/zip", issueZip()) + "2016-02.zip");
        assertTrue(dir("2016-02").exists());
        js.removeIssue("7");
        assertFalse(dir("2016-02").exists());
        assertNull(IssueFileMapper.getInstance(context()).getOfflineUrl(PAGE));
        assertEquals("{}", js.getDownloadedIssues());
    }

    @Test
    public void downloadedIssuesAsJsonAndOfflineFlag() {
        assertEquals("{}", js.getDownloadedIssues());
        start("7", "http://localhost:1/2016-02.zip");
        // An issue that has been started but not yet handled is listed with -1.
        assertEquals("{\"7\":-1}", js.getDownloadedIssues());
        assertFalse(js.isOffline());
        shadowOf(cm()).setActiveNetworkInfo(null);
        assertTrue(js.isOffline());
    }

    @Test
    public void offlineReadingAnswersFromTheIssueFiles() throws Exception {
        download("7", serve(200, "application/zip", issueZip()) + "2016-02.zip");
        shadowOf(cm()).setActiveNetworkInfo(null);
        DelfiWebView view = webView(main);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Offline, a request for the mapped script is answered from the unpacked file, with the
        // script's MIME type.
        WebResourceResponse response = client.shouldInterceptRequest(view, JS);
        assertEquals("text/javascript", response.getMimeType());
        assertEquals("var a;", new String(response.getData().readAllBytes(), "UTF-8"));
        String error = "file:///android_asset/error_page.html";
        // Navigating to a mapped page keeps the web view off the error page, while an unmapped URL
        // on the same host shows the error page asset.
        client.shouldOverrideUrlLoading(view, PAGE);
        assertNotEquals(error, lastUrl(main));
        client.shouldOverrideUrlLoading(view, "https://digi.test/none.html");
        assertEquals(error, lastUrl(main));
    }

    @Test
    public void failedDownloadLeavesNoHalfIssue() throws Exception {
        // Three failures: a 404 carrying a good zip, a zip cut to 60 bytes, and a zip without
        // mappings.json. Each must leave no folder, no cached zip and no record, and the previous
        // server is stopped so each case gets a fresh one.
        byte[][] bodies = {issueZip(), Arrays.copyOf(issueZip(), 60), zip("index.html", "<p>issue</p>")};
        for (int i = 0; i < bodies.length; i++) {
            if (server != null) {
                server.stop(0);
            }
            download("7", serve(i == 0 ? 404 : 200, "application/zip", bodies[i]) + "2016-02.zip");
            assertFalse("case " + i, dir("2016-02").exists());
            assertFalse("case " + i, new File(context().getCacheDir(), "7.zip").exists());
            assertEquals("{}", js.getDownloadedIssues());
        }
    }

    @Test
    public void oldAutoDeleteRemovesTheOldestOtherIssue() throws Exception {
        String url = serve(200, "application/zip", issueZip());
        prefs().edit().putBoolean("old_auto_delete", true).commit();
        // Trace: issue 6 finishes with auto-delete on and nothing else is removed. 5 is then
        // removed by hand and 7 downloaded with auto-delete off, which leaves 6 and 7. With
        // auto-delete on again, finishing 8 removes 6, the oldest other finished issue, together
        // with its 2016-01 folder.
        Intent first = start("6", url + "2016-01.zip");
        start("5", url + "2015-12.zip"); // still waiting: no other issue is finished yet
        service(first).onHandleIntent(first);
        prefs().edit().putBoolean("old_auto_delete", false).commit();
        js.removeIssue("5");
        download("7", url + "2016-02.zip");
        assertEquals("{\"6\":100,\"7\":100}", js.getDownloadedIssues());
        prefs().edit().putBoolean("old_auto_delete", true).commit();
        download("8", url + "2016-03.zip");
        assertEquals("{\"7\":100,\"8\":100}", js.getDownloadedIssues());
        assertFalse(dir("2016-01").exists());
        assertTrue(new File(dir("2016-03"), "index.html").exists());
    }

    @Test
    public void settingsScreenStoresSwitchesAndTagsAutoDownload() {
        js.openOfflineModeSettings();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup drives the activity until it is visible, so the switches exist and can be found by
        // their tags.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("OFFLINE SEADED", settings.getTitle().toString());
        View decor = settings.getWindow().getDecorView();
        // All four switches start off, and each stored preference reads false even when true is
        // passed as the default, so every key already holds false.
        for (String key : new String[] {"auto_download", "old_auto_delete", "videos_download", "wifi_download_only"}) {
            assertFalse(key, ((Switch) decor.findViewWithTag(key)).isChecked());
            assertFalse(key, prefs().getBoolean(key, true));
        }
        SharedPreferences push = context().getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        Switch auto = decor.findViewWithTag("auto_download");
        // Turning auto_download on stores it and adds the OneSignal tag at once; after it is
        // turned off, the tag is checked for removal once the settings-changed broadcast has been
        // sent.
        auto.performClick();
        idleMain();
        assertTrue(prefs().getBoolean("auto_download", false));
        assertEquals("1", push.getString("tag.auto_download", null));
        auto.performClick();
        idleMain();
        context().sendBroadcast(new Intent("eu.ixmevik.ACTION_OfflineSettingsChanged").setPackage(context().getPackageName()));
        idleMain();
        assertFalse(push.contains("tag.auto_download"));
        ((Switch) decor.findViewWithTag("wifi_download_only")).performClick();
        idleMain();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("eu.ixmevik.ACTION_OfflineSettingsChanged", last.getAction());
        assertTrue(last.getBooleanExtra("wifi_download_only", false));
    }

    @Test
    public void offlineUrlRetriesWithoutFragmentAndPrefersTheNewestIssue() {
        IssueFileMapper mapper = IssueFileMapper.getInstance(context());
        HashMap<String, String> mappings = new HashMap<>();
        mappings.put(PAGE, "index.html");
        // Ids 5, 9 and 7 all map the same page, and the answer comes from 9, the highest id, not
        // from 7, the last one added.
        for (String id : new String[] {"5", "9", "7"}) {
            mapper.addIssue(Long.parseLong(id), "z", id, "/" + id, mappings, 0, 100);
        }
        assertEquals("/9/index.html", mapper.getOfflineUrl(PAGE));
        // A URL with a fragment still finds the page, while the script URL, absent from this
        // mapping, stays unanswered even with a fragment.
        assertEquals("/9/index.html", mapper.getOfflineUrl(PAGE + "#top"));
        assertNull(mapper.getOfflineUrl(JS + "#top"));
    }

    @Test
    public void mimeTypesOfFontsScriptsAndSvg() {
        String[] types = {"js", "text/javascript", "woff", "application/font-woff", "woff2", "application/font-woff2",
                "ttf", "application/x-font-ttf", "eot", "application/vnd.ms-fontobject", "svg", "image/svg+xml"};
        for (int i = 0; i < types.length; i += 2) {
            // Each extension in the list is paired with the MIME type getMimeType must return for
            // a path ending in it.
            assertEquals(types[i + 1], new OfflineModule(context()).getMimeType("/7/f." + types[i]));
        }
    }

    @Test
    public void canDownloadWithAndWithoutWifi() {
        // Without the wifi-only setting, downloads are allowed even with wifi off; with it, they
        // are allowed once wifi is connected.
        OfflineModule module = new OfflineModule(context());
        wifi(false);
        assertTrue(module.canDownload());
        prefs().edit().putBoolean("wifi_download_only", true).commit();
        wifi(true);
        assertTrue(module.canDownload());
    }
}
