/*
 * Checks geofencing end to end: the main activity fetches a GeoJSON region list from a local
 * server, a DelfiGeofencingManager registers as the location listener, and simulated GPS fixes add
 * or delete OneSignal tags kept in shared preferences. A tag value of "1" marks the phone inside a
 * region and a missing tag marks it outside. The last test builds a manager directly, with regions
 * that carry an expiry, and enables it without the network step.
 */
package ee.fm.delfi.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.onesignal.OneSignal;

import ee.fm.delfi.AppTestBase;
import ee.fm.delfi.Const;
import ee.fm.delfi.webkit.DelfiNetworkUtils;
import ee.fm.delfi.webkit.DelfiRequestProperties;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

public class GeofenceTest extends AppTestBase {
    /**
     * GeoJSON puts longitude first, so r1 sits at latitude 59.44, longitude 24.75 with a 500 m
     * radius, and r2 sits at 58.38, 26.72 with a 300 m radius.
     */
    private static final String REGIONS = "{\"data\":{\"geojson\":{\"features\":["
            + "{\"id\":\"r1\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[24.75,59.44]},\"properties\":{\"radius\":500}},"
            + "{\"id\":\"r2\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[26.72,58.38]},\"properties\":{\"radius\":300}}]}}}";
    private ShadowLocationManager locations;

    @Before
    public void allowLocation() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf(context().getSystemService(LocationManager.class));
    }

    /** Starts the app with the regions list served with the status; returns the manager it follows the location with. */
    private DelfiGeofencingManager startWithRegions(int status) throws Exception {
        Const.GEOFENCE_REGIONS_SOURCE_URL = serve(status, "application/json", REGIONS.getBytes()) + "regions";
        Const.USE_GEOFENCE_FEATURE = true;
        startMain(null);
        // Waits for either outcome: a registered location listener when the fetch succeeds, or a
        // log line under the GeofencingListener tag when it fails, which is why the method can
        // return null.
        awaitMain(() -> !locations.getLocationUpdateListeners().isEmpty()
                || !ShadowLog.getLogsForTag("GeofencingListener").isEmpty());
        return locations.getLocationUpdateListeners().isEmpty() ? null
                : (DelfiGeofencingManager) locations.getLocationUpdateListeners().get(0);
    }

    /** A fix 10 s after the last one, the manager's minimum time between updates. */
    private void moveTo(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        idleMain();
    }

    private static String tag(String key) {
        // Reads the tag straight from the OneSignal preferences file, so a deleted tag reads back
        // as null.
        SharedPreferences tags = context().getSharedPreferences(OneSignal.PREFS, 0);
        return tags.getString(OneSignal.TAG_PREFIX + key, null);
    }

    @Test
    public void regionsAreFetchedWithBasicAuthAndFollowed() throws Exception {
        DelfiGeofencingManager manager = startWithRegions(200);
        assertEquals("/regions", asked.get(0));
        // The recorded Authorization header must be Basic followed by username:password encoded in
        // Base64.
        String user = Const.ZAVE_BASIC_AUTH_USERNAME + ":" + Const.ZAVE_BASIC_AUTH_PWD;
        assertEquals("Basic " + Base64.getEncoder().encodeToString(user.getBytes()), authorizations.get(0));
        assertEquals(2, manager.getGeofences().size());
        assertTrue(manager.getGeofences().containsKey("r2"));
    }

    @Test
    public void enteringARegionTagsThePhoneAndLeavingDeletesTheTag() throws Exception {
        startWithRegions(200);
        // 0.001 degrees of latitude is about 111 m, so this fix is well inside r1's 500 m radius
        // and far from r2.
        moveTo(59.441, 24.75);
        assertEquals("1", tag("r1"));
        assertNull(tag("r2"));
        // Moving to r2's exact centre must add r2's tag and delete r1's on the same fix, so
        // leaving one region is detected while entering another.
        moveTo(58.38, 26.72);
        assertNull(tag("r1"));
        assertEquals("1", tag("r2"));
    }

    @Test
    public void anErrorOrNoAnswerAddsNoRegions() throws Exception {
        assertNull(startWithRegions(500));

        int closedPort;
        // Port 0 lets the system pick a free port, and closing the socket at once leaves nothing
        // listening there, so the request below fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<Integer> codes = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();
        DelfiNetworkUtils.requestStringData(new DelfiRequestProperties("http://localhost:" + closedPort + "/", "GET"),
                (statusCode, response) -> {
                    codes.add(statusCode);
                    onMain.add(Looper.myLooper() == Looper.getMainLooper());
                });
        awaitMain(() -> !codes.isEmpty());
        // A failed connection still reaches the callback, with a non-200 code, and the callback
        // runs on the main looper.
        assertTrue(codes.get(0) != 200);
        assertTrue(onMain.get(0));
    }

    @Test
    public void aRegionCountsWithinItsRadiusAndUntilItExpires() {
        DelfiGeofencingManager manager = new DelfiGeofencingManager(context(), 10000, 7);
        // about 94 m and 105 m north of the centres
        manager.addGeofence("near", new DelfiGeofenceRegion("near", 0, 0, 100), 0);
        // Only this region gets a lifetime (60000). After the 61 s idle below it stops matching
        // even though the fix is still within its radius, while "near", given 0, keeps matching.
        manager.addGeofence("brief", new DelfiGeofenceRegion("brief", 0, 0.01, 2000), 60000);
        manager.enable();
        moveTo(0.00085, 0);
        assertEquals("1", tag("near"));
        assertEquals("1", tag("brief"));
        // About 105 m north puts the fix just outside near's 100 m radius, so its tag is deleted,
        // while brief's 2000 m radius still covers it.
        moveTo(0.00095, 0);
        assertNull(tag("near"));
        assertEquals("1", tag("brief"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        moveTo(0.00085, 0);
        assertEquals("1", tag("near"));
        assertNull(tag("brief"));
    }
}
