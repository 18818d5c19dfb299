/*
 * Shows one active cat sheet at a time in a MiniSkyozoraView, picked from a spinner backed by a
 * cursor of active sheets, newest first. The chosen row id is saved in shared preferences under
 * "lastVisitedCatSheet". On the next start it is read back to preselect the spinner and to load
 * that sheet's SOURCE url straight away. Picking a different row queries that id again, loads its
 * url and updates the source label. Download, team, comment, dialog, loader and token callbacks
 * are all passed on to a WebTeamLayer, which this activity also drives through onCreate,
 * onActivityResult, onPause and onDestroy.
 */
package com.garnolio.pndplus3.catsheets;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.WebTeamLayer;
import com.garnolio.pndplus3.miniskyozora.view.MiniSkyozoraView;
import com.tokenautocomplete.TokenCompleteTextView;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.toolbox_catsheets)
public class CatSheetToolbox extends RoboFragmentActivity implements AdapterView.OnItemSelectedListener, MiniSkyozoraView.MiniSkyozoraViewCallback, TokenCompleteTextView.TokenListener, LoaderManager.LoaderCallbacks<Cursor>, TokenCompleteTextView.OnTokenClickListener {
	
	@Inject
	SharedPreferences mSharedPreferences;
	
	@Inject
	NotificationManager mNotificationManager;
	
	@InjectView(R.id.miniSkyozoraView)
	MiniSkyozoraView webContent;
	
	@InjectView(R.id.cat_sheet_choice_spinner)
	Spinner cat_sheet_choice_spinner;
	
	@InjectView(R.id.sourcefromtext)
	TextView sourcefromtext;
	
	@InjectView(R.id.editBtn)
	ImageButton editBtn;
	
	SimpleCursorAdapter adapter;

	WebTeamLayer mWebTeamLayer;
	
	private static final String TAG = "CatSheet";
	/**
	 * -1 means no sheet chosen yet. It is the preference default, and onItemSelected compares
	 * against it so that picking the same id again does not reload.
	 */
	long lastSelectedId = -1;
	
