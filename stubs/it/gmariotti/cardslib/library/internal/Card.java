// Stand-in for Card of cardslib (it.gmariotti.cardslib), which no registry serves. Holds the
// card's expandable part and the view whose click toggles it; CardView draws it.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * The model of a card shown by {@link it.gmariotti.cardslib.library.view.CardView}: an optional
 * {@link CardExpand} and the {@link ViewToClickToExpand} that opens and closes it.
 */
public class Card {
    private CardExpand mCardExpand;
    private ViewToClickToExpand mViewToClickToExpand;

    public Card(Context context) {
    }

    public void addCardExpand(CardExpand cardExpand) {
        mCardExpand = cardExpand;
    }

    public CardExpand getCardExpand() {
        return mCardExpand;
    }

    public void setViewToClickToExpand(ViewToClickToExpand viewToClickToExpand) {
        mViewToClickToExpand = viewToClickToExpand;
    }

    public ViewToClickToExpand getViewToClickToExpand() {
        return mViewToClickToExpand;
    }
}
