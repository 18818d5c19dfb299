// Stand-in for ViewToClickToExpand of cardslib (it.gmariotti.cardslib), which no registry
// serves: names the view whose click expands or collapses a card.
package it.gmariotti.cardslib.library.internal;

import android.view.View;

public class ViewToClickToExpand {
    private View mViewToClick;

    public static ViewToClickToExpand builder() {
        return new ViewToClickToExpand();
    }

    public ViewToClickToExpand setupView(View viewToClick) {
        mViewToClick = viewToClick;
        return this;
    }

    public View getViewToClick() {
        return mViewToClick;
    }
}