	public CatSheetToolbox() {
		super();
		// The layer is built with this activity. Its onCreate is only called at the very end of
		// onCreate, after the views are wired.
		mWebTeamLayer = new WebTeamLayer(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read after super.onCreate, since the injected preferences and views are only usable from
		// then on.
		lastSelectedId = mSharedPreferences.getLong("lastVisitedCatSheet", -1);
		webContent.setCachedCatSheetMode(true);
		webContent.setMiniSkyozoraViewCallback(this);
		// This cursor backs the spinner and is not closed by hand, because startManagingCursor
		// below ties it to the activity.
		Cursor c = getContentResolver().query(DataProvider.CATSHEETS_CONTENT_URI,
				null, String.format("%s=?", "STATUS"),
				new String[] { String.valueOf(DataProvider.CatSheetTable.STATUS_ACTIVE) }, "TIME DESC");
		// finish() does not end this method, so it returns after onNoCatsheetFound.
		if (c.getCount() == 0) {
			c.close();
			onNoCatsheetFound();
			return;
		}
		startManagingCursor(c);
		String[] from = new String[] { "DUNGEON",
						 "DIFFICULTY" };
		// DUNGEON is shown in text2 and DIFFICULTY in text1, so the column order and the view
		// order are crossed on purpose.
		adapter = new SimpleCursorAdapter(this,
							  R.layout.spinner_catsheet_toolbox_item_view, c,
							  from, new int[] { android.R.id.text2,
									  android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		cat_sheet_choice_spinner.setAdapter(adapter);
		// Walks every row looking for the stored id. If none matches, for example when the id is
		// -1 or that sheet is no longer active, the spinner stays on position 0.
		for (int i = 0; i < cat_sheet_choice_spinner.getCount(); i++) { 
			Cursor value = (Cursor) cat_sheet_choice_spinner.getItemAtPosition(i); 
			long id = value.getLong(value.getColumnIndex("_id")); 
			if (id == lastSelectedId) {
				cat_sheet_choice_spinner.setSelection(i);
			}
		}
			
		// The listener is attached after the preselection. When it later reports the stored id,
		// the lastSelectedId check stops a second load.
		cat_sheet_choice_spinner.setOnItemSelectedListener(this);
		// Loads the stored sheet directly, but only if it is still active. With a stored id of -1
		// or a suspended sheet the count is 0, and no url is loaded.
		Cursor prefetch = getContentResolver().query(DataProvider.CATSHEETS_CONTENT_URI,
				null, String.format("%s=? and %s=?", "_id", "STATUS"),
				new String[] { String.valueOf(lastSelectedId), String.valueOf(DataProvider.CatSheetTable.STATUS_ACTIVE) }, "TIME DESC");
		if (prefetch.getCount() == 1) {
			prefetch.moveToFirst();
			final String url = prefetch.getString(prefetch.getColumnIndex("SOURCE"));
			webContent.loadSkyozoraUrl(url);
			sourcefromtext.setText(String.format(getString(R.string.str_source_from_url), url));
		}
		prefetch.close();
		sourcefromtext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v;
				// replace the heading xxx:
				String url = tv.getText().toString().replaceAll("^\\S+\\s+", "");
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setData(Uri.parse(url));
				startActivity(webIntent);
			}
		});
			
		editBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CatSheetToolbox.this, MainDrawer.class);
				intent.putExtra("EXTRA_REASON", R.string.cat_sheet_warning_no_more);
				startActivity(intent);
				finish();
			}
		});
		// Returning true stops the WebView from navigating itself, so every link tapped in the
		// sheet opens through an external ACTION_VIEW intent instead.
		webContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setData(Uri.parse(url));
				startActivity(webIntent);
				return true;
			}
		});
		Display mDisplay = getWindowManager().getDefaultDisplay();
		// Sets the web view height to 90% of the display height, for example 1920 px gives 1728.
		webContent.getLayoutParams().height = (int) (mDisplay.getHeight()*0.9);
		mWebTeamLayer.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mWebTeamLayer.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reached when no active sheet exists. FLAG_ACTIVITY_SINGLE_TOP reuses a MainDrawer that is
	 * already on top instead of stacking a new one.
	 */
	protected void onNoCatsheetFound() {
		Toast.makeText(this, R.string.cat_sheet_warning_empty_list, Toast.LENGTH_LONG).show();
		Intent mainIntent = new Intent(this, MainDrawer.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mainIntent.putExtra("EXTRA_REASON", R.string.cat_sheet_warning_no_more);
		startActivity(mainIntent);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is stored against the current sheet id, which is -1 if nothing was
		// chosen.
		webContent.saveScrollPosition(lastSelectedId);
		mWebTeamLayer.onPause();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "onItemSelected: " + id);
		if (lastSelectedId != id) {
			// commit writes synchronously, so the choice is saved before the sheet starts loading.
			mSharedPreferences.edit().putLong("lastVisitedCatSheet", id).commit();
			lastSelectedId = id;
			Cursor c = getContentResolver().query(DataProvider.CATSHEETS_CONTENT_URI,
				null, String.format("%s=? and %s=?", "_id", "STATUS"),
				new String[] { String.valueOf(id), String.valueOf(DataProvider.CatSheetTable.STATUS_ACTIVE) }, "TIME DESC");
			// Content is replaced only when exactly one active row matches. If the sheet was
			// suspended meanwhile, the old content stays while lastSelectedId already points to
			// the new id.
			if (c.getCount() == 1) {
				c.moveToFirst();
				final String url = c.getString(c.getColumnIndex("SOURCE"));
				webContent.loadSkyozoraUrl(url);
				sourcefromtext.setText(String.format(getString(R.string.str_source_from_url), url));
			}
			c.close();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Toast.makeText(this, "Please select a sheet", Toast.LENGTH_SHORT).show();
	}
	
	
	
	@Override
	public void onStartDownload() {
		mWebTeamLayer.onStartDownload();
	}

	@Override
	public void onFinishDownload(boolean catsheetsupported) {
		Log.v(TAG, "catsheetsupported: "+catsheetsupported);
		mWebTeamLayer.onFinishDownload(catsheetsupported);
	}

	@Override
	public void onReceivedTitle(String title) {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebTeamLayer.destory();
	}

	@Override
	public void onTeamChanged(Uri teamUri) {
		mWebTeamLayer.onTeamChanged(teamUri);
	}

	@Override
	public void onUpdateComment(int id, String current_comment, String title) {
		mWebTeamLayer.onUpdateComment(id, current_comment, title);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return mWebTeamLayer.onCreateDialog(id, args);
	}

	@Override
	public void doDefaultTeamAvailable(Uri teamUri) {
		mWebTeamLayer.doDefaultTeamAvailable(teamUri);
	}

	@Override
	public void onClick(View token, ReplacementSpan span, Object tokenObject) {
		mWebTeamLayer.onClick(token, span, tokenObject);
	}

	/**
	 * Every loader callback goes to the team layer. The spinner uses the managed cursor from
	 * onCreate, not a loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
		return mWebTeamLayer.onCreateLoader(loaderID, bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mWebTeamLayer.onLoadFinished(loader, cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mWebTeamLayer.onLoaderReset(loader);
	}

	@Override
	public void onTokenAdded(Object token) {
		mWebTeamLayer.onTokenAdded(token);
	}

	@Override
	public void onTokenRemoved(Object token) {
		mWebTeamLayer.onTokenRemoved(token);
	}
	
}
