// Stand-in for CardExpand of cardslib (it.gmariotti.cardslib), which no registry serves: the
// part of a card that is shown when the card is expanded, built from an inner layout id.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The expandable area of a {@link Card}. CardView inflates {@link #getInnerLayout()} and then
 * calls {@link #setupInnerViewElements(ViewGroup, View)} so a subclass can fill it.
 */
public class CardExpand {
    private final Context mContext;
    private final int mInnerLayout;

    public CardExpand(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /**
     * Called once the inner layout has been inflated into parent. Does nothing by default.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
