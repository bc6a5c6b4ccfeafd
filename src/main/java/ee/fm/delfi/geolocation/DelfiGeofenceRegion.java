/*
 * A circular region with an id. contains measures the distance from the centre to a location in
 * metres with Location.distanceBetween, and a point exactly on the edge counts as inside.
 */
package ee.fm.delfi.geolocation;

import android.location.Location;

/**
 * A circle on the map: centre and radius in metres.
 */
public class DelfiGeofenceRegion {
    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;

    public DelfiGeofenceRegion(String id, double latitude, double longitude, float radius) {
        mId = id;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
    }

    public String id() {
        return mId;
    }

    public boolean contains(Location location) {
        // distanceBetween writes the distance in metres into the first element.
        float[] distance = new float[1];
        Location.distanceBetween(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= mRadius;
    }
}
