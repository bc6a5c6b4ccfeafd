/*
 * A WebViewClient that keeps one host activity in a static field and runs that activity's spinner
 * and timer task during loads. It shows a bundled error page when a load fails and sends mail,
 * phone, store and most web links to outside apps. The activity set by the latest constructor or
 * setActivity call is the one every instance uses, and DelfiWebView's wrapper reads it through
 * getActivity.
 */
package ee.fm.delfi.webkit;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiLiteUtil;

import eu.ixmevik.offline.OfflineModule;

/**
 * Custom WebviewClient that opens mail links and most external links outside the app.
 *
 */
@SuppressWarnings("ALL")
public class DelfiWebViewClient extends WebViewClient {
    /**
     * Static, so it is shared by every instance and read by DelfiWebView; each new client replaces
     * it.
     */
    private static DelfiLiteMain mDelfiActivity;
    int pageStartedCounter = 0;

    public DelfiWebViewClient(DelfiLiteMain delfiActivity) {
        super();
        setActivity(delfiActivity);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Spinner and timer task start on every page start, the error page loads triggered below
        // included.
        mDelfiActivity.startSpinner();

        mDelfiActivity.doTimerTask();

    }

    @Override
    public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {

        try {
            Log.d("Delfi_onReceivedError", "Code: " + errorCode + " Description: " + description + " url: " + failingUrl);

            // With no archive configured the error page always loads. With an archive, it loads
            // only while the network is up, after history is cleared; offline, nothing is loaded
            // here. The spinner stops unless an earlier call throws, and any exception is only
            // logged.
            if (Const.ARCHIVE_URL == null) {
                view.loadUrl("file:///android_asset/error_page.html");
            } else if (new OfflineModule(view.getContext()).isNetworkAvailable()) {
                view.clearHistory();
                view.loadUrl("file:///android_asset/error_page.html");
            }

            mDelfiActivity.stopSpinner();

        } catch (Exception ex) {
            Log.e("Delfi_onReceivedError", "" + ex);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // Returns true when the URL is handed off, and also for a null URL. http links open
        // outside the app unless they contain one of the URL_PARTS_TO_PASS parts; those URLs and
        // other schemes fall through to the base default. When installed through
        // DelfiWebView.setWebViewClient, the wrapper decides overrides itself and never calls this
        // method.
        boolean ret = true;
        Log.d("AAA","THIS SHIT HERE2");
        if (url != null) {
            if (url.startsWith("mailto") || (url.startsWith("http") && !Const.URL_PARTS_TO_PASS.containsPartOf(url))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    mDelfiActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("DelfiWebViewClient", "" + e);
                }
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    mDelfiActivity.startActivity(intent);
                } catch (ActivityNotFoundException activityException) {
                    // When no app can dial, the alert is posted through DelfiLiteUtil instead of
                    // being shown inline.
                    DelfiLiteUtil.postRunnable(view.getContext(), new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(view.getContext()).setIcon(android.R.drawable.presence_busy).setTitle("GSM not found!").setMessage("Dialing not supported by your device or SIM-card are not active!").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                        }
                    });

                }
            } else if (url.startsWith("market")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    mDelfiActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("DelfiWebViewClient", "" + e);
                }
            } else {
               ret =  super.shouldOverrideUrlLoading(view, url);
            }

        }
        return ret;
    }

    /**
     * Replaces the activity for every instance.
     */
    public void setActivity(DelfiLiteMain delfiActivity) {
        mDelfiActivity = delfiActivity;
    }

    public static DelfiLiteMain getActivity(){

        return mDelfiActivity;
    }
}
