// Stand-in for the pull-to-refresh library com.handmark.pulltorefresh.library, which no registry here serves (see README).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), which no registry
 * here serves; only the members the app calls. A vertical layout: a label row, then the
 * refreshable view that the subclass creates. Pulling the refreshable view down from its start
 * past PULL_THRESHOLD_DP and letting go calls the OnRefreshListener, while the mode allows it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode { DISABLED, PULL_FROM_START }

    public enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int PULL_THRESHOLD_DP = 64;

    private final TextView mLabel;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final float mPullThreshold;
    private Mode mMode = Mode.PULL_FROM_START;
    private State mState = State.RESET;
    private OnRefreshListener<T> mOnRefreshListener;
    private CharSequence mPullLabel = "";
    private CharSequence mReleaseLabel = "";
    private CharSequence mRefreshingLabel = "";
    /** Where the pull began; negative when the touch began where no pull can start. */
    private float mStartY = -1;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PULL_THRESHOLD_DP, getResources().getDisplayMetrics());
        mLabel = new TextView(context);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setVisibility(GONE);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view is at its start, so that a pull down can begin. */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setPullLabel(CharSequence pullLabel) {
        mPullLabel = pullLabel;
    }

    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
    }

    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    public final State getState() {
        return mState;
    }

    /** Moves to the state; REFRESHING calls the listener. */
    public final void setState(State state, final boolean... params) {
        // params is ignored here. In the library, its first value chooses whether the header
        // scrolls into view before the listener is called.
        mState = state;
        mLabel.setVisibility(state == State.RESET ? GONE : VISIBLE);
        mLabel.setText(state == State.PULL_TO_REFRESH ? mPullLabel
                : state == State.RELEASE_TO_REFRESH ? mReleaseLabel : mRefreshingLabel);
        if (state == State.REFRESHING && mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    public final void onRefreshComplete() {
        // This resets from any state. The library resets only while refreshing.
        setState(State.RESET);
    }

    private boolean isPullEnabled() {
        return mMode != Mode.DISABLED && mState != State.REFRESHING;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mStartY = isReadyForPullStart() ? event.getY() : -1;
        }
        return event.getAction() == MotionEvent.ACTION_MOVE && mStartY >= 0 && event.getY() - mStartY > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPullEnabled() || mStartY < 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                setState(event.getY() - mStartY >= mPullThreshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                setState(mState == State.RELEASE_TO_REFRESH ? State.REFRESHING : State.RESET);
                break;
        }
        return true;
    }
}
