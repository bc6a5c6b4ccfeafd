/*
 * Hosts the app's web content in one activity, with a pull-to-refresh WebView at its centre, and
 * wires lifecycle events, push intents, the options menu, file uploads, phone calls and geofencing
 * around it. onCreate does window setup, the optional tutorial and splash, then initWebViewState,
 * which configures the container and WebView and picks the first page in this order: a pushed URL,
 * saved instance state, a saved page state, the archive URL when offline, then the host URL. Push
 * data from the launching intent or from onNewIntent goes through handlePushedUrl, which cancels
 * the matching notification and passes on only http/https links. The loader overlay is shown by
 * startSpinner and hidden by stopSpinner, with doTimerTask hiding it after ten seconds. onStart
 * and onStop track foreground and background changes, so a return that
 * DelfiLiteUtil.isTimeToAutoRefresh approves scrolls to the top and may reload.
 */
package ee.fm.delfi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import ee.fm.delfi.geolocation.DelfiGeoJSONItem;
import ee.fm.delfi.geolocation.DelfiGeofenceRegion;
import ee.fm.delfi.geolocation.DelfiGeofencingManager;
import ee.fm.delfi.webkit.DelfiNetworkUtils;
import ee.fm.delfi.webkit.DelfiRequestProperties;
import ee.fm.delfi.webkit.DelfiWebChromeClient;
import ee.fm.delfi.webkit.DelfiWebView;
import ee.fm.delfi.webkit.DelfiWebViewClient;
import ee.fm.delfi.webkit.JSInterface;
import ee.fm.delfi.webkit.PullToRefreshWebView;

