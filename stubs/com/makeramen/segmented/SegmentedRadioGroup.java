// Stand-in for SegmentedRadioGroup of the makeramen "segmented" control, which no registry
// serves: a RadioGroup whose buttons are drawn as joined segments.
package com.makeramen.segmented;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup that gives each of its radio buttons a segment background: filled when checked,
 * outlined otherwise. Plain RadioButtons lose their radio circle and show centred text;
 * {@link CenteredRadioImageButton}s keep their centred image.
 */
public class SegmentedRadioGroup extends RadioGroup {
    private static final int SEGMENT_COLOR = 0xFF33B5E5;

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }
            RadioButton button = (RadioButton) child;
            // Every RadioButton gets the same rectangular background here, and other children are
            // skipped. The makeramen class instead picks its left, middle, right or single-segment
            // drawable resource by the child's position.
            button.setBackground(segmentBackground());
            if (!(button instanceof CenteredRadioImageButton)) {
                button.setButtonDrawable(null);
                button.setGravity(Gravity.CENTER);
            }
        }
    }

    private StateListDrawable segmentBackground() {
        int stroke = (int) (getResources().getDisplayMetrics().density + 0.5f);
        GradientDrawable checked = new GradientDrawable();
        checked.setColor(SEGMENT_COLOR);
        checked.setStroke(stroke, SEGMENT_COLOR);
        GradientDrawable unchecked = new GradientDrawable();
        unchecked.setColor(Color.TRANSPARENT);
        unchecked.setStroke(stroke, SEGMENT_COLOR);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked}, checked);
        states.addState(new int[0], unchecked);
        return states;
    }
}
