package ee.fm.delfi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ee.fm.delfi.webkit.DelfiWebView;
import ee.fm.delfi.webkit.PullToRefreshWebView;

import eu.ixmevik.offline.IssueFileMapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: each test starts from Const's own values and no process-wide state
 * (the static fields of the app's classes live on between tests in Robolectric's sandbox).
 * Servers a test needs run on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Each public Const field's value as first read, kept for the whole run so every test can be
     * put back to it.
     */
    private static final Map<Field, Object> CONST_VALUES = new HashMap<>();
    protected HttpServer server;
    /** What serve's server was asked: each request's path and query, and its Authorization header. */
    protected final List<String> asked = new ArrayList<>();
    protected final List<String> authorizations = new ArrayList<>();

    @Before
    public void resetState() throws Exception {
        // Every public field must be static and non-final: get(null) on an instance field throws,
        // and set on a static final one throws.
        for (Field field : Const.class.getFields()) {
            // Only the first sight of a field records it, so later tests' writes never replace the
            // kept value.
            if (!CONST_VALUES.containsKey(field)) {
                CONST_VALUES.put(field, field.get(null));
            }
            field.set(null, CONST_VALUES.get(field));
        }
        // the regions list is asked from the site on every start: only who serves one turns this on
        Const.USE_GEOFENCE_FEATURE = false;
        // These static fields would otherwise carry values from one test into the next.
        setStatic(IssueFileMapper.class, "instance", null);
        setStatic(DelfiStorage.class, "ADF_TOKEN_VALUE", null);
        setStatic(DelfiStorage.class, "ADF_TOKEN_CHECK", null);
        // The notification url is process-wide too; null clears it so no start sees an earlier
        // test's push.
        DelfiLiteUtil.setNotificationUrl(null);
    }

    @After
    public void stopServer() {
        // Null when the test served nothing; stop(0) closes at once without waiting for open
        // exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * getDeclaredField finds private fields but only those declared by type itself, not inherited
     * ones.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Serves body with the status at every path; returns the server's address. */
    protected String serve(int status, String contentType, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            // getFirst gives null when the request has no Authorization header, and that null is
            // recorded as is.
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // A fixed Content-Length of body.length; an empty body gives 0, which HttpServer takes
            // as a chunked response with no data.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** DelfiLiteMain as the launcher starts it, with the tutorial already seen. */
    protected static ActivityController<DelfiLiteMain> startMain(Intent intent) {
        // commit, not apply, so the flag is written before the activity reads it; false means the
        // tutorial was seen and none opens over main.
        context().getSharedPreferences("ee.fm.delfi", Context.MODE_PRIVATE).edit().putBoolean("TUTORIAL", false).commit();
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        if (intent != null) {
            // The test's extras are copied onto the real launcher intent, which keeps its action
            // and category.
            launch.putExtras(intent);
        }
        // setup() runs create, start, post-create, resume and visible in that order.
        return Robolectric.buildActivity(DelfiLiteMain.class, launch).setup();
    }

    protected static DelfiWebView webView(DelfiLiteMain activity) {
        // webView1 is the pull-to-refresh wrapper; the web view itself sits inside it.
        return ((PullToRefreshWebView) activity.findViewById(R.id.webView1)).getRefreshableView();
    }

    protected static String lastUrl(DelfiLiteMain activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done says so (background work has answered), for 15 s at most. */
    protected static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // 15_000_000_000 ns is 15 s. The check runs before each sleep, so a condition already true
        // returns at once; a timeout just returns, and the caller's assertion fails.
        for (long end = System.nanoTime() + 15_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.sleep(10);
            idleMain();
        }
    }
}
