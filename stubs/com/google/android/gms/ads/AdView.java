// Stand-in for AdView of Google Play services ads (com.google.android.gms.ads), which is not
// served here. An empty view: loadAd fetches nothing and the view stays blank.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Empty: wrap_content gives no size, only exact sizes are taken. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The Play services AdView sizes itself to its ad size; this stub reports only its minimum
        // or exact specs.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** No ad service is reachable, so nothing is loaded and the view stays empty. */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
