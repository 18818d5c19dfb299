/*
 * Lists active cat sheets, newest first, through a CursorLoader, each row showing dungeon,
 * difficulty and a thumbnail fetched with Volley. The loader restarts on every resume and after
 * sheets are suspended, so the list follows the provider. Tapping a row opens its SOURCE url in
 * WebContentActivity when MiniSkyozoraView supports it, and otherwise in an external viewer.
 * Long-press multi-select sets the checked sheets to suspended and exports the table to CSV. The
 * source label shows the stored PREF_LAST_UPDATE_AUTHORITY value and opens it when tapped.
 */
package com.garnolio.pndplus3.catsheets;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.inject.Inject;
import com.garnolio.pndplus3.BaseFragment;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.VolleySingleton;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.WebContentActivity;
import com.garnolio.pndplus3.miniskyozora.view.MiniSkyozoraView;

public class CatsheetFragment extends BaseFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor>,
		AbsListView.MultiChoiceModeListener {
	
	private static final String TAG = "CatsheetFragment";
	
	private static final int LOAD_ACTIVE_CATSHEET = 0;
	
	/**
	 * Request code that onActivityResult answers by opening the returned data uri in
	 * WebContentActivity.
	 */
	private static final int ACTION_PICK_CATSHEET = 764;
	
	@Inject
	SharedPreferences mSharedPreferences;
	
	TextView mEmpty;
	
	SimpleCursorAdapter mCatsheetAdapter;
	
	ListView mListView = null;
	
	TextView sourceFromText;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "data: "+data);
		switch (requestCode) {
		case ACTION_PICK_CATSHEET:
			// Only RESULT_OK is handled, and in that case data is expected to carry a uri.
			if (resultCode == Activity.RESULT_OK) {
				Intent webViewIntent = new Intent(getContext(), WebContentActivity.class);
				webViewIntent.setData(data.getData());
				startSlientActivity(webViewIntent);
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public int getSubNavigationDropDownArrayResId() {
		return -1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_catsheets, container, false);
		mListView = (ListView) rootView.findViewById(android.R.id.list);
		// With MULTIPLE_MODAL a long press starts an action mode, whose callbacks are the ones
		// implemented below.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListView.setMultiChoiceModeListener(this);
		sourceFromText = (TextView) rootView.findViewById(R.id.sourcefromtext);
		mEmpty = (TextView) rootView.findViewById(android.R.id.empty);
		PuzzleAlarmDBApp.getInstance().loadAdForMoney(rootView);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] from = new String[] { "DUNGEON",
				"DIFFICULTY" };
		// The adapter starts with no cursor; onLoadFinished supplies one. Flag 0 means the adapter
		// registers no auto-requery observer.
		mCatsheetAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.list_item_catsheet, null,
				from, new int[] { R.id.catsheet_dungeon,
					R.id.catsheet_title }, 0) {
			@Override
			public void bindView(View view, Context context, Cursor c) {
				super.bindView(view, context, c);
				// The image comes from the row's THUMBNAIL column through the shared Volley image
				// loader.
				NetworkImageView catsheet_thumbnail = (NetworkImageView) view.findViewById(R.id.catsheet_thumbnail);
				String thumbnail = c.getString(c.getColumnIndex("THUMBNAIL"));
				catsheet_thumbnail.setImageUrl(thumbnail, VolleySingleton.getInstance(context).getImageLoader());
				catsheet_thumbnail.setDefaultImageResId(R.drawable.ic_launcher_1mb);
			}
		};
		mListView.setAdapter(mCatsheetAdapter);
		mListView.setOnItemClickListener(this);
		mEmpty.setText(R.string.str_empty_catsheet);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Uses restartLoader rather than initLoader so the query runs again on every resume.
		getLoaderManager().restartLoader(LOAD_ACTIVE_CATSHEET, null, 
				this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		CursorLoader loader;
		switch (loaderID) {
		case LOAD_ACTIVE_CATSHEET:
			loader = new CursorLoader(getActivity(), DataProvider.CATSHEETS_CONTENT_URI, null,
					String.format("%s=?", "STATUS"),
					new String[] { String.valueOf(DataProvider.CatSheetTable.STATUS_ACTIVE) }, "TIME DESC");
			break;
		default:
			// An unknown loader id yields null.
			loader = null;
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor also closes the previous cursor.
		mCatsheetAdapter.changeCursor(cursor);
		// Exactly one of the list and the empty text is visible: with 0 rows only mEmpty shows.
		mListView.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
		mEmpty.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		// Without this preference the label keeps its layout text and gets no click listener.
		if (mSharedPreferences.contains("PREF_LAST_UPDATE_AUTHORITY")) {
			sourceFromText.setText(String.format(getString(R.string.str_source_from_text),
					mSharedPreferences.getString("PREF_LAST_UPDATE_AUTHORITY",
					null)));
			sourceFromText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent webIntent = new Intent(Intent.ACTION_VIEW);
					// The preference is read again at click time, so the latest stored value is
					// opened.
					webIntent.setData(Uri.parse(mSharedPreferences.getString("PREF_LAST_UPDATE_AUTHORITY",
							null)));
					startActivity(webIntent);
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCatsheetAdapter.changeCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Queries again by id instead of reading the adapter row, so a sheet suspended since the
		// list loaded opens nothing because the count is not 1.
		Cursor c = getContentResolver().query(DataProvider.CATSHEETS_CONTENT_URI,
				null, String.format("%s=? and %s=?", "_id", "STATUS"),
				new String[] { String.valueOf(id), String.valueOf(DataProvider.CatSheetTable.STATUS_ACTIVE) }, "TIME DESC");
		if (c.getCount() == 1) {
			c.moveToFirst();
			final String url = c.getString(c.getColumnIndex("SOURCE"));
			Intent intent;
			if (MiniSkyozoraView.isSupportedUrl(url)) {
				intent = new Intent(getContext(), WebContentActivity.class);
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
			}
			intent.setData(Uri.parse(url));
			startSlientActivity(intent);
		}
		c.close();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Relies on CursorAdapter's stable ids, which are the rows' _id values.
		long[] ids = mListView.getCheckedItemIds();
		for (long id : ids) {
			ContentValues cv = new ContentValues();
			// Suspended rows drop out of the loader's STATUS filter on the restart below.
			cv.put("STATUS", DataProvider.CatSheetTable.STATUS_SUSPENDED);
			getContentResolver().update(DataProvider.CATSHEETS_CONTENT_URI, cv, String.format("%s = ?", "_id"),
					new String[] { String.valueOf(id) });
			try {
				// The export runs inside the loop, so 3 checked sheets export 3 times. A failure
				// is only printed and the status update stays.
				DataProvider.CSVConvertHelper.exportToCSV(DataProvider.CATSHEETS_CONTENT_URI, "catsheets.csv", getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		getLoaderManager().restartLoader(LOAD_ACTIVE_CATSHEET, null, this);
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.menu_choice_items, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False means the menu was not changed.
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		// For example, with three rows checked the title reads "Selected (3)".
		mode.setTitle("Selected (" + mListView.getCheckedItemCount() + ")");
	}

	@Override
	public void onRefreshStarted(View view) {
		
	}
	
}
