// Stand-in for CardView of cardslib (it.gmariotti.cardslib), which no registry serves. A vertical
// LinearLayout: its own children (from XML) are the card's content, and setCard() appends the
// card's expand area below them, toggled by a click on the card's ViewToClickToExpand.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardExpand;

public class CardView extends LinearLayout {
    private FrameLayout mExpandFrame;

    public CardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
            setOrientation(VERTICAL);
        }
    }

    /**
     * Shows the card: inflates its CardExpand (if any) into a hidden area at the bottom, and
     * makes a click on the ViewToClickToExpand show or hide that area.
     */
    public void setCard(Card card) {
        if (mExpandFrame != null) {
            removeView(mExpandFrame);
            mExpandFrame = null;
        }
        CardExpand expand = card.getCardExpand();
        if (expand == null) {
            return;
        }
        mExpandFrame = new FrameLayout(getContext());
        View inner = LayoutInflater.from(getContext()).inflate(expand.getInnerLayout(), mExpandFrame, false);
        mExpandFrame.addView(inner);
        expand.setupInnerViewElements(mExpandFrame, inner);
        mExpandFrame.setVisibility(View.GONE);
        addView(mExpandFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (card.getViewToClickToExpand() != null && card.getViewToClickToExpand().getViewToClick() != null) {
            card.getViewToClickToExpand().getViewToClick().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mExpandFrame != null) {
                        mExpandFrame.setVisibility(mExpandFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                }
            });
        }
    }
}
