package ee.fm.delfi.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import ee.fm.delfi.AppTestBase;
import ee.fm.delfi.Const;

import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

public class GeofenceTest extends AppTestBase {

    @Test
    public void regionsFromSiteAreFollowedWithLocationUpdates() throws Exception {
        byte[] regions = ("{\"data\":{\"geojson\":{\"features\":[{\"id\":\"r1\",\"geometry\":{\"type\":\"Point\","
                + "\"coordinates\":[24.75,59.44]},\"properties\":{\"radius\":500}}]}}}").getBytes();
        Const.GEOFENCE_REGIONS_SOURCE_URL = serve(200, "application/json", regions) + "regions";
        Const.USE_GEOFENCE_FEATURE = true;
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startMain(null);
        ShadowLocationManager locations = shadowOf(context().getSystemService(LocationManager.class));
        awaitMain(() -> !locations.getLocationUpdateListeners().isEmpty());
        String user = Const.ZAVE_BASIC_AUTH_USERNAME + ":" + Const.ZAVE_BASIC_AUTH_PWD;
        assertEquals("Basic " + Base64.getEncoder().encodeToString(user.getBytes()), authorizations.get(0));
        Location inside = new Location(LocationManager.GPS_PROVIDER);
        inside.setLatitude(59.441);
        inside.setLongitude(24.75);
        locations.simulateLocation(inside);
        idleMain();
        assertTrue(ShadowLog.getLogsForTag("DelfiGeofencingManager").stream()
                .anyMatch(log -> log.msg.equals("entered region r1")));
    }
}
