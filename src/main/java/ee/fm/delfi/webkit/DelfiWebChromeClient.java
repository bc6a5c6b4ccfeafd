/*
 * Hands each callback's work to DelfiLiteMain. Progress of 100 stops the activity's spinner.
 * Upload requests go to fileChooserL or fileChooser, depending on which WebView API calls in.
 * Alert dialogs pass through the activity's setAlertDialog, and the result is shown. Full-screen
 * video handling comes from VideoEnabledWebChromeClient.
 */
package ee.fm.delfi.webkit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import ee.fm.delfi.DelfiLiteMain;

/**
 * The main screen's chrome client: ends the loader and the pull to refresh when a page has
 * loaded, hands file uploads to the activity, shows JavaScript alerts and allows the page's
 * geolocation prompt.
 */
public class DelfiWebChromeClient extends VideoEnabledWebChromeClient {
    private final DelfiLiteMain mActivity;
    /**
     * Null until setPullToRefreshParent is called. onProgressChanged checks for that, so the
     * client also works without a container.
     */
    private PullToRefreshWebView mPullToRefreshParent;

    public DelfiWebChromeClient(DelfiLiteMain activity, WebView webView, RelativeLayout videoLayout) {
        super(webView, videoLayout);
        mActivity = activity;
    }

    public void setPullToRefreshParent(PullToRefreshWebView pullToRefreshParent) {
        mPullToRefreshParent = pullToRefreshParent;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (newProgress == 100) {
            mActivity.stopSpinner();
            if (mPullToRefreshParent != null) {
                mPullToRefreshParent.onRefreshComplete();
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true tells the WebView the request is taken. The activity then owns
        // filePathCallback and has to answer it, with null when the user cancels.
        mActivity.fileChooserL(filePathCallback);
        return true;
    }

    /** The file chooser of WebViews before Android 5, which call it by name. */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mActivity.fileChooser(uploadMsg);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Confirming or cancelling the JsResult is what lets the page's script go on. The OK
        // button confirms, and dismissing the dialog cancels.
        mActivity.setAlertDialog(new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()).show();
        // true marks the alert as handled, so the WebView shows no dialog of its own.
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants every origin's geolocation request. retain is false, so the grant is not
        // remembered for later requests.
        callback.invoke(origin, true, false);
    }
}
