/*
 * Pull-to-refresh for a list: while the first row sits at the top, downward finger moves reveal a
 * header by shrinking its negative top padding, and the state goes IDLE, PULL, then RELEASE once
 * the header is fully out. Lifting the finger in RELEASE enters REFRESHING, pins the header open
 * and calls the listener, and the owner calls completeRefreshing to hide it again. setState alone
 * switches the arrow, progress and texts, while onTouchEvent sets the header position during a
 * pull.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

/** ListView with a pull-to-refresh header as its one header row (list position p is adapter item p - 1). */
public class RefreshableListView extends ListView {

    private static final int IDLE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
    /** Finger travel per pixel of header pulled out. */
    private static final float PULL_RATIO = 2f;

    private final View mHeader;
    private final ImageView mArrow;
    private final View mProgress;
    private final TextView mStateText;
    private final TextView mTimeText;
    private final int mHeaderHeight;

    private OnRefreshListener mOnRefreshListener;
    private boolean mRefreshable = true;
    private boolean mEditMode;
    private int mState = IDLE;
    /** Finger y where the pull started, -1 while no pull is tracked. */
    private float mStartY = -1;

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeader = LayoutInflater.from(context).inflate(R.layout.kb_refreshable_list_header, this, false);
        mArrow = (ImageView) mHeader.findViewById(R.id.kb_refreshable_arrow);
        mProgress = mHeader.findViewById(R.id.kb_refreshable_progress);
        mStateText = (TextView) mHeader.findViewById(R.id.kb_refreshable_state);
        mTimeText = (TextView) mHeader.findViewById(R.id.kb_refreshable_time);
        // Measured unbounded so its natural height is known before any layout; hiding the header
        // and the RELEASE threshold both use it.
        mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = mHeader.getMeasuredHeight();
        setHeaderTop(-mHeaderHeight);
        // Not selectable, so the header never counts as a clicked item.
        addHeaderView(mHeader, null, false);
        setHeaderDividersEnabled(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /** Whether a pull may start a refresh. */
    public void setRefreshable(boolean refreshable) {
        mRefreshable = refreshable;
    }

    /** No pulling while the list is in edit (selection) mode. */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    public boolean isRefreshing() {
        return mState == REFRESHING;
    }

    /** Hides the header again after a refresh. */
    public void completeRefreshing() {
        setState(IDLE);
    }

    public void setLastRefreshTime(long time) {
        mTimeText.setText(getContext().getString(R.string.kb_refreshable_time, DateUtils.formatDateTime(
                getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            // These moves fall through to the list unchanged; during REFRESHING the header stays
            // pinned open.
            if (!mRefreshable || mEditMode || mState == REFRESHING) {
                break;
            }
            // A pull can only begin with the first row flush at the top; clearing the start point
            // makes the pull measure from where the list reached the top.
            if (mState == IDLE && !isAtTop()) {
                mStartY = -1;
                break;
            }
            if (mStartY < 0) {
                mStartY = ev.getY();
                break;
            }
            // Halved finger travel: with a header 100 px high, a 150 px drag gives 75 (PULL, top
            // padding -25) and a 240 px drag gives 120 (RELEASE, top padding 20).
            int pull = (int) ((ev.getY() - mStartY) / PULL_RATIO);
            if (pull > 0) {
                if (mState == IDLE) {
                    // The list stops its own tap, long press and scroll handling for this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                setState(pull >= mHeaderHeight ? RELEASE : PULL);
                setHeaderTop(pull - mHeaderHeight);
                // Consumed, so the list does not scroll while the header is being pulled.
                return true;
            } else if (mState != IDLE) {
                setState(IDLE);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mStartY = -1;
            // Only a lift, not a cancel, past the threshold refreshes; the state is set first, so
            // isRefreshing is already true inside onRefresh.
            if (mState == RELEASE && action == MotionEvent.ACTION_UP && mRefreshable && !mEditMode) {
                setState(REFRESHING);
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefresh();
                }
            } else if (mState == PULL || mState == RELEASE) {
                setState(IDLE);
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        // An empty list counts as being at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    private void setHeaderTop(int top) {
        mHeader.setPadding(mHeader.getPaddingLeft(), top, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
    }

    private void setState(int state) {
        // Skips repeated states, so the many moves of one pull don't reset the views each time.
        if (mState == state) {
            return;
        }
        mState = state;
        mArrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
        mArrow.setImageResource(state == RELEASE ? android.R.drawable.arrow_up_float
                : android.R.drawable.arrow_down_float);
        mStateText.setText(state == RELEASE ? R.string.kb_refreshable_release
                : state == REFRESHING ? R.string.kb_refreshable_refreshing : R.string.kb_refreshable_pull);
        // PULL and RELEASE leave the header where onTouchEvent put it.
        if (state == IDLE) {
            setHeaderTop(-mHeaderHeight);
        } else if (state == REFRESHING) {
            setHeaderTop(0);
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
