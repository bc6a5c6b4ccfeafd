package ee.fm.delfi.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import ee.fm.delfi.AppTestBase;
import ee.fm.delfi.Const;

import java.net.InetSocketAddress;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

public class GeofenceTest extends AppTestBase {

    @Test
    public void regionsFromSiteAreFollowedWithLocationUpdates() throws Exception {
        byte[] regions = ("{\"data\":{\"geojson\":{\"features\":[{\"id\":\"r1\",\"geometry\":{\"type\":\"Point\","
                + "\"coordinates\":[24.75,59.44]},\"properties\":{\"radius\":500}}]}}}").getBytes();
        String[] auth = {null};
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            auth[0] = exchange.getRequestHeaders().getFirst("Authorization");
            exchange.sendResponseHeaders(200, regions.length);
            exchange.getResponseBody().write(regions);
            exchange.close();
        });
        server.start();
        Const.GEOFENCE_REGIONS_SOURCE_URL = "http://localhost:" + server.getAddress().getPort() + "/regions";
        Const.USE_GEOFENCE_FEATURE = true;
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startMain(null);
        ShadowLocationManager locations = shadowOf(context().getSystemService(LocationManager.class));
        for (int i = 0; i < 200 && locations.getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(25);
            idleMain();
        }
        String user = Const.ZAVE_BASIC_AUTH_USERNAME + ":" + Const.ZAVE_BASIC_AUTH_PWD;
        assertEquals("Basic " + Base64.getEncoder().encodeToString(user.getBytes()), auth[0]);
        Location inside = new Location(LocationManager.GPS_PROVIDER);
        inside.setLatitude(59.441);
        inside.setLongitude(24.75);
        locations.simulateLocation(inside);
        idleMain();
        assertTrue(ShadowLog.getLogsForTag("DelfiGeofencingManager").stream()
                .anyMatch(log -> log.msg.equals("entered region r1")));
    }
}
