/*
 * Depth-first search of a view tree that checks the root first; every test uses it to reach views
 * inside dialogs, popups and sections.
 */
package com.garnolio.pndplus3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The tests' one search of a view tree. */
public class Views {

	/** The first view of the class below root, with the text if one is given (a popup item, a title), else null. */
	public static <T extends View> T find(View root, Class<T> c, String text) {
		if (c.isInstance(root) && (text == null || root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
			return c.cast(root);
		}
		// Children are searched in index order and the first hit returns at once, so a match in an
		// earlier subtree wins over a later sibling.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), c, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
