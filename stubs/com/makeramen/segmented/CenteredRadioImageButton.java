// Stand-in for CenteredRadioImageButton of the makeramen "segmented" control, which no registry
// serves: a RadioButton that shows its button drawable centred instead of a radio circle.
package com.makeramen.segmented;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A RadioButton whose android:button drawable is drawn in the middle of the view (text, if any,
 * is drawn as usual). The drawable follows the checked/pressed state.
 */
public class CenteredRadioImageButton extends RadioButton {
    private Drawable mImage;

    public CenteredRadioImageButton(Context context) {
        this(context, null);
    }

    public CenteredRadioImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public CenteredRadioImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mImage = getButtonDrawable();
        setButtonDrawable(null);
        if (mImage != null) {
            mImage.setCallback(this);
            setMinimumWidth(mImage.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight());
            setMinimumHeight(mImage.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mImage != null && mImage.isStateful()) {
            mImage.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mImage || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImage != null) {
            int w = mImage.getIntrinsicWidth() > 0 ? mImage.getIntrinsicWidth() : getWidth();
            int h = mImage.getIntrinsicHeight() > 0 ? mImage.getIntrinsicHeight() : getHeight();
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            mImage.setBounds(left, top, left + w, top + h);
            mImage.draw(canvas);
        }
    }
}
