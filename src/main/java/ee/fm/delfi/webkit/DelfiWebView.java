/*
 * Extends WebView with four cooperating behaviours. Loads through loadUrl add the ad-free header
 * when the ad-free feature and flag are on, taking it from a header map that is static and so
 * shared by every instance. After each page start and finish, the scripts in mJavaScriptSet run.
 * The built-in script hooks the first video element's end event back into notifyVideoEnd, which
 * closes the chrome client's custom view on the main thread. setWebViewClient wraps the given
 * client instead of installing it, so link clicks and resource requests pass through login
 * handling and offline fallbacks before or instead of reaching it. Page state is saved with an
 * offset-adjusted scroll position and restored by scrolling once the matching page draws.
 */
package ee.fm.delfi.webkit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiStorage;
import ee.fm.delfi.LoginHelper;

import eu.ixmevik.offline.IssueFileMapper;
import eu.ixmevik.offline.OfflineModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelfiWebView extends WebView {

    /**
     * Name under which the video-end bridge is exposed to page JavaScript; JS_VIDEO_CLOSE calls it
     * by this name, so the two must change together.
     */
    private static final String VIDEO_JS_INTERFACE_NAME = "_VideoEnabledWebView";
    /**
     * Script run as a javascript: URL. It finds the first video element and, if there is one,
     * registers a one-shot 'ended' listener that removes itself and calls notifyVideoEnd on the
     * bridge.
     */
    private static final String JS_VIDEO_CLOSE = new StringBuilder()
            .append("javascript:\n")
            .append("_ytrp_html5_video = document.getElementsByTagName('video')[0];\n")
            .append("if (_ytrp_html5_video !== undefined) {\n\t")
            .append("function _ytrp_html5_video_ended() {\n\t\t")
            .append("_ytrp_html5_video.removeEventListener('ended', _ytrp_html5_video_ended);\n\t\t")
            .append(String.format("%s.notifyVideoEnd(); }\n\t", VIDEO_JS_INTERFACE_NAME))
            .append("_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);\n")
            .append(" }")
            .toString();
    public static final String SAVED_PAGE_STATE_KEY = "delfiSavedPageState";
    /**
     * Headers added to loads. The map is static, so a value put here or removed applies to every
     * DelfiWebView in the process.
     */
    private static Map<String, String> mExtraHeaderSet = new HashMap<String, String>();
    private DelfiWebChromeClient mChromeClient;
    /**
     * Scripts run by applyJavaScriptSet in list order; the list starts with the video-end hook.
     */
    private List<String> mJavaScriptSet = new ArrayList<String>() {{
        add(JS_VIDEO_CLOSE);
    }};
    /**
     * State waiting to be applied by mSavedScrollRunnable; a non-null value means a scroll is
     * still pending.
     */
    private PageState mSavedPageState;
    /**
     * URL and header height set by setAdditionalYOffset and read only by saveState.
     */
    private String mSavedPageUrl;
    private int mAdditionalYOffset = 0;
    /**
     * Flags for the restore path on older APIs: onDraw sets mShouldBeInvalidated, onPageFinished
     * turns it into mShouldBeScrolled, and the next invalidate posts the scroll.
     */
    private boolean mShouldBeScrolled = false;
    private boolean mShouldBeInvalidated = false;
    private DelfiLiteMain mDelfiActivity;
    /**
     * Scrolls by the saved offsets relative to the current position, then clears the state. Later
     * posts of this same runnable therefore find null and do nothing.
     */
    private Runnable mSavedScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSavedPageState != null) {
                Log.d("SCROLL TASK", String.format("Scrolling by %d", mSavedPageState.yOffset()));
                scrollBy(mSavedPageState.xOffset(), mSavedPageState.yOffset());
                mSavedPageState = null;
            }
        }
    };

    public DelfiWebView(Context context) {
        super(context);
        init();

    }

    public DelfiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DelfiWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * setWillNotDraw(false) is needed for onDraw to be called, and onDraw drives scroll
     * restoration. The ad-free token goes into the static header map here without the feature
     * switch that loadUrl checks.
     */
    private void init() {
        setWillNotDraw(false);
        if (DelfiStorage.isAdFree(getContext())) {
            mExtraHeaderSet.put("X-ADF", DelfiStorage.getADFreeToken());
        }
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void notifyVideoEnd() {
                // JavaScript interface methods are called off the UI thread, so closing the custom
                // view is posted to the main thread. Below JELLY_BEAN_MR2 this path needs the
                // context to be an Activity.
                Runnable closeVideoRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mChromeClient != null) {
                            mChromeClient.onHideCustomView();
                        }
                    }
                };
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    ((Activity) getContext()).runOnUiThread(closeVideoRunnable);
                } else {
                    new Handler(Looper.getMainLooper()).post(closeVideoRunnable);
                }
            }
        }, VIDEO_JS_INTERFACE_NAME);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Only a DelfiWebChromeClient is kept for closing video; any other client leaves the
        // earlier reference in place.
        if (client instanceof DelfiWebChromeClient) {
            mChromeClient = (DelfiWebChromeClient) client;
        }
        super.setWebChromeClient(client);
    }

    /**
     * Passes straight through, so data loads get no extra headers and no ad-free handling.
     */
    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);

    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * With the ad-free feature on and the device flagged ad-free, the shared header map itself is
     * passed as the header argument. Otherwise the URL loads with no extra headers.
     */
    @Override
    public void loadUrl(String url) {
        if (Const.USE_FEATURE_ADFREE && DelfiStorage.isAdFree(getContext())) {
            loadUrl(url, mExtraHeaderSet);
        } else {
            super.loadUrl(url);
        }
    }

    /**
     * Refreshes X-ADF with the current token, then copies every shared header into the caller's
     * map before loading, overwriting entries with the same name. The map passed in is changed, so
     * it must be mutable.
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (Const.USE_FEATURE_ADFREE && DelfiStorage.isAdFree(getContext())) {
            addExtraHeader("X-ADF", DelfiStorage.getADFreeToken());
        }
        if (mExtraHeaderSet.size() > 0) {
            additionalHttpHeaders.putAll(mExtraHeaderSet);
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Each script is loaded through super.loadUrl, so it bypasses the header logic above.
     */
    public void applyJavaScriptSet() {
        if (!mJavaScriptSet.isEmpty()) {
            for (String js : mJavaScriptSet) {
                super.loadUrl(js);
            }
        }
    }

    /**
     * Builds a wrapper around the given client and installs the wrapper. Most callbacks forward
     * unchanged, while URL overriding and request interception add their own steps. The client is
     * captured, so a second call replaces both the wrapper and the client.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                client.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Scripts are applied again at finish as well as at start.
                if (view.getSettings().getJavaScriptEnabled()) {
                    applyJavaScriptSet();
                }

                client.onPageFinished(view, url);
                // Restore path on older APIs: a draw that matched the saved URL during loading
                // arms the scroll for the next invalidate.
                if (mShouldBeInvalidated) {
                    mShouldBeInvalidated = false;
                    mShouldBeScrolled = true;
                }
                // Up to JELLY_BEAN_MR2 the view is scrolled one pixel and back, which leaves it at
                // the top after each load.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    view.scrollTo(0, 1);
                    view.scrollTo(0, 0);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (view.getSettings().getJavaScriptEnabled()) {
                    applyJavaScriptSet();
                }
                client.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true when the URL is handled here, so the WebView does not load it.
                // Checks run in this order: login helper, mailto, tel:, http other than HOST_URL,
                // market, then everything else, HOST_URL itself included.
                boolean ret = true;
                LoginHelper loginHelper = new LoginHelper(DelfiWebViewClient.getActivity(), view);
                boolean handled = loginHelper.shouldHandleUrl(url);
                // A URL the login helper takes returns true without any further checks.
                if (!handled) {
                    if (url.startsWith("mailto")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("DelfiWebView", "" + e);
                        }
                    } else if (url.startsWith("tel:")) {
                        DelfiWebViewClient.getActivity().phoneCall(url);
                    } else if (url.startsWith("http") && !url.equals(Const.HOST_URL)) {

                        // Catalog pages switch on wide viewport, overview mode and zoom, and these
                        // settings stay on for later pages.
                        if (url.contains("catalogs")) {
                            getSettings().setUseWideViewPort(true);
                            getSettings().setLoadWithOverviewMode(true);
                            getSettings().setBuiltInZoomControls(true);
                            getSettings().setSupportZoom(true);
                            view.invokeZoomPicker();
                        }

                        final OfflineModule offlineModule = new OfflineModule(view.getContext());
                        // Offline, with no stored copy of the URL, the bundled error page is
                        // loaded instead.
                        if (!offlineModule.isNetworkAvailable() && // Check if network is not available
                                IssueFileMapper.getInstance(view.getContext()).getOfflineUrl(url) == null) {// Check if there is appropriate offline url

                            view.loadUrl("file:///android_asset/error_page.html");
                            return true;
                        }
                        // When online, or offline with a stored copy, the base WebViewClient
                        // default decides; the wrapped client's own override is not consulted.
                        ret = super.shouldOverrideUrlLoading(view, url);
                    } else if (url.startsWith("market")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mDelfiActivity = DelfiWebViewClient.getActivity();
                        try {
                            mDelfiActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("DelfiWebView", "" + e);
                        }
                    } else {
                        // Reached by HOST_URL and by non-http schemes. For example, offline with
                        // url equal to HOST_URL and ARCHIVE_URL at least six characters long, the
                        // archive loads. Offline, any other url with no stored copy gets the error
                        // page.
                        final OfflineModule offlineModule = new OfflineModule(view.getContext());
                        if (!offlineModule.isNetworkAvailable()) { // Check if network is not available
                            if (url.equals(Const.HOST_URL) && Const.ARCHIVE_URL != null && Const.ARCHIVE_URL.length() > 5) {
                                view.loadUrl(Const.ARCHIVE_URL);
                                return true;
                            }

                            if (IssueFileMapper.getInstance(view.getContext()).getOfflineUrl(url) == null) {
                                view.loadUrl("file:///android_asset/error_page.html");
                                return true;
                            }

                        }
                        ret = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return ret;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return client.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                client.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                client.onFormResubmission(view, dontResend, resend);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("XXX", "going to onreceivederror from here " + failingUrl);
                client.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only the configured username is checked against the host; other auth requests go
                // to the wrapped client, which cancels them unless it answers.
                if (Const.USE_BASIC_AUTH && host.contains(Const.ZAVE_BASIC_AUTH_USERNAME)) {
                    handler.proceed(Const.ZAVE_BASIC_AUTH_USERNAME, Const.ZAVE_BASIC_AUTH_PWD);
                } else {
                    client.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                client.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                client.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                client.onScaleChanged(view, oldScale, newScale);
            }

            @Override
            public void onUnhandledInputEvent(WebView view, InputEvent event) {
                // Forwarded by reflection since the method is only available on newer API levels
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    // Any failure in the reflective lookup or call, including the method being
                    // absent, is swallowed and the event is dropped.
                    Class clazz = client.getClass();
                    try {
                        Method onUnhandledInputEvent = clazz.getMethod("onUnhandledInputEvent", WebView.class, InputEvent.class);
                        if (onUnhandledInputEvent != null) {
                            onUnhandledInputEvent.invoke(client, view, event);
                        }
                    } catch (Exception err) {
                    }
                }
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                client.onUnhandledKeyEvent(view, event);
            }

            // Both interception overloads reduce the request to its URL and share one path.
            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return shouldInterceptRequestCompat(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return shouldInterceptRequestCompat(view, url);
            }

            private WebResourceResponse shouldInterceptRequestCompat(WebView view, String url) {

                // Offline, a stored response from the offline module wins. Otherwise a URL the
                // login helper handles returns null so the WebView fetches it itself, and any
                // other URL goes to the wrapped client.
                WebResourceResponse response = null;

                OfflineModule offlineModule = new OfflineModule(view.getContext());
                if (!offlineModule.isNetworkAvailable()) { // Check if network is not available
                    response = offlineModule.shouldInterceptRequest(view, url, 0L);
                    if (response != null)
                        return response;
                }

                LoginHelper loginHelper = new LoginHelper(DelfiWebViewClient.getActivity(), view);
                boolean handled = loginHelper.shouldHandleUrl(url);
                if (!handled)
                    response = client.shouldInterceptRequest(view, url);

                return response;
            }
        };

        super.setWebViewClient(webClient);

    }

    /**
     * Leaves the map untouched when the same value is already stored; a different value replaces
     * the old one. Because the map is static, the change reaches every instance.
     */
    public void addExtraHeader(String header, String value) {
        if (mExtraHeaderSet.containsKey(header)) {
            if (mExtraHeaderSet.get(header).equals(value)) {
                return;
            } else {
                mExtraHeaderSet.remove(header);
            }
        }
        mExtraHeaderSet.put(header, value);
    }

    /**
     * Returns the removed value, or null when the header was not set.
     */
    public String removeExtraHeader(String header) {
        return mExtraHeaderSet.remove(header);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls VideoEnabledWebView.onResume reflectively on this view after the WebView resumes.
        // If the class is not found or this view is not of that class, the exception is ignored.
        try {
            Method videoView = Class.forName("ee.fm.delfi.webkit.VideoEnabledWebView")
                    .getMethod("onResume");
            videoView.invoke(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        // Pauses the video part first and the WebView second; failures are ignored as in onResume.
        try {
            Method videoView = Class.forName("ee.fm.delfi.webkit.VideoEnabledWebView")
                    .getMethod("onPause");
            videoView.invoke(this);
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    /**
     * A null state does nothing. If the view already shows the saved URL, compared ignoring case,
     * only the drawable state is refreshed and the scroll waits for onDraw. Otherwise the saved
     * URL is loaded through loadUrl, with its ad-free header handling.
     */
    public void restorePageState(PageState pageState) {
        if (pageState != null) {
            mSavedPageState = pageState;
            if (getUrl() != null && getUrl().equalsIgnoreCase(mSavedPageState.pageURL())) {
                refreshDrawableState();
            } else {
                loadUrl(mSavedPageState.pageURL());
            }
        }
    }

    /**
     * Removes the key after restoring, so a second call with the same bundle finds nothing. Expiry
     * is not checked here.
     */
    public void restorePageState(Bundle savedInstanceState) {
        if (Const.SAVED_PAGE_STATE_ENABLED) {
            PageState savedPageState = savedInstanceState.getParcelable(SAVED_PAGE_STATE_KEY);
            restorePageState(savedPageState);
            savedInstanceState.remove(SAVED_PAGE_STATE_KEY);
        }
    }

    /**
     * Records the height to subtract from the scroll position at save time and the URL to save in
     * place of the current one.
     */
    public void setAdditionalYOffset(String url, int yOffset) {
        Log.d("SCROLL TASK", "yOffset " + yOffset + "; url " + url);
        mAdditionalYOffset = yOffset;
        mSavedPageUrl = url;

    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {
        if (Const.SAVED_PAGE_STATE_ENABLED) {
            PageState savedPageState = new PageState(
                    (mSavedPageUrl == null || Const.HOST_URL.concat("/").contains(mSavedPageUrl.replace("http://", ""))) ? getOriginalUrl() : mSavedPageUrl,
                    getScrollX(),
                    (getScrollY() - mAdditionalYOffset > 0)
                            ? getScrollY() - mAdditionalYOffset
                            : 0,
                    System.currentTimeMillis() + Const.SAVED_PAGE_STATE_TTL
            );
            Log.d("SCROLL TASK", String.format("Save %s at %d", savedPageState.pageURL(), savedPageState.yOffset()));
            outState.putParcelable(SAVED_PAGE_STATE_KEY, savedPageState);
            // Also persisted through DelfiStorage, alongside the copy in the bundle.
            DelfiStorage.savePageState(getContext(), savedPageState);

        }
        return super.saveState(outState);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Above JELLY_BEAN_MR2 every draw requests another one, so onDraw keeps being called.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            invalidate();
        }
        super.onDraw(canvas);
        // While a saved state matches the shown URL, newer APIs post the scroll 100 ms later on
        // each draw. The runnable clears the state on its first run, so the extra posts do
        // nothing. Older APIs instead arm the flag read in onPageFinished.
        if (mSavedPageState != null && getUrl() != null && getUrl().equalsIgnoreCase(mSavedPageState.pageURL())) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.postDelayed(mSavedScrollRunnable, 100);
            } else {
                mShouldBeInvalidated = true;
            }
        }
    }

    @Override
    public void invalidate() {
        // Runs the pending scroll for older APIs once: the flag is cleared before posting, so
        // repeated invalidations post only one scroll, 200 ms later.
        super.invalidate();
        if (mShouldBeScrolled) {
            mShouldBeScrolled = false;
            this.postDelayed(mSavedScrollRunnable, 200);

        }
    }

    /**
     * Holds a page URL, scroll offsets and an absolute expiry time in epoch milliseconds; it
     * travels in bundles and through DelfiStorage.
     */
    public static class PageState implements Parcelable {

        private final String pageURL;
        private final int xOffset;
        private final int yOffset;
        private final long ttlStamp;
        private DelfiLiteMain mDelfiActivity;

        public PageState(String pageURL, int xOffset, int yOffset, long ttlStamp) {
            this.pageURL = pageURL;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            this.ttlStamp = ttlStamp;
        }

        public static final Parcelable.Creator<PageState> CREATOR =
                new Parcelable.Creator<PageState>() {
                    public PageState createFromParcel(Parcel in) {
                        return new PageState(in);
                    }

                    public PageState[] newArray(int size) {
                        return new PageState[size];
                    }
                };

        public String pageURL() {
            return pageURL;
        }

        public int xOffset() {
            return xOffset;
        }

        public int yOffset() {
            return yOffset;
        }

        /**
         * An absolute time, not a duration.
         */
        public long validUntil() {
            return ttlStamp;
        }

        @Override
        public String toString() {
            // Object.toString gives the class name, '@' and a hash; removing the class name leaves
            // only '@' and the hash before the fields.
            return String.format(
                    "%s: pageURL=%s, xOffset=%d, yOffset=%d",
                    super.toString().replace(getClass().getName(), ""),
                    pageURL(),
                    xOffset(),
                    yOffset()
            );
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (string, int, int, long) must match the read order in the Parcel
            // constructor.
            dest.writeString(pageURL);
            dest.writeInt(xOffset);
            dest.writeInt(yOffset);
            dest.writeLong(ttlStamp);
        }

        private PageState(Parcel in) {
            pageURL = in.readString();
            xOffset = in.readInt();
            yOffset = in.readInt();
            ttlStamp = in.readLong();
        }

        public boolean isExpired() {
            return System.currentTimeMillis() > ttlStamp;
        }

        /**
         * Valid only when the URL is non-null and non-empty and the expiry time has not passed; an
         * expired state with a good URL is invalid.
         */
        public boolean isValid() {
            return pageURL != null && !pageURL.isEmpty() && !isExpired();
        }
    }

    /**
     * Callback for a fullscreen state change that page JavaScript can call.
     */
    public interface ToggledFullscreenCallback {
        @JavascriptInterface
        void toggledFullscreen(boolean fullscreen);
    }
}
