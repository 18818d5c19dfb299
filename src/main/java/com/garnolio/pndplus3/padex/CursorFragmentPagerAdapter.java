package com.garnolio.pndplus3.padex;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * A pager adapter with one page per cursor row. Pages are created through getItem(Context, Cursor)
 * with the cursor moved to the page's row. A state adapter is used so that only the pages near the
 * current one are kept, since a pet list can hold thousands of rows.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentStatePagerAdapter {

	protected Context mContext;
	protected Cursor mCursor;

	public CursorFragmentPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
		super(fm);
		mContext = context;
		mCursor = cursor;
	}

	/**
	 * Builds the page for the row the cursor is on. The cursor must not be kept, because it moves
	 * on for the next page.
	 */
	public abstract Fragment getItem(Context context, Cursor cursor);

	@Override
	public Fragment getItem(int position) {
		if (mCursor == null || !mCursor.moveToPosition(position)) {
			throw new IllegalStateException("cannot move cursor to position " + position);
		}
		return getItem(mContext, mCursor);
	}

	@Override
	public int getCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}
}
