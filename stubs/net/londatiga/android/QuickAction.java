// Stand-in for the QuickAction popup of the NewQuickAction3D library (net.londatiga.android),
// which no registry serves. A PopupWindow listing ActionItems; only the members this app calls
// (showAt is this app's own addition to the library).
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of action items laid out in a row ({@link #HORIZONTAL}) or a column ({@link #VERTICAL}).
 * Clicking an item reports it to the {@link OnActionItemClickListener} and closes the popup,
 * unless the item is sticky.
 */
public class QuickAction {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final int mOrientation;
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();
    private final LinearLayout mTrack;
    private final FrameLayout mScroller;
    private final PopupWindow mWindow;
    private OnActionItemClickListener mListener;

    public QuickAction(Context context, int orientation) {
        mContext = context;
        mOrientation = orientation;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mScroller = orientation == HORIZONTAL ? new HorizontalScrollView(context) : new ScrollView(context);
        mScroller.addView(mTrack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE333333);
        background.setCornerRadius(dp(6));
        mScroller.setBackground(background);
        int pad = dp(4);
        mScroller.setPadding(pad, pad, pad, pad);

        mWindow = new PopupWindow(mScroller, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem item) {
        mItems.add(item);
    }

    public ActionItem getActionItem(int pos) {
        return mItems.get(pos);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    /** Shows the popup below the anchor, or above it when there is no room below. */
    public void show(View anchor) {
        buildItems();
        mWindow.showAsDropDown(anchor);
    }

    /**
     * Shows the popup at screen position y, horizontally at the anchor (fills location with the
     * anchor's screen position) but kept inside a screen screenWidth wide.
     */
    public void showAt(View anchor, int[] location, int screenWidth, int y) {
        buildItems();
        anchor.getLocationOnScreen(location);
        mScroller.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int x = Math.max(0, Math.min(location[0], screenWidth - mScroller.getMeasuredWidth()));
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    private void buildItems() {
        mTrack.removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            final ActionItem item = mItems.get(i);
            final int pos = i;
            TextView view = new TextView(mContext);
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            int pad = dp(8);
            view.setPadding(pad, pad, pad, pad);
            view.setCompoundDrawablePadding(dp(6));
            if (item.getTitle() != null) {
                view.setText(item.getTitle());
            }
            if (mOrientation == HORIZONTAL) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            } else {
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            }
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(QuickAction.this, pos, item.getActionId());
                    }
                    if (!item.isSticky()) {
                        mWindow.dismiss();
                    }
                }
            });
            mTrack.addView(view, new LinearLayout.LayoutParams(
                    mOrientation == HORIZONTAL ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private int dp(float value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
