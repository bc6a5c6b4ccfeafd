/*
 * A pull-to-refresh container whose refreshable child is a DelfiWebView carrying the id last given
 * to setRefreshableViewID. A pull can only begin when the page is scrolled to its top.
 */
package ee.fm.delfi.webkit;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-to-refresh container of the main screen's DelfiWebView.
 */
public class PullToRefreshWebView extends PullToRefreshBase<DelfiWebView> {
    /**
     * Shared by all instances and read in createRefreshableView. It stays 0 until set.
     */
    private static int sRefreshableViewId;

    public PullToRefreshWebView(Context context) {
        super(context);
    }

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The id that the web views of later created containers get. */
    public static void setRefreshableViewID(int id) {
        sRefreshableViewId = id;
    }

    @Override
    protected DelfiWebView createRefreshableView(Context context, AttributeSet attrs) {
        DelfiWebView webView = new DelfiWebView(context, attrs);
        webView.setId(sRefreshableViewId);
        return webView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        // A pull may start only at scrollY 0, so dragging further down the page scrolls the page
        // instead.
        return getRefreshableView().getScrollY() == 0;
    }
}
