/*
 * Subclasses DrawerLayout only to replace its content-view test, and the three constructors just
 * forward to the superclass. Declaring it in this package lets it override the package-private
 * isContentView.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * DrawerLayout whose content view check tolerates null children.
 */
public class FixedDrawerLayout extends DrawerLayout {

	public FixedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FixedDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedDrawerLayout(Context context) {
		super(context);
	}

	@Override
	boolean isContentView(View child) {
		// A null child is never content; otherwise only a child whose layout gravity is NO_GRAVITY
		// counts as content.
		return child == null ? false : ((LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
	}
	
}
