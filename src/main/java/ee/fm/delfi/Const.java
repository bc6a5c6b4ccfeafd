package ee.fm.delfi;

/**
 * Addresses, credentials and feature switches of the app. The addresses are placeholders: set
 * HOST_URL, ARCHIVE_URL, URL_PARTS_TO_PASS, GEOFENCE_REGIONS_SOURCE_URL and the basic auth pair
 * for a real site (see README).
 */
public class Const {

    /** The site the main web view opens. */
    public static String HOST_URL = "https://www.example.com/";
    /** The archive of newspaper issues, opened instead of HOST_URL without a network. */
    public static String ARCHIVE_URL = "https://www.example.com/archive/";
    /** Address parts of the site: links containing one stay in the web view. */
    public static UrlParts URL_PARTS_TO_PASS = new UrlParts("example.com");
    /** GeoJSON list of the geofence regions. */
    public static String GEOFENCE_REGIONS_SOURCE_URL = "https://www.example.com/geofence/regions.json";
    /** Basic auth of the staging site; the username is also matched against the auth host. */
    public static String ZAVE_BASIC_AUTH_USERNAME = "staging";
    /**
     * This password is sent together with ZAVE_BASIC_AUTH_USERNAME and only when USE_BASIC_AUTH is
     * on.
     */
    public static String ZAVE_BASIC_AUTH_PWD = "change-me";

    /** Milliseconds the splash image shows. */
    public static String SPLASH_DISPLAY_LENGTH = "2000";
    /**
     * The colour is in #AARRGGBB form, so the leading FF makes it fully opaque.
     */
    public static String STATUS_BAR_COLOR = "#FF0D47A1";
    /** Milliseconds a saved page state stays valid. */
    public static long SAVED_PAGE_STATE_TTL = 30 * 60 * 1000L;
    /** Pushes with a URL become notifications that open the URL in a viewer. */
    public static boolean PUSH_OPEN_BROWSER = false;
    public static boolean FORCE_WEBVIEW_DEBUG = false;

    public static boolean SHOW_TUTORIAL = true;
    public static boolean USE_SPLASH = true;
    public static boolean USE_PUSHES = true;
    public static boolean USE_PULL_TO_REFRESH = true;
    public static boolean USE_FEATURE_ADFREE = true;
    public static boolean SAVED_PAGE_STATE_ENABLED = true;
    public static boolean USE_BASIC_AUTH = true;
    public static boolean USE_GEOFENCE_FEATURE = true;
    public static boolean CHANGE_STATUS_BAR = true;
    public static boolean USE_PORTRAIT = true;

    /**
     * The match is on substrings, not hosts: a part found anywhere in a URL, path and query
     * included, counts.
     */
    public static class UrlParts {
        private final String[] mParts;

        /**
         * The given array is kept without copying, so a caller that passes an array shares it.
         */
        public UrlParts(String... parts) {
            mParts = parts;
        }

        /**
         * A null url never matches, and with no parts the answer is always false.
         */
        public boolean containsPartOf(String url) {
            for (String part : mParts) {
                if (url != null && url.contains(part)) {
                    return true;
                }
            }
            return false;
        }
    }
}
