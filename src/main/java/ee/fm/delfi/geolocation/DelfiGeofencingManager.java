package ee.fm.delfi.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Follows the device's location; inside a region the phone carries a push tag named by the
 * region's id, value "1", which is deleted when the phone leaves the region or the region expires.
 */
public class DelfiGeofencingManager implements LocationListener {
    private static final String TAG = "DelfiGeofencingManager";

    private final Context mContext;
    private final long mMinTime;
    private final float mMinDistance;
    /**
     * The maps are keyed by the id given to addGeofence, but onLocationChanged looks them up by
     * region.id(), so the two must be equal.
     */
    private final Map<String, DelfiGeofenceRegion> mGeofences = new HashMap<>();
    /** Elapsed-realtime ms after which a region is dropped; absent for regions that never expire. */
    private final Map<String, Long> mExpirations = new HashMap<>();
    /**
     * These are the regions the phone is tagged for; the set keeps a tag from being sent again on
     * every update.
     */
    private final Set<String> mInside = new HashSet<>();

    /**
     * @param minTime     ms between location updates
     * @param minDistance metres the device moves between location updates
     */
    public DelfiGeofencingManager(Context context, long minTime, float minDistance) {
        mContext = context;
        mMinTime = minTime;
        mMinDistance = minDistance;
    }

    /** @param expirationDuration ms the region is followed for; 0 follows it until the app ends */
    public void addGeofence(String id, DelfiGeofenceRegion region, long expirationDuration) {
        // Adding an id again replaces its region; with a duration of 0 the earlier expiry stays in
        // force.
        mGeofences.put(id, region);
        if (expirationDuration > 0) {
            // Elapsed realtime is used, so changing the wall clock does not move the expiry.
            mExpirations.put(id, SystemClock.elapsedRealtime() + expirationDuration);
        }
    }

    public Map<String, DelfiGeofenceRegion> getGeofences() {
        return mGeofences;
    }

    /** Starts following the location; without the location permission nothing is followed. */
    public void enable() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "no location permission, geofences stay off");
            return;
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is used, and updates arrive on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mMinTime, mMinDistance, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {
        for (DelfiGeofenceRegion region : mGeofences.values()) {
            Long expiration = mExpirations.get(region.id());
            // An expired region counts as outside, so its tag is deleted at the next update; the
            // region itself stays in the maps.
            boolean inside = (expiration == null || SystemClock.elapsedRealtime() < expiration) && region.contains(location);
            // add and remove report whether the set changed, so a tag is sent only on entering and
            // deleted only on leaving.
            if (inside && mInside.add(region.id())) {
                Log.i(TAG, "entered region " + region.id());
                OneSignal.sendTag(region.id(), "1");
            } else if (!inside && mInside.remove(region.id())) {
                Log.i(TAG, "left region " + region.id());
                OneSignal.deleteTag(region.id());
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
