package ee.fm.delfi.geolocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GeoJSON feature of the regions list: a Point geometry ([longitude, latitude]) with the
 * region's radius in metres in its properties.
 */
public class DelfiGeoJSONItem {
    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;

    /**
     * Throws JSONException when properties, geometry, coordinates, id or radius is missing. The
     * feature's own id wins over the one in properties.
     */
    public DelfiGeoJSONItem(JSONObject feature) throws JSONException {
        JSONObject properties = feature.getJSONObject("properties");
        JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
        mId = feature.has("id") ? feature.getString("id") : properties.getString("id");
        // GeoJSON puts longitude first: [24.75, 59.43] is longitude 24.75, latitude 59.43.
        mLongitude = coordinates.getDouble(0);
        mLatitude = coordinates.getDouble(1);
        mRadius = (float) properties.getDouble("radius");
    }

    public String id() {
        return mId;
    }

    public double latitude() {
        return mLatitude;
    }

    public double longitude() {
        return mLongitude;
    }

    public float radius() {
        return mRadius;
    }
}
