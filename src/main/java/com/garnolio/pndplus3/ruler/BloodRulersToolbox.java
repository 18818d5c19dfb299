/*
 * Lists every stored ruler in a panel where a global toggle and per-row switches decide which
 * rulers are shown. On create it binds to BackgroundController and sends it the hide-rulers
 * message. It also counts visible rulers on a background thread to fill the status line. Adding a
 * ruler or tapping a row sets toEdit, opens EditRulerAct and finishes this panel. Finishing any
 * other way, with the overlay preference on and at least one visible ruler, sends the show-rulers
 * message before the service is unbound.
 */
package com.garnolio.pndplus3.ruler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.garnolio.pndplus3.BackgroundController;
import com.garnolio.pndplus3.BackgroundControllerConnection;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;

import roboguice.activity.RoboListActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * 切菜板
 */
@ContentView(R.layout.toolbox_blood_rulers_control_panel)
public class BloodRulersToolbox extends RoboListActivity implements
		CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "BloodRulers";
	/**
	 * Key of the global overlay switch. Every read defaults to true, so a fresh install counts as
	 * enabled.
	 */
	public static final String PREF_OVERLAY_RULERS = "PREF_OVERLAY_RULERS";
	@InjectView(android.R.id.text2)
	TextView text2;
	@InjectView(R.id.addBtn)
	ImageButton addBtn;
	@InjectResource(R.string.blood_ruler_status)
	String blood_ruler_status;
	@InjectView(R.id.content_frame)
	ViewGroup content_frame;
	@InjectView(R.id.toggle_rulers)
	ToggleButton toggle_rulers;
	@Inject
	SharedPreferences mSharedPreferences;
	/**
	 * Set just before leaving for the editor, so that onPause does not ask the controller to show
	 * rulers on that exit.
	 */
	private boolean toEdit = false;
	/**
	 * Bound in onCreate and unbound in onPause when the activity is finishing, else in onDestroy,
	 * so bind and unbind stay paired across ordinary pauses.
	 */
	private BackgroundControllerConnection mConnection = new BackgroundControllerConnection();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService(new Intent(BloodRulersToolbox.this,
				BackgroundController.class), mConnection, BIND_AUTO_CREATE);
		// Counts rows whose STATUS equals STATUS_VISIBLE off the main thread. The count is
		// formatted into blood_ruler_status for text2 once the task finishes.
		new AsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				Cursor c = getContentResolver().query(
						DataProvider.RULERS_CONTENT_URI,
						null,
						String.format("%s=?", "STATUS"),
						new String[] { String.valueOf(DataProvider.RulersTable.STATUS_VISIBLE) },
						"LAST_MODIFY_TIME DESC");
				final int count = c.getCount();
				c.close();
				return count;
			}
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				text2.setText(String.format(blood_ruler_status, result));
			};
		}.execute();// 查询可用切菜板数量
		final Display mDisplay = this.getWindowManager().getDefaultDisplay();
		// The panel takes 90% of the display height, e.g. a 1920 px display gives 1728 px.
		content_frame.getLayoutParams().height = (int) (mDisplay.getHeight() * .9);// .9滑板高度
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进行新的切菜板编辑
				toEdit = true;
				Intent i = new Intent(BloodRulersToolbox.this, EditRulerAct.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Together with NEW_TASK, the editor starts in a cleared task, and finish()
				// removes this panel as well.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();
			}
		});
		// Fetches all rulers whatever their STATUS, newest first. The adapter owns this cursor
		// until onDestroy swaps it out.
		Cursor c = getContentResolver().query(DataProvider.RULERS_CONTENT_URI,
				null, null, null,
				"LAST_MODIFY_TIME DESC");
		setListAdapter(new RulerAdapter(this, c));
		toggle_rulers.setChecked(mSharedPreferences.getBoolean(
				PREF_OVERLAY_RULERS, true));
		// The listener is attached after the saved state is restored, so setChecked here does not
		// write the preference back or rebind the list.
		toggle_rulers.setOnCheckedChangeListener(this);
		// onPause may send the matching show-rulers message when the panel finishes.
		mConnection.send(Message.obtain(null, BackgroundController.MSG_HIDE_RULERS));
		PuzzleAlarmDBApp.getInstance().loadAdForMoney(this);
	}

	/**
	 * Binds TITLE to the title view and MARKERS to the summary, then rewrites each row in
	 * bindView. Each row's switch writes its ruler's STATUS directly.
	 */
	public class RulerAdapter extends SimpleCursorAdapter implements
			CompoundButton.OnCheckedChangeListener {
		public RulerAdapter(Context context, Cursor cursor) {
			super(
					context,
					R.layout.list_item_blood_rulers_control_panel,
					cursor,
					new String[] { "TITLE", "MARKERS" },
					new int[] {
							android.R.id.title, android.R.id.summary }, 0);
			if (cursor != null) {
				cursor.setNotificationUri(getContentResolver(),
						DataProvider.RULERS_CONTENT_URI);
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			TextView summary = (TextView) view
					.findViewById(android.R.id.summary);
			// The raw MARKERS text is replaced by its normalised form, e.g. "80,20 50" is shown as
			// "20-50-80".
			summary.setText(Ruler.getMarkerString(summary.getText().toString()));
			view.setTag(cursor.getLong(cursor
					.getColumnIndex("_id")));
			Switch visibility_switch = (Switch) view
					.findViewById(R.id.visibility_switch);
			// Clearing the listener before setChecked stops a recycled row's new state from firing
			// onCheckedChanged and rewriting another ruler's STATUS.
			visibility_switch.setOnCheckedChangeListener(null);
			// Switches are disabled while the global toggle is off. The activity's toggle listener
			// rebinds every row so this is read again.
			visibility_switch.setEnabled(mSharedPreferences.getBoolean(
					PREF_OVERLAY_RULERS, true));
			visibility_switch
					.setChecked(cursor
							.getInt(cursor
									.getColumnIndex("STATUS")) == DataProvider.RulersTable.STATUS_VISIBLE);
			// The row's _id is stored as a Long, which onCheckedChanged casts back to long.
			visibility_switch
					.setTag(cursor.getLong(cursor
							.getColumnIndex("_id")));
			// A focusable child would take clicks from the row, and onListItemClick would stop
			// firing.
			visibility_switch.setFocusable(false);
			visibility_switch.setFocusableInTouchMode(false);
			visibility_switch.setOnCheckedChangeListener(this);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			Log.v(TAG, "id: " + buttonView.getTag() + " isChecked: "
					+ isChecked);
			// An unchecked switch sets the ruler to STATUS_GONE and a checked one sets it to
			// STATUS_VISIBLE, both through Ruler's static helpers.
			if (!isChecked) {
				Ruler.gone(this.mContext, (long) buttonView.getTag());
			} else {
				Ruler.visible(this.mContext, (long) buttonView.getTag());
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// commit() writes synchronously, so bindView reads the new value during the
		// notifyDataSetChanged rebind that follows.
		mSharedPreferences.edit().putBoolean(PREF_OVERLAY_RULERS, isChecked)
				.commit();
		((SimpleCursorAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a real finish, not an exit to the editor, and only while the global overlay is on.
		if (isFinishing() && !toEdit
				&& mSharedPreferences.getBoolean(PREF_OVERLAY_RULERS, true)) {
			int c = 0;
			Cursor cursor = getContentResolver()
					.query(DataProvider.RULERS_CONTENT_URI,
							null,
							String.format("%s=?", "STATUS"),
							new String[] { String.valueOf(DataProvider.RulersTable.STATUS_VISIBLE) },
							"LAST_MODIFY_TIME DESC");
			c = cursor.getCount();
			cursor.close();// 查询到可用的切菜板，则进行更新
			// Nothing is sent when no ruler is visible.
			if (c > 0)
				mConnection.send(Message.obtain(null, BackgroundController.MSG_SHOW_RULERS));
		}
		// Finishing unbinds here. Otherwise onDestroy does it, so each onCreate bind is paired
		// with exactly one unbind.
		if (isFinishing()) {
			// Detach our existing connection.
			unbindService(mConnection);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recreated without finishing (e.g. on rotation), the new instance binds again.
		if (!isFinishing()) {
			unbindService(mConnection);
		}
		// Closes the list's cursor.
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// 进行切菜板编辑
		super.onListItemClick(l, v, position, id);
		Log.v(TAG,"id: " + id);
		toEdit = true;
		Intent i = new Intent(this, EditRulerAct.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The list id is the cursor's _id column, so the editor receives the ruler's row id.
		i.putExtra("ruler_id", id);
		startActivity(i);
		finish();
	}
}