import eu.ixmevik.offline.OfflineModule;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelfiLiteMain extends Activity implements PullToRefreshBase.OnRefreshListener<DelfiWebView> {

    private static final String TAG = "DelfiLiteMain";

    /**
     * Pending file-chooser callback on Lollipop and later; set by fileChooserL and cleared once
     * onActivityResult has delivered a result.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Request code for the CALL_PHONE permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_CALL_PHONE = 2;
    /**
     * Pending single-Uri upload callback for the pre-Lollipop chooser path; cleared after
     * onActivityResult delivers to it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Request code shared by both file-chooser paths, so onActivityResult tells them apart only by
     * API level.
     */
    public final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Captured in onCreateOptionsMenu; updateOptionsMenu needs it to re-inflate the menu.
     */
    protected MenuInflater mMenuInflater;
    /**
     * Created during construction on the main thread, so the timer task can post stopSpinner back
     * to the UI thread from the Timer's own background thread.
     */
    private final Handler mSpinnerTimeoutHandler = new Handler();
    private DelfiWebView mWebView;
    private PullToRefreshWebView mPullRefreshWebView;
    /**
     * In-memory copy of the stored push flag; the menu toggle flips this value rather than
     * re-reading storage.
     */
    private boolean mIsPushEnabled;
    /**
     * Assigned in initLoadingAnimation, so startSpinner and stopSpinner only work after
     * initWebViewState has run.
     */
    private RelativeLayout loader_rl = null;
    /**
     * One timer for the activity's whole life; onDestroy cancels it, and a cancelled Timer rejects
     * any later schedule call.
     */
    private Timer mSpinnerTimeoutTimer = new Timer();
    /**
     * The currently scheduled spinner timeout, or null when none is pending.
     */
    private TimerTask mTimerTask;
    /**
     * Null until onCreateOptionsMenu runs; the switcher methods dereference it, so they must not
     * run earlier.
     */
    private Menu mMenu;
    /**
     * Dialog registered through setAlertDialog; onPause cancels it.
     */
    private AlertDialog mAlertDialog;
    /**
     * Kept so onKeyDown can let the chrome client consume Back before page history is used.
     */
    private DelfiWebChromeClient delfiWebChromeClient;
    /**
     * Splash handler and runnable are kept so onStop can remove a fade that has not run yet.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    private DelfiGeofencingManager mGeofencingManager;

    /**
     * LoginHelper gets the intent first; if it handles it as a login callback, nothing else here
     * runs.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent(...)");

        LoginHelper loginHelper = new LoginHelper(this, mWebView);

        if (!loginHelper.handleCallbackIntent(intent)) {
            // Replacing the stored intent lets onResume read this intent's extras instead of the
            // launching one's.
            setIntent(intent);

            // Runs before the checks below and may remove the "com.parse.Data" extra from the
            // intent.
            String pushedUrl = handlePushedUrl(intent);

            if (intent != null && intent.getExtras() != null) {

                Log.d(TAG, "here1");
                Log.d(TAG, "hash="+intent.getExtras().getString("push_hash"));
                Log.d(TAG, "key="+intent.getExtras().getString("com.parse.Data"));

                // Because handlePushedUrl removes the data extra when it held a URL, that key is
                // still present here only when no URL was found; a top-level "push_hash" extra
                // also triggers the reload.
                if (intent.getExtras().getString("push_hash") != null || intent.getExtras().getString("com.parse.Data") != null) {
                    Log.d(TAG, "here2");
                    // With a null pushedUrl, initWebViewState falls back to saved page state, then
                    // to the archive or host URL.
                    initWebViewState(null, pushedUrl);
                }
            }
        }

    }

    private String handlePushedUrl(Intent intent) {
        try {
            if (intent != null && intent.getExtras() != null) {
                String data = intent.getExtras().getString("com.parse.Data");
                if (data != null) {
                    JSONObject json = new JSONObject(data);

                    String url = DelfiLiteUtil.safeGetString(json, "url");
                    if (url != null) {
                        String pushHash = DelfiLiteUtil.safeGetString(json, "push_hash");
                        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The notification is found by its tag (the hash) plus an id derived from
                        // the same hash, so both have to match what was used when it was posted.
                        notifManager.cancel(pushHash, DelfiLiteUtil.generateNotificationId(pushHash));
                        // Removing the extra makes the URL one-shot, so a second call on the same
                        // intent returns null.
                        intent.removeExtra("com.parse.Data");
                        // Recorded for onStart, which skips the reload while a notification URL is
                        // pending.
                        DelfiLiteUtil.setNotificationUrl(isWebUrl(url) ? url : null);
                        return isWebUrl(url) ? url : null;
                    }
                }
            }

        }catch(JSONException e) { }
        return null;
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private void initGeofencing() {
        // Constructed before the request is sent, because the listener adds regions to this
        // instance.
        mGeofencingManager = new DelfiGeofencingManager(this, 10000, 7);
        // Read-only GET with caching off and basic authentication; the response body goes to
        // mGeofencingRequestListener.
        DelfiRequestProperties requestProperties = new DelfiRequestProperties(Const.GEOFENCE_REGIONS_SOURCE_URL, "GET");

        requestProperties.setDoInput(true);
        requestProperties.setDoOutput(false);
        requestProperties.setUseCaches(false);
        requestProperties.setBasicAuthentication(Const.ZAVE_BASIC_AUTH_USERNAME, Const.ZAVE_BASIC_AUTH_PWD);

        DelfiNetworkUtils.requestStringData(requestProperties, mGeofencingRequestListener);
    }

    /**
     * Expects {"data":{"geojson":{"features":[…]}}}; if any level is missing, nothing is added.
     * Each feature becomes a region keyed by its id.
     */
    private DelfiNetworkUtils.DelfiRequestListener mGeofencingRequestListener = new DelfiNetworkUtils.DelfiRequestListener() {
        @Override
        public void onRequestCompleted(int statusCode, String response) {
            // On any status other than 200 the body is logged as an error and no geofences change.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.e("GeofencingListener", response);
                return;
            }

            try {
                JSONObject rootJsonObject = new JSONObject(response);
                if (rootJsonObject.has("data")) {
                    JSONObject dataJsonObject = rootJsonObject.getJSONObject("data");
                    if (dataJsonObject.has("geojson")) {
                        JSONObject geoJsonObject = dataJsonObject.getJSONObject("geojson");
                        if (geoJsonObject.has("features")) {
                            JSONArray regionsArray = geoJsonObject.getJSONArray("features");
                            for (int i = 0; i < regionsArray.length(); i++) {
                                DelfiGeoJSONItem item = new DelfiGeoJSONItem(regionsArray.getJSONObject(i));
                                mGeofencingManager.addGeofence(item.id(), new DelfiGeofenceRegion(item.id(), item.latitude(), item.longitude(), item.radius()), 0);
                            }
                            // enable() runs only when the manager holds at least one geofence; a
                            // JSONException from any feature ends the loop before this check is
                            // reached.
                            if (mGeofencingManager.getGeofences().size()>0) {
                                mGeofencingManager.enable();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The tutorial activity is started on top while this activity keeps creating underneath;
        // the preference defaults to true, so it shows until "TUTORIAL" is stored as false.
        if (Const.SHOW_TUTORIAL) {
            SharedPreferences settings = getSharedPreferences("ee.fm.delfi", Context.MODE_PRIVATE);
            boolean tutorialEnabled = settings.getBoolean("TUTORIAL", true);
            if(tutorialEnabled && Const.SHOW_TUTORIAL) {
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivity(intent);
            }
        }

        super.onCreate(savedInstanceState);

        // Initialised before any web view set-up; the DEBUG flag also turns on the progress
        // logging in mMessageReceiver.
        OfflineModule.DEBUG = true;
        OfflineModule.init(this);

        // Content debugging is settable only from KitKat; initWebViewState can turn it on again
        // when FORCE_WEBVIEW_DEBUG is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DelfiLiteUtil.isDebuggable(this)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }else {
                WebView.setWebContentsDebuggingEnabled(false);
            }
        }


        // Window features have to be requested before setContentView, so this call must stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Const.USE_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Const.CHANGE_STATUS_BAR) {
            initStatusBar();
        }

        // The layout must be in place before initSplash, showMenuKey and initWebViewState look up
        // their views.
        setContentView(R.layout.main);

        if (Const.USE_SPLASH) {
            initSplash();
        }
        // Called for its side effect: it shows the on-screen menu button when the menu-key flag
        // cannot be set.
        Log.d("NATIVE MENU KEY", showMenuKey() ? "HAS" : "NO WAY");

        if ( Const.USE_PUSHES ) {
            if ( DelfiStorage.isPushEnabled(DelfiLiteMain.this) ) {
                initParsePush();
            }
        }

        // A push URL in the launching intent takes priority over any saved state.
        initWebViewState(savedInstanceState, handlePushedUrl(getIntent()));

        if (Const.USE_GEOFENCE_FEATURE) {
            initGeofencing();
        }

    }

    private void initStatusBar() {
        // The status bar colour applies only on Lollipop and later, and only once bar backgrounds
        // are drawn and the translucent flag is cleared; Color.parseColor throws on a malformed
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(Const.STATUS_BAR_COLOR));
        }
    }

    /**
     * The drawable is looked up by the name "splash". It is faded out after SPLASH_DISPLAY_LENGTH
     * milliseconds, a string that must parse as an int.
     */
    private void initSplash() {
        final ImageView splash = (ImageView) findViewById(R.id.splash);
        Log.d("SPLASH", "SPLASH RES ID: " + DelfiLiteUtil.getResId(DelfiLiteMain.this, "splash", "drawable") + " DRAWABLE: " + DelfiLiteUtil.getDrawableRes(DelfiLiteMain.this, "splash"));
        splash.setImageResource(DelfiLiteUtil.getResId(DelfiLiteMain.this, "splash", "drawable"));
        splash.setVisibility(View.VISIBLE);

        mHandler = new Handler();

        mRunnable = new Runnable() {
            @Override
            public void run() {
                DelfiLiteUtil.fadeOutAndHideImage(splash);
            }
        };

        mHandler.postDelayed(mRunnable, Integer.parseInt(Const.SPLASH_DISPLAY_LENGTH));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Relays offline download progress to the page. For example, issue 42 at 50 runs
     * receiveIssueDownloadStatus(42, 50); the && chain makes the call do nothing when the page
     * does not define that function.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long issue_id = intent.getExtras().getLong("issue_id");
            int progress = intent.getExtras().getInt("progress");
            if (OfflineModule.DEBUG) Log.d(TAG, "progresshere " + issue_id + " " + progress);
            mWebView.loadUrl("javascript:window.Digi&&Digi.Archive&&Digi.Archive.receiveIssueDownloadStatus&&Digi.Archive.receiveIssueDownloadStatus(" + issue_id + ", " + progress + ")");
        }
    };

    @Override
    public void onResume() {

        // Registered here and unregistered in onPause, so progress reaches the page only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("eu.ixmevik.offline.DOWNLOAD_PROGRESS_UPDATER_INTENT"));
        super.onResume();
        Log.d(TAG, "onResume()");
        // Clearing the notification URL means the next onStart treats a plain return as eligible
        // for reload.
        DelfiLiteUtil.setNotificationUrl(null);
        // A web URL in this intent extra reloads the view with it; the extra is then removed so
        // later resumes do not load it again.
        if (getIntent() != null && getIntent().getExtras() != null && isWebUrl(getIntent().getExtras().getString("onesignal_url"))) {
             initWebViewState(null, getIntent().getExtras().getString("onesignal_url"));
             getIntent().removeExtra("onesignal_url");
        }
        // WebView.onResume and onPause are public only above GINGERBREAD_MR1, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            mWebView.onResume();
        }

    }

    @Override
    public void onPause() {
        // Guarded because onPause can run before mWebView is assigned; onResume does not check.
        if (mWebView != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                mWebView.onPause();
            }
        }
        // Any dialog registered through setAlertDialog is cancelled on every pause.
        if (mAlertDialog != null) {
            mAlertDialog.cancel();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onPause();

    }

    /**
     * Appends "EmbeddedBrowser" to the user agent with no separator; initRefreshableWebView later
     * inserts the space and adds the app segment after it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void applyWebViewSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(webSettings.getUserAgentString()
                .concat("EmbeddedBrowser"));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setAllowFileAccess(true);

        webSettings.setDomStorageEnabled(true);

        // The explicit database path is needed only before KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setDatabasePath(getApplicationContext().getDir("webdatabase", MODE_PRIVATE).getPath());
        }

        webSettings.setDatabaseEnabled(true);

        webSettings.setGeolocationEnabled(true);

        // Plugin state is set only below JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        // Called by reflection so the code still runs where the method is missing; any failure
        // leaves the default setting. With false, scripts in file: pages cannot reach other
        // origins.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            Class<? extends WebSettings> webSettingsClass = webView.getSettings().getClass();
            try {
                Method method = webSettingsClass.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(webSettings, false);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Order matters: the view client and settings come first, then the chrome client, which gets
     * the full-screen container and the pull parent, and the user-agent suffix is added last.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private DelfiWebView initRefreshableWebView(PullToRefreshWebView pullToRefreshWebView) {
        DelfiWebView webView = pullToRefreshWebView.getRefreshableView();

        webView.setWebViewClient(new DelfiWebViewClient(this));

        applyWebViewSettings(webView);

        delfiWebChromeClient = new DelfiWebChromeClient(this, webView, (RelativeLayout) findViewById(R.id.videoFullScreen));
        delfiWebChromeClient.setPullToRefreshParent(pullToRefreshWebView);
        webView.setWebChromeClient(delfiWebChromeClient);

        webView.requestFocus(View.FOCUS_DOWN);

        // Down and up touches give the view focus if it lacks it; returning false lets the event
        // carry on to normal WebView handling.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // For a base agent "X", applyWebViewSettings produced "XEmbeddedBrowser"; this turns it
        // into "X EmbeddedBrowser/" plus the app segment, version name, a space and the app label.
        StringBuilder uaString = new StringBuilder();
        uaString.append(webView.getSettings().getUserAgentString());
        try {
            int index = uaString.indexOf("EmbeddedBrowser");
            if (index != -1) {
                uaString.insert(index, " ");
            }
            uaString.append("/Delfi/"
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                    + " " + getApplicationContext().getString(getApplicationContext().getApplicationInfo().labelRes));
            webView.getSettings().setUserAgentString(uaString.toString());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Error getting app ver.", "" + e.getMessage());
        }
        // Page scripts reach the bridge as AndroidWebAppMobileAPI; mPullRefreshWebView is already
        // set because initWebViewState assigns it before calling this method.
        webView.addJavascriptInterface(new JSInterface(webView, mPullRefreshWebView), "AndroidWebAppMobileAPI");
        return webView;
    }

    private PullToRefreshWebView initRefreshableContainer() {
        // Sets which child id the container treats as its refreshable WebView, then fetches the
        // container from the inflated layout.
        PullToRefreshWebView.setRefreshableViewID(R.id.webview);
        PullToRefreshWebView pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.webView1);
        // With pull-to-refresh off, the mode is disabled and no listener is attached; otherwise
        // every label is blanked so only the indicator shows.
        if (!Const.USE_PULL_TO_REFRESH) {
            pullToRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
        } else {

            pullToRefreshWebView.setOnRefreshListener(this);

            pullToRefreshWebView.setRefreshingLabel("");
            pullToRefreshWebView.setReleaseLabel("");
            pullToRefreshWebView.setRefreshingLabel("");
            pullToRefreshWebView.setPullLabel("");
        }

        return pullToRefreshWebView;
    }

    private void initParsePush() {
    }

    private boolean showMenuKey() {
        boolean retValue;
        try {
            // FLAG_NEEDS_MENU_KEY is read by reflection; where the field is missing, the exception
            // makes the result false.
            getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(getWindow()));
            retValue = true;
        } catch (Exception e) {
            retValue = false;
        }

        if (!retValue) {
            // Without the hardware menu flag, the layout's own menu button is shown instead.
            findViewById(R.id.button_menu).setVisibility(View.VISIBLE);
        }

        return retValue;
    }

    /**
     * Restarts the loader animation on every call, since initWebViewState can run again for pushed
     * URLs.
     */
    private void initLoadingAnimation() {
        ImageView loader = (ImageView) findViewById(R.id.loader);
        loader_rl = (RelativeLayout) findViewById(R.id.loader_rl);

        Animation logoMoveAnimation = AnimationUtils.loadAnimation(DelfiLiteMain.this, R.anim.loader);
        loader.startAnimation(logoMoveAnimation);
    }

    /**
     * Can run many times; each run reconfigures the same inflated views and attaches fresh clients
     * and the JS bridge.
     */
    private void initWebViewState(Bundle savedInstanceState, String pushedUrl) {

        initLoadingAnimation();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Const.FORCE_WEBVIEW_DEBUG || DelfiLiteUtil.isDebuggable(this)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        mPullRefreshWebView = initRefreshableContainer();

        mWebView = initRefreshableWebView(mPullRefreshWebView);

        // Cookie and mixed-content settings are applied before any URL loads.
        allow3dPartyCookies();

        allowMixedContent();

        if (pushedUrl != null) {
            mWebView.loadUrl(pushedUrl);
        }
        else if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
        else {
            if (Const.SAVED_PAGE_STATE_ENABLED) {
                DelfiWebView.PageState savedPageState = DelfiStorage.loadPageState(this);
                // A valid stored page state is restored and the method returns, skipping the
                // network check.
                if (savedPageState.isValid()) {
                    mWebView.restorePageState(savedPageState);
                    return;
                }
            }

            // Without a network connection, fall back to the archive URL
            OfflineModule offlineModule = new OfflineModule(this);
            boolean isAvailable = offlineModule.isNetworkAvailable();
            if (!isAvailable && Const.ARCHIVE_URL != null && Const.ARCHIVE_URL.length() > 5) {
                mWebView.loadUrl(Const.ARCHIVE_URL);
            }
            else {
                mWebView.loadUrl(Const.HOST_URL);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes first to the chrome client, then to WebView history; only when neither
            // consumes it does the default handling run.
            if(delfiWebChromeClient.onBackPressed()) {
                return true;
            }

            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces any pending timeout. The task first fires after 10,000 ms and repeats every 1,000
     * ms, but the first run posts stopSpinner, which cancels it. So a spinner started at t=0 is
     * hidden at t=10 s if nothing stops it earlier.
     */
    public void doTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = new TimerTask() {

            public void run() {
                mSpinnerTimeoutHandler.post(new Runnable() {
                    public void run() {
                        stopSpinner();
                    }
                });
            }
        };
        mSpinnerTimeoutTimer.schedule(mTimerTask, 10*1000, 1 * 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored for the switcher methods; onPrepareOptionsMenu rebuilds it before
        // each display.
        mMenu = menu;
        mMenuInflater = getMenuInflater();
        updateOptionsMenu();
        return true;
    }

    private void setRefreshOption() {
        MenuItem refreshOption = mMenu.findItem(R.id.menu_Refresh);
        String title = getString(R.string.menu_refresh);
        refreshOption.setTitle(title);
        refreshOption.setTitleCondensed(title);
    }

    /**
     * Menu clicks pass the flipped value with shouldUpdateStore true; updateOptionsMenu passes the
     * stored value with false, so only clicks write to storage.
     */
    private void setPushSwitcher(boolean isEnabled, boolean shouldUpdateStore) {
        mIsPushEnabled = isEnabled;
        MenuItem pushSwitcher = mMenu.findItem(R.id.menu_SwitchPush);
        String title = getString(isEnabled ? R.string.menu_stoppush : R.string.menu_allowpush);
        pushSwitcher.setTitle(title);
        pushSwitcher.setTitleCondensed(title);
        if (shouldUpdateStore) {
            DelfiStorage.setPushEnabled(DelfiLiteMain.this, isEnabled);
        }
    }

    private void setNotificationSoundSwitcher(boolean isEnabled, boolean shouldUpdateStore) {
        MenuItem notificationSoundSwitcher = mMenu.findItem(R.id.menu_SwitchNotificationSound);
        // The title and icon reflect the state the item would switch to.
        notificationSoundSwitcher.setActionView(android.R.layout.simple_gallery_item);
        String title = getString(isEnabled ? R.string.menu_notification_sound_disable : R.string.menu_notification_sound_enable);
        notificationSoundSwitcher.setTitle(title);
        notificationSoundSwitcher.setTitleCondensed(title);
        notificationSoundSwitcher.setIcon(isEnabled?android.R.drawable.ic_lock_silent_mode_off:android.R.drawable.ic_lock_silent_mode);
        if (shouldUpdateStore) {
            DelfiStorage.setNotificationSoundEnabled(DelfiLiteMain.this, isEnabled);
        }
    }

    private void setNotificationVibroSwitcher(boolean isEnabled, boolean shouldUpdateStore) {
        MenuItem notificationVibroSwitcher = mMenu.findItem(R.id.menu_SwitchNotificationVibro);
        String title = getString(isEnabled ? R.string.menu_notification_vibro_disable : R.string.menu_notification_vibro_enable);
        notificationVibroSwitcher.setTitle(title);
        notificationVibroSwitcher.setTitleCondensed(title);
        notificationVibroSwitcher.setIcon(isEnabled?android.R.drawable.radiobutton_on_background:android.R.drawable.radiobutton_off_background);
        if (shouldUpdateStore) {
            // The 300 ms vibration happens only when the user enables vibration from the menu, not
            // when the menu is rebuilt.
            if (isEnabled) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
            }
            DelfiStorage.setNotificationVibroEnabled(DelfiLiteMain.this, isEnabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_Refresh) {
            mWebView.reload();
        } else if (itemId == R.id.menu_SwitchPush) {
            // Flips the in-memory flag, which updateOptionsMenu synced from storage when the menu
            // was prepared.
            setPushSwitcher(!mIsPushEnabled, true);
        } else if (itemId == R.id.menu_SwitchNotificationSound) {
            // Sound and vibration read storage directly, because no field holds their state.
            setNotificationSoundSwitcher(!DelfiStorage.isNotificationSoundEnabled(DelfiLiteMain.this), true);
        } else if (itemId == R.id.menu_SwitchNotificationVibro) {
            setNotificationVibroSwitcher(!DelfiStorage.isNotificationVibroEnabled(DelfiLiteMain.this), true);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateOptionsMenu();
        return true;
    }

    private void updateOptionsMenu() {
        if (null != mMenu) {
            // Clearing before inflating keeps items from being duplicated, since this runs on
            // every prepare. The push item is still set up when USE_PUSHES hides it.
            mMenu.clear();
            mMenuInflater.inflate(R.menu.menu, mMenu);

            setRefreshOption();
            setPushSwitcher(DelfiStorage.isPushEnabled(DelfiLiteMain.this), false);
            mMenu.findItem(R.id.menu_SwitchPush).setVisible(Const.USE_PUSHES);
            setNotificationSoundSwitcher(DelfiStorage.isNotificationSoundEnabled(DelfiLiteMain.this), false);
            setNotificationVibroSwitcher(DelfiStorage.isNotificationVibroEnabled(DelfiLiteMain.this), false);
        }
    }

    public void setUploadMessage(ValueCallback<Uri> uploadMsg) {
        this.mUploadMessage = uploadMsg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Lollipop and later answer mFilePathCallback with a Uri array; older versions answer
        // mUploadMessage with one Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == FILECHOOSER_RESULTCODE && null != this.mFilePathCallback) {
                Uri[] results = null;

                // A cancelled chooser or empty data still delivers null, which ends the pending
                // request; the callback is then dropped so it is used only once.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }

                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
            else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
        else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == this.mUploadMessage) {
                    return;
                }
                // A missing intent or a non-OK result delivers null.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer's thread, so no spinner timeout fires after destruction.
        mSpinnerTimeoutTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved WebView state is restored by initWebViewState when no pushed URL is present.
        mWebView.saveState(outState);
    }

    public void startSpinner() {
        loader_rl.setVisibility(View.VISIBLE);
    }

    /**
     * Also cancels any pending timeout, so a normal page load ends the timer loop.
     */
    public void stopSpinner() {
        loader_rl.setVisibility(View.GONE);
        if (mTimerTask != null) {
            Log.d("TIMER", "timer canceled");
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<DelfiWebView> pullToRefreshBase) {
        // The pull indicator is reset at once instead of waiting for the reload to finish.
        mPullRefreshWebView.setState(PullToRefreshBase.State.RESET, false);
        mWebView.reload();
    }

    /**
     * Returns the same dialog so callers can register and use it in one expression.
     */
    public AlertDialog setAlertDialog(AlertDialog alertDlg) {
        mAlertDialog = alertDlg;
        return mAlertDialog;
    }

    public void fileChooser(ValueCallback<Uri> uploadMsg) {
        setUploadMessage(uploadMsg);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // Pre-Lollipop chooser limited to images; the result comes back through onActivityResult.
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
    }

    @SuppressLint("NewApi")
    public void fileChooserL(ValueCallback<Uri[]> filePathCallback) {
        // An outstanding request is answered with null before being replaced, so only one callback
        // is ever pending.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        startActivityForResult(Intent.createChooser(contentSelectionIntent, "File Chooser"), FILECHOOSER_RESULTCODE);
    }

    public void showOptionsMenu(View view) {
        openOptionsMenu();
    }

    /**
     * A pending notification URL means the activity is being shown for a push, so the return
     * scrolls to the top without reloading.
     */
    @Override
    protected void onStart() {
        if(TextUtils.isEmpty(DelfiLiteUtil.getNotificationUrl())){
            appEnterForeground(true);
        } else {
            appEnterForeground(false);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records the time of going to the background, then drops any splash fade that has not
        // run.
        appEnterBackground();
        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Starts true so that the first onStart counts as a foreground entry; unixTime starts at
     * construction time in seconds.
     */
    private boolean isAppWentToBg = true;
    private long unixTime = System.currentTimeMillis() / 1000L;

    /**
     * Acts only on a real transition from the background. The stored seconds are passed to
     * isTimeToAutoRefresh, and a reload also needs isReload.
     */
    private void appEnterForeground(boolean isReload){
        if (isAppWentToBg) {
            isAppWentToBg = false;
            Log.d("State", "app enter foreground");
            if (DelfiLiteUtil.isTimeToAutoRefresh(unixTime) && mWebView != null) {
                mWebView.scrollTo(0, 0);
                if (isReload)
                    mWebView.reload();
            }
        }
    }

    private void appEnterBackground() {
        // The timestamp is updated only on the first stop after a foreground entry.
        if (!isAppWentToBg) {
            isAppWentToBg = true;
            Log.d("State", "app enter background");
            unixTime = System.currentTimeMillis() / 1000L;
        }
    }

    private void allow3dPartyCookies(){
        // Third-party cookies and mixed-content compatibility can be set only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
    }

    private void allowMixedContent(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * Holds the call URI while the permission prompt is open; onRequestPermissionsResult dials it
     * if access is granted.
     */
    private String phoneNumberToCall = null;
    public void phoneCall(String callUrl){
        // The permission is checked and requested through the activity returned by
        // DelfiWebViewClient.getActivity(), not through this instance directly.
        if (ContextCompat.checkSelfPermission(DelfiWebViewClient.getActivity(), "android.permission.CALL_PHONE")
                != PackageManager.PERMISSION_GRANTED) {
            phoneNumberToCall = callUrl;
            ActivityCompat.requestPermissions(DelfiWebViewClient.getActivity(), new String[] {"android.permission.CALL_PHONE"},
                    PERMISSIONS_REQUEST_CALL_PHONE);
        } else {
            call(callUrl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("PPP", "onRequestPermissionsResult2");
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CALL_PHONE: {
                // Dials only when the first result is a grant and a number is pending; on denial
                // nothing is dialled.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && phoneNumberToCall != null) {
                    call(phoneNumberToCall);
                }
                return;
            }
        }
    }

    private void call(String number){
        // The string is parsed as-is into an ACTION_CALL URI, so it must already carry its scheme,
        // such as tel:.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            DelfiLiteUtil.postRunnable(DelfiLiteMain.this, new Runnable() {
                public void run() {
                    new AlertDialog.Builder(DelfiLiteMain.this)
                            .setIcon(android.R.drawable.presence_busy)
                            .setTitle("GSM not found!")
                            .setMessage("Dialing not supported by your device or SIM-card are not active!")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }
    }

}
