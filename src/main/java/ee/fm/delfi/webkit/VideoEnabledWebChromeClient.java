/*
 * Moves the page's full-screen video view into the given layout and hides the WebView while it
 * shows. mCustomView and mCustomViewCallback are set together and cleared together, so a non-null
 * mCustomView means a video is on screen. The owning screen routes the back key to onBackPressed
 * to close it.
 */
package ee.fm.delfi.webkit;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Shows the page's full-screen video in the given layout, over the web view, and hides it again.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    private final WebView mWebView;
    private final RelativeLayout mVideoLayout;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public VideoEnabledWebChromeClient(WebView webView, RelativeLayout videoLayout) {
        mWebView = webView;
        mVideoLayout = videoLayout;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is allowed at a time. A second request is refused by telling the
        // WebView at once that the view is hidden.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoLayout.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the WebView's layout size while the video layout covers it.
        mWebView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        mVideoLayout.setVisibility(View.GONE);
        mVideoLayout.removeView(mCustomView);
        mWebView.setVisibility(View.VISIBLE);
        mCustomView = null;
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }

    /** @return whether a full-screen video was showing and is now closed */
    public boolean onBackPressed() {
        if (mCustomView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
