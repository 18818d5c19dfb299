// Stand-in for QuickReturnHeaderHelper of the quick-return-header library
// (com.manuelpeinado.quickreturnheader), which no registry serves. Built programmatically; it
// does not use the library R.java that sits in src/main/java.
package com.manuelpeinado.quickreturnheader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Puts a header over the ListView (android:id/list) of a content layout. The header slides away
 * while the list scrolls down and comes back as soon as it scrolls up. An empty list header of
 * the same height keeps the first row below it.
 */
public class QuickReturnHeaderHelper {
    private final Context mContext;
    private final int mContentLayout;
    private final int mHeaderLayout;
    private View mHeader;
    private int mPreviousPosition = -1;
    private int mPreviousTop;

    public QuickReturnHeaderHelper(Context context, int contentLayoutResId, int headerLayoutResId) {
        mContext = context;
        mContentLayout = contentLayoutResId;
        mHeaderLayout = headerLayoutResId;
    }

    public View createView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        FrameLayout root = new FrameLayout(mContext);
        View content = inflater.inflate(mContentLayout, root, false);
        root.addView(content);
        mHeader = inflater.inflate(mHeaderLayout, root, false);
        root.addView(mHeader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Here the content layout must contain a ListView with android:id/list, or addHeaderView
        // below throws a NullPointerException. The library also accepts content without one and
        // then tracks a ScrollView instead.
        ListView list = (ListView) content.findViewById(android.R.id.list);
        final View placeholder = new View(mContext);
        placeholder.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        list.addHeaderView(placeholder, null, false);
        mHeader.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (placeholder.getLayoutParams().height != bottom - top) {
                    placeholder.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottom - top));
                }
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onListScrolled(view, firstVisibleItem);
            }
        });
        return root;
    }

    /** Moves the header by how far the list scrolled since the last call. */
    private void onListScrolled(AbsListView list, int first) {
        if (list.getChildCount() == 0) {
            return;
        }
        int index = mPreviousPosition - first;
        if (mPreviousPosition >= 0 && index >= 0 && index < list.getChildCount()) {
            int dy = mPreviousTop - list.getChildAt(index).getTop();
            float y = mHeader.getTranslationY() - dy;
            mHeader.setTranslationY(Math.max(-mHeader.getHeight(), Math.min(0, y)));
        } else if (mPreviousPosition >= 0) {
            // A jump past the last tracked row: fully hidden going down, fully shown going up.
            mHeader.setTranslationY(index < 0 ? -mHeader.getHeight() : 0);
        }
        mPreviousPosition = first;
        mPreviousTop = list.getChildAt(0).getTop();
    }
}
