package ee.fm.delfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import ee.fm.delfi.webkit.PullToRefreshWebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start in Robolectric, its host: creates the manifest's launcher activity, takes it
 * through create, start, resume and visible, and prints what the user then has. Asserts nothing;
 * the README's start command runs it, the test command does not.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // the geofence regions come from a server on this machine, with none in its list
        Const.USE_GEOFENCE_FEATURE = true;
        // Served on loopback; the start asks this url for the regions, and the empty feature list
        // gives none.
        Const.GEOFENCE_REGIONS_SOURCE_URL = serve(200, "application/json", "{\"data\":{\"geojson\":{\"features\":[]}}}".getBytes());

        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The launcher class is read from the manifest's launch intent, so this follows whatever
        // the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("started: " + launcher.getName());
        // peek leaves the intent queued; TUTORIAL is never set here, so what opens over the
        // launcher depends on that preference.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("opened over it: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        PullToRefreshWebView container = activity.findViewById(R.id.webView1);
        System.out.println("web view loaded: " + shadowOf(container.getRefreshableView()).getLastLoadedUrl());
        printViews(activity, "at start");
        // The splash length plus 1000 ms, so the fade after it has ended too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(Const.SPLASH_DISPLAY_LENGTH) + 1000));
        printViews(activity, "after " + Const.SPLASH_DISPLAY_LENGTH + " ms and the fade");

        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.webView1)).getMenu();
        activity.onCreateOptionsMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are left out of the listed titles.
            if (menu.getItem(i).isVisible()) {
                titles.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
            }
        }
        System.out.println("options menu: " + titles);
    }

    private static void printViews(Activity activity, String when) {
        System.out.println(when + ": splash " + shows(activity, R.id.splash) + ", loader " + shows(activity, R.id.loader_rl)
                + ", menu button " + shows(activity, R.id.button_menu));
    }

    private static String shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shows" : "hidden";
    }
}
