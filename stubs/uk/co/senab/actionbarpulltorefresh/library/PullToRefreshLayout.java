// Stand-in for PullToRefreshLayout of ActionBar-PullToRefresh (uk.co.senab), whose 0.9 API no
// registry serves. A FrameLayout that watches its pullable descendants: pulling one down while it
// is scrolled to its top starts a refresh, shown by a progress bar along the layout's top edge.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Pull progress shows as a horizontal bar at this layout's top edge, unlike the library, which
 * shows a header view over the action bar, added to the activity's window.
 */
public class PullToRefreshLayout extends FrameLayout {
    private final List<View> mPullables = new ArrayList<View>();
    private final ProgressBar mBar;
    private final int mTouchSlop;
    private final float mRefreshDistance;
    private ViewGroup mContent = this;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private View mPullTarget;
    private boolean mPulling;
    private float mDownX, mDownY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The refresh distance is fixed at 96dp here, while the library takes its pull distance
        // from options the caller can set.
        mRefreshDistance = 96 * getResources().getDisplayMetrics().density;
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setMax(100);
        mBar.setVisibility(View.GONE);
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (refreshing) {
            showBar();
            mBar.setIndeterminate(true);
        } else {
            mBar.setIndeterminate(false);
            mBar.setVisibility(View.GONE);
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    /**
     * Moves the group's children into this layout and puts this layout into the group. The
     * children go into a container of the group's own kind (LinearLayout or RelativeLayout), so
     * they keep their arrangement and layout params.
     */
    void insertInto(ViewGroup group) {
        if (group instanceof LinearLayout) {
            LinearLayout source = (LinearLayout) group;
            LinearLayout copy = new LinearLayout(getContext());
            copy.setOrientation(source.getOrientation());
            copy.setGravity(source.getGravity());
            copy.setWeightSum(source.getWeightSum());
            copy.setBaselineAligned(source.isBaselineAligned());
            mContent = copy;
        } else if (group instanceof RelativeLayout) {
            RelativeLayout copy = new RelativeLayout(getContext());
            copy.setGravity(((RelativeLayout) group).getGravity());
            mContent = copy;
        }
        if (mContent != this) {
            addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        while (group.getChildCount() > 0) {
            View child = group.getChildAt(0);
            group.removeViewAt(0);
            mContent.addView(child);
        }
        group.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    void addAllContentPullable() {
        for (int i = 0; i < mContent.getChildCount(); i++) {
            if (mContent.getChildAt(i) != mBar) {
                mPullables.add(mContent.getChildAt(i));
            }
        }
    }

    void addPullable(View view) {
        mPullables.add(view);
    }

    void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackPull(ev);
        // Keep the gesture when it starts on a pullable view that did not take it itself.
        return ev.getActionMasked() != MotionEvent.ACTION_DOWN || mPullTarget != null;
    }

    /** Follows one gesture; returns true while a pull is under way. */
    private boolean trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mPulling = false;
            mPullTarget = mRefreshing ? null : findPullableAt(ev.getRawX(), ev.getRawY());
            mDownX = ev.getX();
            mDownY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (mPullTarget == null) {
                break;
            }
            float dy = ev.getY() - mDownY;
            if (!mPulling) {
                if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)
                        && !mPullTarget.canScrollVertically(-1)) {
                    mPulling = true;
                    mDownY = ev.getY();
                }
            } else if (dy >= mRefreshDistance) {
                View target = mPullTarget;
                mPulling = false;
                mPullTarget = null;
                setRefreshing(true);
                if (mListener != null) {
                    mListener.onRefreshStarted(target);
                }
                return true;
            } else {
                showBar();
                mBar.setIndeterminate(false);
                mBar.setProgress((int) (Math.max(0, dy) * 100 / mRefreshDistance));
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mPulling && !mRefreshing) {
                mBar.setVisibility(View.GONE);
            }
            mPulling = false;
            mPullTarget = null;
            break;
        }
        return mPulling;
    }

    private View findPullableAt(float rawX, float rawY) {
        int[] location = new int[2];
        for (View view : mPullables) {
            if (!view.isShown()) {
                continue;
            }
            view.getLocationOnScreen(location);
            if (rawX >= location[0] && rawX < location[0] + view.getWidth()
                    && rawY >= location[1] && rawY < location[1] + view.getHeight()) {
                return view;
            }
        }
        return null;
    }

    private void showBar() {
        if (mBar.getParent() == null) {
            addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        } else if (indexOfChild(mBar) != getChildCount() - 1) {
            mBar.bringToFront();
        }
        mBar.setVisibility(View.VISIBLE);
    }
}
