/*
 * Wraps the overlay view of one ruler together with its row in the rulers table. Builder either
 * creates a new ruler a quarter of the screen down or restores its margins, markers and _id from a
 * cursor row. Markers are percentages held in one string, split on whitespace, commas or hyphens.
 * invalidateMarkers draws them as coloured bars, and getMarkerString sorts and joins them for
 * display. save inserts or updates the row, and gone/visible flip its STATUS. Tapping the right
 * handle switches between a seek bar reading in tenths of a percent and an indicator.
 */
package com.garnolio.pndplus3.ruler;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;

import java.util.Arrays;
import java.util.Date;

public class Ruler {
	private static final String TAG = "Ruler";
	/**
	 * One colour per marker slot, by the marker's position in the string.
	 */
	public static String[] _colors = new String[]{"#5FC273","#169CFF","#9E83E3","#F85E35","#feb24c"};
	View mRulerView = null;
	SeekBar mSeekBar = null;
	/**
	 * The default is a single marker at the middle of the ruler.
	 */
	public String markers = "50";
	/**
	 * A value of -1 means the ruler is not stored yet. save then inserts it and takes the id from
	 * the returned URI.
	 */
	public long _id = -1;
	private Ruler(View rulerView, final Context context, Cursor cursor) {
		// With no view supplied, the overlay layout is inflated without a parent, so it has no
		// layout params yet.
		mRulerView = rulerView != null ? rulerView
				: LayoutInflater.from(context).inflate(
						R.layout.sys_overlay_blood_ruler, null);
		View mRealRulerView = mRulerView.findViewById(R.id.ruler);
		mSeekBar = (SeekBar) mRulerView.findViewById(R.id.seekBar);
		// The seek bar is looked up in the outer view first. After that, a child with id ruler, if
		// present, becomes the ruler view.
		mRulerView = mRealRulerView != null ? mRealRulerView : mRulerView;
		FrameLayout.LayoutParams ruler_params = (FrameLayout.LayoutParams) mRulerView
				.getLayoutParams();
		// Replaces missing params with full width and wrapped height, which the margins below are
		// then applied to.
		if (ruler_params == null)
			ruler_params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		if (cursor != null) {
			// The cursor must already sit on a row that has the MARGIN_*, MARKERS and _id columns.
			ruler_params.topMargin = cursor.getInt(cursor
					.getColumnIndex("MARGIN_TOP"));
			ruler_params.leftMargin = cursor.getInt(cursor
					.getColumnIndex("MARGIN_LEFT"));
			ruler_params.rightMargin = cursor.getInt(cursor
					.getColumnIndex("MARGIN_RIGHT"));
			mRulerView.setLayoutParams(ruler_params);
			markers = cursor
					.getString(cursor
							.getColumnIndex("MARKERS"));
			_id = cursor.getLong(cursor
					.getColumnIndex("_id"));
		} else {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point screenSize = new Point();
			display.getSize(screenSize);
			// A new ruler starts a quarter of the screen down, e.g. 480 px on a 1920 px tall
			// screen.
			ruler_params.topMargin = screenSize.y / 4;
			mRulerView.setLayoutParams(ruler_params);
		}
		if (mSeekBar != null) {
			FrameLayout.LayoutParams sb_params = (FrameLayout.LayoutParams) mSeekBar
					.getLayoutParams();
			// Converts 50dp to pixels, e.g. 150 px at density 3. Subtracting the seek bar's
			// padding lines its track, not its padded edge, up with that offset.
			int px = (int) android.util.TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources()
							.getDisplayMetrics());
			Log.v(TAG, "ruler_params.leftMargin: " + ruler_params.leftMargin);
			sb_params.leftMargin = px - mSeekBar.getPaddingLeft();
			sb_params.rightMargin = px - mSeekBar.getPaddingRight();
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					TextView tv = (TextView) getRightHandleView().findViewById(
							R.id.reading);
					// Progress counts tenths of a percent, e.g. 425 reads "42.5%". Any value of
					// 1000 or more reads "100%".
					tv.setText(progress < 1000 ? String.format("%.1f%%",
							(float) progress / (float) 10) : "100%");
				}
			});
			View.OnClickListener listener = new View.OnClickListener() {
				// One listener instance serves all three views below, so they share this flag and
				// toggle the same state.
				boolean sb_on_top = false;

				@Override
				public void onClick(View v) {
					Log.v(TAG, "onClick");
					sb_on_top = !sb_on_top;
					mSeekBar.setVisibility(sb_on_top ? View.VISIBLE
							: View.GONE);
					if (sb_on_top) {
						FrameLayout.LayoutParams sb_params = (FrameLayout.LayoutParams) mSeekBar
								.getLayoutParams();
						Log.v(TAG,"onClick getLeftHandleView().getLayoutParams().width: " + getLeftHandleView().getLayoutParams().width);
						Log.v(TAG,"onClick mSeekBar.getPaddingLeft(): " + mSeekBar.getPaddingLeft());
						// The track's left edge is realigned with the left handle's width each
						// time the seek bar is shown.
						sb_params.leftMargin = getLeftHandleView()
								.getLayoutParams().width - mSeekBar.getPaddingLeft();
						mSeekBar.setLayoutParams(sb_params);
					}
					// The reading and the indicator alternate: exactly one of them is visible.
					getRightHandleView().findViewById(R.id.reading)
							.setVisibility(
									sb_on_top ? View.VISIBLE : View.GONE);
					getRightHandleView().findViewById(R.id.sb_indicator)
							.setVisibility(
									sb_on_top ? View.GONE : View.VISIBLE);
				}
			};
			getRightHandleView().setOnClickListener(listener);
			getRightHandleView().findViewById(R.id.reading)
					.setOnClickListener(listener);
			getRightHandleView().findViewById(R.id.sb_indicator)
					.setOnClickListener(listener);
		}
	}

	@Override
	public String toString() {
		return "Ruler [mRulerView=" + mRulerView + ", markers=" + markers
				+ ", _id=" + _id + "]";
	}

	public View getLeftHandleView() {
		return mRulerView.findViewById(R.id.leftHandle);
	}

	public View getRightHandleView() {
		return mRulerView.findViewById(R.id.rightHandle);
	}

	public View getBodyHandleView() {
		return mRulerView.findViewById(R.id.bodyHandle);
	}

	public View getRulerView() {
		return mRulerView;
	}

	public static String[] getMarkersStringArray(String _markers) {
		// Each single space, comma or hyphen splits the string, so doubled separators yield empty
		// tokens, e.g. "30,,10" gives "30", "", "10".
		return _markers.split("[\\s,-]");
	}

	public String[] getMarkersStringArray() {
		return getMarkersStringArray(this.markers);
	}

	public void invalidateMarkers(final Context context, boolean fixedPosition) {
		Log.v(TAG, "invalidateMarkers");
		String[] percentages = getMarkersStringArray();
		FrameLayout marker_container = (FrameLayout) mRulerView
				.findViewById(R.id.marker_container);
		marker_container.removeAllViews();
		int totalW;
		// Marker positions scale with the measured width, so call this after the container has
		// been measured. At width 0, every bar sits at x=0.
		totalW = marker_container.getMeasuredWidth();
		Log.v(TAG, "totalW = " + totalW);
		int c = 0;
		for (String percentage : percentages) {
			Log.v(TAG, "percentage: " + percentage);
			try {
				int perc = Integer.parseInt(percentage);
				// Values over 100 are skipped but still use up their colour slot.
				if (perc <= 100) {
					// Multiplying before dividing keeps integer precision, e.g. width 600 at 25
					// gives x=150.
					int posX = totalW * perc / 100;
					View marker = new View(context);
					// Five colours allow five markers; from the sixth on the index leaves the
					// array and the catch below drops them. Every token, empty or not, uses up
					// its slot's colour, so a marker keeps the colour of its editor field.
					marker.setBackgroundColor(Color.parseColor(_colors[c]));
					// Each bar is 5 px wide and as tall as the container.
					FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(5,
							ViewGroup.LayoutParams.MATCH_PARENT);
					p.topMargin = 0;
					p.leftMargin = posX;
					marker.setLayoutParams(p);
					marker_container.addView(marker);
					Log.v(TAG, "addView: " + percentage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			c++;
		}
		// A ruler in a fixed position shows its normalised marker list as a toast when tapped,
		// unless that list is empty.
		if (fixedPosition) {
			marker_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!getMarkerString().trim().equals("")) {
						Toast.makeText(context, getMarkerString(),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Normalises markers to ascending, hyphen-joined text, e.g. "80,20 50" gives "20-50-80". An
	 * unparseable token, such as an empty slot, is left out, so "30,,10" gives "10-30".
	 */
	public static String getMarkerString(String _marker) {
		String[] percentages = getMarkersStringArray(_marker);
		int[] percs = new int[percentages.length];
		int i = 0;
		for (String percentage : percentages) {
			try {
				percs[i] = Integer.parseInt(percentage);
				i++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Trims the array to the values actually parsed.
		percs = Arrays.copyOf(percs, i);
		Arrays.sort(percs);
		StringBuilder sb = new StringBuilder();
		for (int per : percs) {
			sb.append(per).append("-");
		}
		// Strips the final hyphen. Input with no numbers gives an empty string.
		return sb.toString().replaceAll("-*$", "");
	}

	public String getMarkerString() {
		return getMarkerString(this.markers);
	}

	public void destroy() {
		// From here on, any method that reaches mRulerView throws NullPointerException.
		mRulerView = null;
	}

	public void delete(Context context) {
		context.getContentResolver().delete(
				DataProvider.RULERS_CONTENT_URI,
				String.format("%s=?", "_id"),
				new String[] { String.valueOf(_id) });
	}

	public void save(Context context, String title, int theme)
			throws Exception {
		// Whitespace-only titles are rejected before anything is written.
		if (title.replaceAll("\\s+", "").length() == 0)
			throw new Exception("Ruler name should not be empty");
		ContentValues cv = new ContentValues();
		cv.put("TITLE", title);
		cv.put("MARKERS", markers);
		cv.put("THEME", theme);
		// The stored margins are whatever the view's layout params hold at the time of the call.
		FrameLayout.LayoutParams ruler_params = (FrameLayout.LayoutParams) mRulerView
				.getLayoutParams();
		cv.put("MARGIN_TOP",
				ruler_params.topMargin);
		cv.put("MARGIN_LEFT",
				ruler_params.leftMargin);
		cv.put("MARGIN_RIGHT",
				ruler_params.rightMargin);
		// Saving always marks the ruler visible and stamps the time, which puts it first in lists
		// sorted by LAST_MODIFY_TIME DESC.
		cv.put("STATUS", DataProvider.RulersTable.STATUS_VISIBLE);
		cv.put("LAST_MODIFY_TIME", new Date()
				.getTime());
		if (_id == -1) {
			Uri uri = context.getContentResolver()
					.insert(DataProvider.RULERS_CONTENT_URI, cv);// 插入
			if (uri == null) {// 是否插入成功
				throw new Exception("Can't insert to DB");// 抛出异常出来
			}
			_id = ContentUris.parseId(uri);
		} else {
			int affacted_rows = context
					.getContentResolver()
					.update(DataProvider.RULERS_CONTENT_URI,
							cv,
							String.format("%s=?", "_id"),
							new String[] { String.valueOf(_id) });
			// The update must change exactly one row. Any other count raises an exception.
			if (affacted_rows != 1) {
				throw new Exception("Can't update to DB");// 抛出异常出来
			}
		}
	}

	/**
	 * Uses this ruler's own _id. The static overload below takes an id directly.
	 */
	public void gone(Context context) {
		ContentValues cv = new ContentValues();
		cv.put("STATUS", DataProvider.RulersTable.STATUS_GONE);
		context.getContentResolver().update(
				DataProvider.RULERS_CONTENT_URI,
				cv,
				String.format("%s=?", "_id"),
				new String[] { String.valueOf(_id) });
	}

	static public void gone(Context context, long _id) {
		ContentValues cv = new ContentValues();
		cv.put("STATUS", DataProvider.RulersTable.STATUS_GONE);
		context.getContentResolver().update(
				DataProvider.RULERS_CONTENT_URI,
				cv,
				String.format("%s=?", "_id"),
				new String[] { String.valueOf(_id) });
	}

	static public void visible(Context context, long _id) {
		ContentValues cv = new ContentValues();
		cv.put("STATUS", DataProvider.RulersTable.STATUS_VISIBLE);
		context.getContentResolver().update(
				DataProvider.RULERS_CONTENT_URI,
				cv,
				String.format("%s=?", "_id"),
				new String[] { String.valueOf(_id) });
	}

	public static class Builder {
		/**
		 * The same view is handed to each ruler this builder creates. A null view means each ruler
		 * inflates its own.
		 */
		View rulerView = null;

		public Builder setRulerView(View rulerView) {
			this.rulerView = rulerView;
			return this;
		}

		public Ruler newInstance(Context context) {
			return new Ruler(this.rulerView, context, null);
		}

		public Ruler restoreInstance(Context context, Cursor cursor) {
			return new Ruler(this.rulerView, context, cursor);
		}
	}
}
