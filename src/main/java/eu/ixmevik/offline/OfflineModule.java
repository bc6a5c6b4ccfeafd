package eu.ixmevik.offline;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import eu.ixmevik.offline.model.Issue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Connects a WebView to locally stored issue files and starts or cancels issue downloads.
 */
public class OfflineModule {

    private Context mContext;
    private static final String TAG = "OfflineModule";
    /**
     * Gates all debug logging in this package, including IssueFileMapper.
     */
    public static boolean DEBUG = false;

    public static final String EXTRA_ISSUE_ID = "EXTRA_ISSUE_ID";
    public static final String EXTRA_ZIP_URL = "EXTRA_ZIP_URL";
    public static final String EXTRA_ISSUE_ROW_ID = "EXTRA_ISSUE_ROW_ID";

    /*
    Constructor to save the context param
     */
    public OfflineModule(Context ctx) {
         mContext = ctx;
    }

    /*
     Must be called externally before using this module.

     */
    public static void init(Context ctx) {
        // Passing false applies defaults only once, so later user changes to preferences are kept.
        PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false);
    }
    /*
    Retrieves the local file path for an online or offline url and forwards to webview
    @param view
    @param url
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url, Long issueId) {
        if (DEBUG) {
            Log.d(TAG, "shouldOverrideUrlLoading(..., "+url);
        }
        Context c = view.getContext();
        boolean result = false;
        IssueFileMapper ifm = IssueFileMapper.getInstance(c);
        // Returns the stored filesystem path for the url, trying again without any '#' fragment;
        // null means no local copy.
        String offlineUrl = ifm.getOfflineUrl(url); // get local url for offline use
        if (offlineUrl != null) {
            // cross origin resource (e.g fonts )
            Map<String, String> headers = new HashMap<String, String>();
            // The header is added so resources loaded from file urls, such as fonts, are not
            // blocked as cross origin.
            headers.put("Access-Control-Allow-Origin", "*");
            // forward and override original url request in webview
            view.loadUrl("file:///"+offlineUrl, headers);
            result = true;
        } else {
            if (DEBUG) {
                Log.d(TAG, "Failed to retrieve offline content for "+url);
            }
        }
        return result;
    }

    /*
    Retrieves the local file path for an online or offline url and forwards to webview
    This is only used for API Level 21 and above
    @param view
    @param request
    */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request, Long issueId) {
        if (DEBUG) {
            Log.d(TAG, "shouldOverrideUrlLoading(..., "+request.getUrl());
        }
        Context c = view.getContext();
        boolean result = false;
        IssueFileMapper ifm = IssueFileMapper.getInstance(c);
        // Same lookup as the String overload, using the request's url text.
        String offlineUrl = ifm.getOfflineUrl(request.getUrl().toString()); // get local url for offline use
        if (offlineUrl != null) {
            // cross origin resource (e.g fonts )
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Access-Control-Allow-Origin", "*");
            // forward and override original url request in webview
            view.loadUrl("file:///"+offlineUrl, headers);
            result = true;
        } else {
            if (DEBUG) {
                Log.d(TAG, "Failed to retrieve offline content for "+request.getUrl());
            }
        }
        return result;
    }

    /*
    @return mime type for file given its url
     */
    public String getMimeType(String url) {
        String type = null;
        // Fonts, scripts and SVG are mapped explicitly so they get these types whatever the
        // platform table returns.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension !=null) {
            if (extension.equals("js")) {
                type = "text/javascript";
            } else if (extension.equals("woff")) {
                type = "application/font-woff";
            } else if (extension.equals("woff2")) {
                type = "application/font-woff2";
            } else if (extension.equals("ttf")) {
                type = "application/x-font-ttf";
            } else if (extension.equals("eot")) {
                type = "application/vnd.ms-fontobject";
            } else if (extension.equals("svg")) {
                type = "image/svg+xml";
            } else {
                // May be null for an unknown extension; the WebView then gets a response with no
                // MIME type.
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        return type;
    }
    /*
    Overrides the WebView's interceptRequest method (which is invoked each time the webview attempts to make a request for a url).
    @param view
    @param url which the webview is trying to load
 */
    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest (WebView view, String url, Long issueId){
        String errorMsg = "Failed to retrieve offline content for ";
        IssueFileMapper ifm = IssueFileMapper.getInstance(mContext);
        String offlineUrl = ifm.getOfflineUrl(url); // get filesystem path for offline file

        if (offlineUrl != null) {
            try {
                if (DEBUG) {
                    Log.i(TAG,"File:"+url);
                }
                if (DEBUG) {
                    Log.i(TAG,"MIME:"+getMimeType(offlineUrl));
                }

                // Opening the stream here means a missing file raises IOException and the request
                // falls back to the network.
                WebResourceResponse webResourceResponse = new WebResourceResponse(getMimeType(offlineUrl) , "UTF-8", new URL("file:///" + offlineUrl).openStream());
                //fix CORS
                Map<String, String> mutableMap = webResourceResponse.getResponseHeaders();
                if (mutableMap == null) {
                    // Response headers may be null for a newly built response, so a map is created
                    // before adding the CORS header.
                    mutableMap = new HashMap<>();
                }
                mutableMap.put("Access-Control-Allow-Origin", "*");
                webResourceResponse.setResponseHeaders(mutableMap);
                return webResourceResponse;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (DEBUG) {
            Log.d(TAG, errorMsg + url);
        }

        // Null lets the WebView load the url normally.
        return null;
    }
    /*
    @return true or false depending on whether the device has an active internet connection or not.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
     }

    /**
     *
     * @return List of downloaded issues
     */
    public ArrayList<Issue> getIssues(){
        return IssueFileMapper.getInstance(mContext).getDownloadedIssues();
    }
    public HashMap<String, Long>getIssueDownloadStatuses(){
        return IssueFileMapper.getInstance(mContext).getIssueDownloadStatuses();
    }

    /**
     *
     * @return boolean if WiFi is available
     */
    public boolean isConnectedToWifi(){
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo can return null on devices without Wi-Fi, which counts as not connected.
        return wifiInfo != null && wifiInfo.isConnected();
    }
    /**
     *
     * @return is download sequence can be started or not
     */
    public boolean canDownload(){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean downloadWithWifiOnly = prefs.getBoolean("wifi_download_only", false);
            // With wifi_download_only unset, the default false allows downloads on any network.
            return  downloadWithWifiOnly ? isConnectedToWifi() : true;
    }

    /**
     *
     * @param issueId String
     *
     * Starts an intent to download issue.
     */
    public void downloadIssue(String issueId, String zipUrl) {
        long issueRowId = addIssue(issueId, zipUrl);

        Intent msgIntent = new Intent(mContext, IssueDownloadIntentService.class);
        msgIntent.putExtra(EXTRA_ZIP_URL, zipUrl);
        // Throws NumberFormatException for a non-numeric id, before any service is started.
        msgIntent.putExtra(EXTRA_ISSUE_ID, Long.parseLong(issueId));
        msgIntent.putExtra(EXTRA_ISSUE_ROW_ID, issueRowId);
        mContext.startService(msgIntent);
    }

    /**
     * Adds the row of an issue about to be downloaded, with the folder named after its zip.
     *
     * @return the row id
     */
    public long addIssue(String issueId, String zipUrl) {
        Uri uri = Uri.parse(zipUrl);
        // Only the last path segment is used; for example .../2016-02.zip gives the name
        // 2016-02.zip.
        final File f = new File(uri + ""); //f.getName() -> 2016-02.zip

        File mediaStorageDir = new ContextWrapper(mContext).getExternalFilesDir(null);
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            throw new RuntimeException("Unable to create storage directory: " + mediaStorageDir);
        }
        // filenames minus extension e.g 2013-01.zip, 2013-02; a name without a dot stays whole
        final String issueDir = f.getName().contains(".") ? f.getName().substring(0, f.getName().indexOf('.')) : f.getName();
        File folder = new File(mediaStorageDir.getPath() + "/" + issueDir + "/");
        // Written with created_at 0 and status -1 and no mappings; the service receives the row id
        // so it can fill in the rest. Reusing an id or folder replaces the earlier row.
        return IssueFileMapper.getInstance(mContext).addIssue(Long.parseLong(issueId), zipUrl, issueDir, folder.getPath(), null, 0, -1);
    }

    /**
     *
     * @param id String
     *
     * Sends a message to local broadcast manager to cancel the issue with id param.
     */
    public void cancelDownload(String id){
        Intent cancelIntent = new Intent("eu.ixmevik.offline.DOWNLOAD_CANCEL_INTENT");
        cancelIntent.putExtra("issue_id", Long.parseLong(id));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(cancelIntent);
        // Local files and rows are removed right after the broadcast, without waiting for the
        // service to stop.
        IssueFileMapper.getInstance(mContext).removeIssue(Long.parseLong(id));
    }
}
