/*
 * Attaches a team editor to a MiniSkyozoraView page. A popup menu lists the teams stored for the
 * current page URL and lets the user pick none, open a team or create one; the chosen teams row is
 * then loaded into text fields and a token input of pets. The pet gallery loader has to finish
 * before the team loader can resolve member codes against the pets array, so a flag defers the
 * team load until then. Collapsing the editor, pausing and sharing each run
 * SaveAndBackupTeamSystem, which writes the fields back to the provider and exports CSV backups.
 * Sharing also turns the stored row and its strategy comments into query parameters, shortens the
 * resulting URL over HTTP and offers it to a send chooser.
 */
package com.garnolio.pndplus3.miniskyozora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.google.inject.Inject;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.VolleySingleton;
import com.garnolio.pndplus3.catsheets.CatSheetToolbox;
import com.garnolio.pndplus3.catsheets.TeamImporter;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.view.MiniSkyozoraView;
import com.garnolio.pndplus3.padex.PetsPicker;
import com.garnolio.pndplus3.padex.nodes.PetsJson;
import com.garnolio.pndplus3.padex.nodes.PetsJson.Pet;
import com.garnolio.pndplus3.widget.PetsCompletionView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

/**
 * One instance is the page-view callback, token listener, token click listener and loader callback
 * all at once. onCreate, onPause, onActivityResult and onCreateDialog are plain methods here, not
 * overrides, so they run only when the host calls them.
 */
public class WebTeamLayer implements MiniSkyozoraView.MiniSkyozoraViewCallback, TokenCompleteTextView.TokenListener,
		LoaderManager.LoaderCallbacks<Cursor>, TokenCompleteTextView.OnTokenClickListener {
	/**
	 * Managed dialog id passed to Activity.showDialog in onUpdateComment and matched in
	 * onCreateDialog.
	 */
	private static final int DIALOG_UPDATE_COMMENT = 8376592;
	protected static final String TAG = "WebTeamLayer";
	/**
	 * Request codes for PetsPicker. onActivityResult uses them to choose between appending the
	 * picked pet and replacing the token at toBeChanged.
	 */
	protected static final int REQUEST_PETS_PICKER = 424;
	protected static final int REQUEST_PETS_Changer = 6798;
	/**
	 * Loader ids: the gallery loads every pets row, most recently picked first; the team loads the
	 * single teams row named by teamUri.
	 */
	private static final int LOAD_FULL_GALLERY = 0;
	private static final int LOAD_TEAM = 1;
	@Inject LayoutInflater mLayoutInflater;
	ImageButton team_button = null;
	@InjectView(R.id.miniSkyozoraView) private MiniSkyozoraView mMiniSkyozoraView;
	@InjectView(R.id.my_pets_input) PetsCompletionView my_pets_input;
	@InjectView(R.id.team_name_text) EditText team_name_text;
	@InjectView(R.id.team_stone_text) EditText team_stone_text;
	@InjectView(R.id.team_hp_text) EditText team_hp_text;
	@InjectView(R.id.team_recover_text) EditText team_recover_text;
	@InjectView(R.id.delete_team_button) Button delete_team_button;
	@InjectView(R.id.share_team_button) Button share_team_button;
	@InjectView(R.id.pet_picker) ImageView pet_picker;
	@InjectView(R.id.team_layer) ViewGroup team_layer;
	@InjectView(R.id.team_collapsed_resume_layer) LinearLayout team_collapsed_resume_layer;
	@InjectView(R.id.team_editor_layer) View team_editor_layer;
	@InjectView(R.id.team_action_row) ViewGroup team_action_row;
	@InjectView(R.id.anchor0) View anchor0;
	@InjectView(R.id.anchor1) View anchor1;
	@InjectView(R.id.anchor2) View anchor2;
	@InjectView(R.id.anchor3) View anchor3;
	@InjectView(R.id.anchor4) View anchor4;
	@InjectView(R.id.anchor5) View anchor5;
	/**
	 * Built in onCreate from anchor0 to anchor5, in that order. The index matches a token's
	 * position in my_pets_input, and onClick shows the mega menu at anchors[position].
	 */
	View[] anchors = null;
	@InjectView(R.id.dummy_name) TextView dummy_name;
	@InjectView(R.id.dummy_blood) TextView dummy_blood;
	@InjectView(R.id.team_name_row) ViewGroup team_name_row;
	@InjectView(R.id.team_power_row) ViewGroup team_power_row;
	@InjectResource(R.string.team_none) String team_none;
	@InjectResource(R.string.team_new) String team_new;
	@InjectResource(R.string.team_unknown_name) String team_unknown_name;
	@InjectResource(R.string.team_sure_to_delete) String team_sure_to_delete;
	@InjectResource(R.string.team_general_dialog_negative) String team_general_dialog_negative;
	@InjectResource(R.string.team_general_dialog_positive) String team_general_dialog_positive;
	@InjectResource(R.string.team_verification_six_pets_missing) String team_verification_six_pets_missing;
	@InjectResource(R.string.team_verification_team_name_missing) String team_verification_team_name_missing;
	@InjectResource(R.string.team_verification_stone_missing) String team_verification_stone_missing;
	@InjectResource(R.string.team_verification_hp_missing) String team_verification_hp_missing;
	@InjectResource(R.string.team_verification_team_record_missing) String team_verification_team_record_missing;
	@InjectResource(R.string.team_verification_strategy_missing) String team_verification_strategy_missing;
	@InjectResource(R.string.team_save_success) String team_save_success;
	@InjectResource(R.string.team_share_failed) String team_share_failed;
	@InjectResource(R.string.skyozora_catsheet_title_format) String skyozora_catsheet_title_format;
	/**
	 * True while the editor is folded into the summary row. The page touch listener reads it so
	 * that only the first touch after expanding collapses the editor again.
	 */
	private boolean bCollapsed = false;
	/**
	 * Set by the constructors and cleared on the main thread when onPause finds the activity
	 * finishing; invalidateTeamMenu returns early once it is null.
	 */
	Activity mActivity = null;
	LoaderManager mLoaderManager = null;
	/**
	 * Returns the host's loader manager, captured at construction, because this class is not
	 * itself an activity.
	 */
	private LoaderManager getSupportLoaderManager() {
		return mLoaderManager;
	}
	private ContentResolver getContentResolver() {
		return mActivity.getContentResolver();
	}
	/**
	 * Null means no team is selected. Otherwise its last path segment is the teams _id, and every
	 * query, update and delete on the current team selects by that segment.
	 */
	Uri teamUri = null;
	QuickAction quickAction = null;
	ArrayAdapter<Pet> adapter;
	/**
	 * Gallery of pets filled by the LOAD_FULL_GALLERY result, with an any-pet entry last. It stays
	 * null until then, and onActivityResult and the team load search it by string code.
	 */
	PetsJson.Pet[] pets;
	/**
	 * Each host type exposes getSupportLoaderManager, which is why there is one constructor per
	 * host instead of one taking Activity.
	 */
	public WebTeamLayer(CatSheetToolbox a) {
		this.mActivity = a;
		this.mLoaderManager = a.getSupportLoaderManager();
	}
	public WebTeamLayer(TeamImporter a) {
		this.mActivity = a;
		this.mLoaderManager = a.getSupportLoaderManager();
	}
	public WebTeamLayer(WebContentActivity a) {
		this.mActivity = a;
		this.mLoaderManager = a.getSupportLoaderManager();
	}
	public void destory() {
	}
	/**
	 * Set by onTeamChanged when a team is chosen before pets exists. The gallery branch of
	 * onLoadFinished then restarts LOAD_TEAM and clears it.
	 */
	boolean bRestartLoaderOnPetsReady = false;
	/**
	 * Empty hooks that run around every save task, from its onPreExecute and onFinally, so they
	 * fire whether the save succeeds or throws.
	 */
	protected void onStartSaveAndBackupTeamSystem() { }
	protected void onFinishSaveAndBackupTeamSystem() { }
	/**
	 * Created when this object is constructed and bound to that thread's looper. Worker-thread
	 * code and doDefaultTeamAvailable post UI work through it.
	 */
	Handler handler = new Handler();
	/**
	 * Writes the editor's name, stone, HP, recover and member tokens into the teams row whose _id
	 * is the last segment of teamUri, then backs up the teams and strategies tables to CSV. teamUri
	 * must be non-null before execute. Subclasses call super.call() first so they read the freshly
	 * saved row.
	 */
	public class SaveAndBackupTeamSystem extends RoboAsyncTask<Boolean> {

		public SaveAndBackupTeamSystem(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() throws Exception {
			super.onPreExecute();
			onStartSaveAndBackupTeamSystem();
		}
		@Override
		protected void onFinally() throws RuntimeException {
			onFinishSaveAndBackupTeamSystem();
		}
		/*
		 * This method is always called on worker thread
		 */
		@Override
		public Boolean call() throws Exception {
			// Members are stored as comma-joined code-mega pairs; for example, tokens with codes
			// 12 and 345 and megas 0 and 2 give "12-0,345-2". The LOAD_TEAM branch parses this
			// form back with ^(\d+)-(\d+)$.
			List<Object> objects = my_pets_input.getObjects();
			ContentValues values = new ContentValues();
			values.put("TITLE", team_name_text.getText().toString());
			StringBuilder pet_string_builder = new StringBuilder();
			for (Object obj : objects) {
				Pet pet = (Pet) obj;
				if (pet_string_builder.length() > 0) {
					pet_string_builder.append(",");
				}
				pet_string_builder.append(String.valueOf(pet.code)).append("-").append(pet.adhoc_mega);
			}
			values.put("MEMBERS", pet_string_builder.toString());
			values.put("STONE", team_stone_text.getText().toString());
			values.put("HP", team_hp_text.getText().toString());
			values.put("RECOVER", team_recover_text.getText().toString());
			Log.v(TAG, "getContentResolver(): " + String.valueOf(getContentResolver()));
			Log.v(TAG, "teamUri(): " + String.valueOf(teamUri));
			// The update goes through the table URI with an _id selection, so it touches at most
			// the one current row.
			getContentResolver().update(DataProvider.TEAMS_CONTENT_URI, values,
					String.format("%s = ?", "_id"),
					new String[]{teamUri.getLastPathSegment()});
			// Both tables are exported after every save, teams first and then strategies.
			DataProvider.CSVConvertHelper.exportToCSV(DataProvider.TEAMS_CONTENT_URI, "teams.csv", getContext());
			DataProvider.CSVConvertHelper.exportToCSV(DataProvider.STRATEGIES_CONTENT_URI, "strategies.csv", getContext());
			// Rebuilds the team menu so a changed title appears in it, on the main thread, since the
			// menu's popup and views belong to it (the task has a handler field of its own).
			WebTeamLayer.this.handler.post(new Runnable() {
				@Override
				public void run() {
					invalidateTeamMenu();
				}
			});
			return true;
		}
		
	};
	/**
	 * Must run before the other methods: it creates anchors and the first quickAction, looks up
	 * team_button and starts the gallery loader that fills pets.
	 */
	public void onCreate(Bundle savedInstanceState) {
		RoboGuice.getInjector(mActivity).injectMembersWithoutViews(this);
		RoboGuice.getInjector(mActivity).injectViewMembers(mActivity);
		team_button = (ImageButton)mActivity.findViewById(R.id.team_button);
		quickAction = new QuickAction(mActivity, QuickAction.VERTICAL);

		anchors = new View[]{anchor0, anchor1, anchor2, anchor3, anchor4, anchor5};
		// restartLoader rather than initLoader, so a fresh gallery query runs on each onCreate.
		getSupportLoaderManager().restartLoader(LOAD_FULL_GALLERY, null, this);
		share_team_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Share runs as a save subclass. super.call() stores the editor values first, so
				// the row queried below reflects what is on screen.
				new SaveAndBackupTeamSystem(mActivity) {
					String exception_msg = null; 
					String tiny_url = null;
					@Override
					public Boolean call() throws Exception {
						boolean ret = super.call();
						List<Object> objects = my_pets_input.getObjects();
						// Checks run in order and the first failure sets the toast message: six
						// members, then name, stone and HP, then that the team row exists. Recover
						// is not checked.
						if(objects.size() != 6) {ret = false; exception_msg = team_verification_six_pets_missing; }
						else if(team_name_text.getText() == null || team_name_text.getText().toString().length() == 0) {ret = false; exception_msg = team_verification_team_name_missing; }
						else if(team_stone_text.getText() == null || team_stone_text.getText().toString().length() == 0) {ret = false; exception_msg = team_verification_stone_missing; }
						else if(team_hp_text.getText() == null || team_hp_text.getText().toString().length() == 0) {ret = false; exception_msg = team_verification_hp_missing; }
						else {
							final Cursor team_cursor = mActivity.getContentResolver().query(
									DataProvider.TEAMS_CONTENT_URI, null, String.format("%s = ?", "_id"),
									new String[]{teamUri.getLastPathSegment()}, null);
							// Every teams column except _id becomes a query parameter on the page
							// URL; for example, a row with TITLE "A" adds TITLE=A.
							Uri.Builder builder = Uri.parse(mMiniSkyozoraView.getUrl()).buildUpon();
							if(team_cursor.getCount() == 1) {
								team_cursor.moveToFirst();
								for(int i = 0; i < team_cursor.getColumnCount(); i++) {
									if(!team_cursor.getColumnName(i).equals("_id"))
										builder.appendQueryParameter(team_cursor.getColumnName(i), team_cursor.getString(i));
								}
								// The share subject is TITLE + " vs " + DUNGEON + DIFFICULTY, with
								// no separator between dungeon and difficulty.
								extra_subject = team_cursor.getString(team_cursor.getColumnIndex("TITLE")) + " vs " +
										team_cursor.getString(team_cursor.getColumnIndex("DUNGEON")) +
										team_cursor.getString(team_cursor.getColumnIndex("DIFFICULTY"));
								team_cursor.close();
								final Cursor strategies_cursor = mActivity.getContentResolver().query(
										DataProvider.STRATEGIES_CONTENT_URI, null, String.format("%s=?", "TEAM_ID"),
										new String[]{teamUri.getLastPathSegment()}, null);
								// Each strategy row adds a parameter cw_<ROW_ID>=CONTENT. A team
								// with no strategy rows fails with the strategy-missing message
								// and is not shortened.
								if(strategies_cursor.getCount() > 0) {
									while (strategies_cursor.moveToNext()) {
										builder.appendQueryParameter("cw_" + strategies_cursor.getString(
												strategies_cursor.getColumnIndex("ROW_ID")),
												strategies_cursor.getString(strategies_cursor.getColumnIndex("CONTENT")));
									}
									strategies_cursor.close();
								} else {
									strategies_cursor.close(); ret = false; exception_msg = team_verification_strategy_missing;
									return ret;
								}
								// createTinyUrl blocks on the network, which is why this runs in
								// call(). Its "ERROR" fails the share; otherwise an extra encoded
								// path segment "pnd+" is appended to the shortened URL.
								tiny_url = createTinyUrl(builder.build().toString());
								if(tiny_url.equals("ERROR")) {ret = false; exception_msg = team_share_failed; return ret;}
								tiny_url = Uri.parse(tiny_url).buildUpon().appendEncodedPath("pnd+").build().toString();
							} else {
								team_cursor.close(); ret = false; exception_msg = team_verification_team_record_missing;
							}
						}
						return ret;
					}
					String extra_subject = null;
					@Override
					protected void onSuccess(Boolean ret) throws Exception {
						super.onSuccess(ret);
						// onSuccess runs on the main thread, so it either shows the failure
						// message or starts the chooser with the short URL and subject.
						if(!ret) {
							Toast.makeText(mActivity, exception_msg, Toast.LENGTH_SHORT).show();
						} else {
							final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, tiny_url);
							intent.putExtra(android.content.Intent.EXTRA_SUBJECT, extra_subject);
							mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share_team)));
						}
					}
					
				}.execute();
			}
		});
		delete_team_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete confirmation. The negative button only dismisses the dialog.
				new AlertDialog.Builder(mActivity).setMessage(team_sure_to_delete)
						.setNegativeButton(team_general_dialog_negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
					
				}).setPositiveButton(team_general_dialog_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Strategies are deleted before the team so that no strategy row keeps a
						// TEAM_ID that no longer exists.
						int deleted_strategies = getContentResolver().delete(DataProvider.STRATEGIES_CONTENT_URI, String.format("%s = ?", "TEAM_ID"),
								new String[]{teamUri.getLastPathSegment()});
						Log.v(TAG, "deleted_strategies: " + deleted_strategies);
						int deleted_teams = getContentResolver().delete(DataProvider.TEAMS_CONTENT_URI, String.format("%s = ?", "_id"),
								new String[]{teamUri.getLastPathSegment()});
						Log.v(TAG, "deleted_teams: " + deleted_teams);
						teamUri = null;
						// Clears AS_DEFAULT on every team of this page URL, as the menu's none
						// item does, so no team stays marked as the page's default.
						ContentValues values = new ContentValues();
						values.putNull("AS_DEFAULT");
						getContentResolver().update(DataProvider.TEAMS_CONTENT_URI, values, String.format("%s = ?", "DUNGEON_URL"),
								new String[]{mMiniSkyozoraView.getUrl()});
						// Passes the now-null teamUri to the view, as the menu item handler does
						// after each choice.
						mMiniSkyozoraView.refactor.setTeam(teamUri);						
					}
					
				}).show();
			}
		});
		pet_picker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(mActivity, PetsPicker.class);
		        mActivity.startActivityForResult(intent, REQUEST_PETS_PICKER);				
			}
		});
	}
	/**
	 * Saves, and so backs up, only when a team is open.
	 */
	public void onPause() {
		if(teamUri != null)
			new SaveAndBackupTeamSystem(mActivity) {
				@Override
				public Boolean call() throws Exception {
					boolean ret = super.call();
					// Only when the activity is finishing: each imported team's strategies are
					// deleted by its _id, then every imported team row is deleted.
					if(mActivity.isFinishing()) {
						// ensure NOT zombie strategies records
						Cursor cursor = getContentResolver().query(DataProvider.TEAMS_CONTENT_URI, null,
								String.format("%s = ?", "STATUS"), new String[]{String.valueOf(DataProvider.TeamsTable.STATUS_IMPORT)}, null);
						while(cursor.moveToNext()) {
							int deleted_strategies = getContentResolver().delete(DataProvider.STRATEGIES_CONTENT_URI, String.format("%s = ?", "TEAM_ID"),
									new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))});
							Log.v(TAG, "deleted_strategies: " + deleted_strategies);
						}
						cursor.close();
						getContentResolver().delete(DataProvider.TEAMS_CONTENT_URI, 
								String.format("%s = ?", "STATUS"), new String[]{String.valueOf(DataProvider.TeamsTable.STATUS_IMPORT)});
						// Backed up again so the backups leave out the removed imports.
						DataProvider.CSVConvertHelper.exportToCSV(DataProvider.TEAMS_CONTENT_URI, "teams.csv", getContext());
						DataProvider.CSVConvertHelper.exportToCSV(DataProvider.STRATEGIES_CONTENT_URI, "strategies.csv", getContext());
					}
					// Dropping these references makes later invalidateTeamMenu calls return early. They
					// are dropped on the main thread, after the menu rebuild that super.call() posted.
					if(mActivity.isFinishing()) {
						WebTeamLayer.this.handler.post(new Runnable() {
							@Override
							public void run() {
								mActivity = null;
								mLoaderManager = null;
							}});
					}
					return ret;
				}
			}.execute();
	}
	/**
	 * PetsPicker returns the chosen pet's code in the "code" extra, matched against pets by string
	 * code. A clone is added so that a later mega change on this token leaves the gallery entry
	 * and other tokens unchanged. An unmatched code adds nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PETS_PICKER:
	        if (resultCode == Activity.RESULT_OK) {
	            String code = data.getStringExtra("code");
	            try {
		            for (Pet pet : pets) {
		            	if(pet.getStrCode().equals(code)) {
		            		Pet ref_pet = (Pet)pet.clone();
		                	my_pets_input.addObject(ref_pet);
		                	break;
		            	}
					}
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
	        }
			break;
		case REQUEST_PETS_Changer:
			if (resultCode == Activity.RESULT_OK) {
	            String code = data.getStringExtra("code");
	            try {
	            	for (Pet pet : pets) {
		            	if(pet.getStrCode().equals(code)) {
		            		Pet ref_pet = (Pet)pet.clone();
		            		// Every token is removed, then re-added in order with the one at
		            		// toBeChanged replaced; for example, toBeChanged 2 with five tokens
		            		// puts the new pet third.
		            		List<Object> objects = my_pets_input.getObjects();
		            		for (Object obj : objects) {
		            			my_pets_input.removeObject(obj);
							}
		            		for (int i = 0; i < objects.size(); i++) {
		            			if(i == toBeChanged)
		            				my_pets_input.addObject(ref_pet);
		            			else
			            			my_pets_input.addObject(objects.get(i));
							}
		                	break;
		            	}
					}
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
	        }
			break;
		}
	}
	/**
	 * The team button stays hidden while a page downloads.
	 */
	public void onStartDownload() {
		if(team_button != null)
			team_button.setVisibility(View.GONE);
	}
	/**
	 * After a download, the button shows only for pages that support cat sheets, and the team
	 * layer is hidden otherwise. The menu is rebuilt for the new URL.
	 */
	public void onFinishDownload(boolean catSheetSupported) {
		if(team_button != null)
			team_button.setVisibility(catSheetSupported ? View.VISIBLE : View.GONE);
		if (!catSheetSupported)
			team_layer.setVisibility(View.GONE);
		invalidateTeamMenu();
	}
	/**
	 * Rebuilds the popup from the teams rows whose DUNGEON_URL equals the page URL. Action id 0 is
	 * none, each team uses its _id, and new uses the largest listed _id + 1; for example, rows 3
	 * and 7 make new 8. A radio icon marks the current choice.
	 */
	private void invalidateTeamMenu() {
		if(mMiniSkyozoraView.getUrl() == null || mActivity == null)
			return;
		quickAction = new QuickAction(mActivity, QuickAction.VERTICAL);
		// None shows as selected exactly when teamUri is null.
		ActionItem none_item = new ActionItem(0, team_none, teamUri != null ? 
			mActivity.getResources().getDrawable(R.drawable.btn_radio_off_holo_dark) :
			mActivity.getResources().getDrawable(R.drawable.btn_radio_on_holo_dark));
		quickAction.addActionItem(none_item);
		Cursor cursor = getContentResolver().query(DataProvider.TEAMS_CONTENT_URI, null, String.format("%s = ?", "DUNGEON_URL"),
				new String[]{mMiniSkyozoraView.getUrl()}, null);
		int greatest_id = 0;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				greatest_id = Math.max(greatest_id, cursor.getInt(cursor.getColumnIndex("_id")));
				int status = cursor.getInt(cursor.getColumnIndex("STATUS"));
				// Imported teams get an "(Import)" suffix after their title.
				ActionItem team_item = new ActionItem(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("TITLE"))+(status == DataProvider.TeamsTable.STATUS_IMPORT ? "(Import)" : ""));
				if(teamUri != null && teamUri.getLastPathSegment().equals(cursor.getString(cursor.getColumnIndex("_id")))) {
					team_item.setIcon(mActivity.getResources().getDrawable(R.drawable.btn_radio_on_holo_dark));
				} else {
					team_item.setIcon(mActivity.getResources().getDrawable(R.drawable.btn_radio_off_holo_dark));
				}
				quickAction.addActionItem(team_item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		quickAction.addActionItem(new ActionItem(greatest_id + 1, team_new, 
				mActivity.getResources().getDrawable(android.R.drawable.ic_menu_add)));
		// This id only identifies the menu item; the inserted row receives whatever _id the
		// provider assigns, and teamUri comes from insert.
		final int new_team_id = greatest_id + 1;
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override public void onItemClick(QuickAction source, int pos, int actionId) {
				// Choosing none clears AS_DEFAULT for every team of this page.
				if(actionId == 0) {
					teamUri = null;
					ContentValues values = new ContentValues();
					values.putNull("AS_DEFAULT");
					int updated = getContentResolver().update(DataProvider.TEAMS_CONTENT_URI, values, String.format("%s = ?", "DUNGEON_URL"),
							new String[]{mMiniSkyozoraView.getUrl()});
					Log.v(TAG, "team_none: " + updated);
				} else if(actionId == new_team_id) {
					ContentValues values = new ContentValues();
					values.put("TITLE", team_unknown_name);
					// The title format resource must have two groups: group 1 becomes DUNGEON and
					// group 2 DIFFICULTY. When it does not match, the whole page title fills both.
					Pattern titlePattern = Pattern.compile(skyozora_catsheet_title_format);
					Matcher matcher = titlePattern.matcher(mMiniSkyozoraView.getTitle());
					if(matcher.find()) {
						values.put("DUNGEON", matcher.group(1));
						values.put("DIFFICULTY", matcher.group(2));
					} else {
						values.put("DUNGEON", mMiniSkyozoraView.getTitle());
						values.put("DIFFICULTY", mMiniSkyozoraView.getTitle());
					}
					values.put("DUNGEON_URL", mMiniSkyozoraView.getUrl());
					// A fresh timestamp in AS_DEFAULT marks the team as chosen for this page; the
					// none item and delete clear it back to null.
					values.put("AS_DEFAULT", System.currentTimeMillis());
					teamUri = getContentResolver().insert(DataProvider.TEAMS_CONTENT_URI, values);
					Log.v(TAG, "team_new: " + String.valueOf(teamUri));
				} else {
					// An existing team is reopened by appending its id to the table URI, and its
					// AS_DEFAULT is restamped.
					teamUri = DataProvider.TEAMS_CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(actionId)).build();
					ContentValues values = new ContentValues();
					values.put("AS_DEFAULT", System.currentTimeMillis());
					int updated = getContentResolver().update(DataProvider.TEAMS_CONTENT_URI, values, String.format("%s = ?", "_id"),
							new String[]{teamUri.getLastPathSegment()});
					Log.v(TAG, "team_edit: " + updated);
				}
				mMiniSkyozoraView.refactor.setTeam(teamUri);
			}
		});
		// The click listener is set again so the button shows the quickAction just built, not an
		// older one.
		if(team_button != null)
			team_button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					quickAction.show(v);
				}
		});
	}
	/**
	 * A null uri empties the tokens and hides the editor. Otherwise the team row loads now if pets
	 * is ready, or after the gallery load finishes.
	 */
	public void onTeamChanged(Uri uri) {
		Log.v(TAG, "onTeamChanged: " + uri);
		teamUri = uri;
		invalidateTeamMenu();
		if(teamUri == null) {
			List<Object> objects = my_pets_input.getObjects();
    		for (Object obj : objects) {
    			my_pets_input.removeObject(obj);
			}
    		team_layer.setVisibility(View.GONE);
		} else {
			if(pets != null)
				getSupportLoaderManager().restartLoader(LOAD_TEAM, null, this);
			else
				bRestartLoaderOnPetsReady = true;
		}
	}
	/**
	 * Packs id, comment and title into the bundle that onCreateDialog reads under the same keys.
	 */
	public void onUpdateComment(int id, String current_comment, String title) {
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putString("current_comment", current_comment);
		bundle.putString("title", title);
		mActivity.showDialog(DIALOG_UPDATE_COMMENT, bundle);
	}
	/**
	 * The positive button upserts the strategy keyed by TEAM_ID and ROW_ID: it updates the row,
	 * and inserts one only when zero rows changed. It then asks the page script to refresh that
	 * comment row.
	 */
	public Dialog onCreateDialog(int id, final Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_UPDATE_COMMENT:
			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
			alert.setTitle(bundle.getString("title"));
			final EditText input = new EditText(mActivity);
			input.setText(bundle.getString("current_comment"));
			alert.setView(input);
			alert.setCancelable(false);
			alert.setPositiveButton(team_general_dialog_positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ContentValues values = new ContentValues();
				values.put("CONTENT", input.getText().toString());
				int updated = getContentResolver().update(DataProvider.STRATEGIES_CONTENT_URI, values, 
					String.format("%s=? and %s=?", "TEAM_ID", "ROW_ID"),
					new String[]{teamUri.getLastPathSegment(), String.valueOf(bundle.getInt("id"))});
				if(updated == 0) {
					// values still holds CONTENT; TEAM_ID and ROW_ID are added so the inserted row
					// carries its keys.
					values.put("CONTENT", input.getText().toString());
					values.put("TEAM_ID", teamUri.getLastPathSegment());
					values.put("ROW_ID", bundle.getInt("id"));
					getContentResolver().insert(DataProvider.STRATEGIES_CONTENT_URI, values);
				}
				mMiniSkyozoraView.post(new Runnable() {
					@Override
					public void run() {
						// Posted to the view so that loadUrl runs on the view's thread.
						mMiniSkyozoraView.loadUrl(String.format("javascript: updateCommentRowContent(%d);", new Object[]{bundle.getInt("id")}));
					}
				});
				// removeDialog drops the cached managed dialog so the next showDialog builds it
				// again from the new bundle; otherwise the old title and text would reappear.
				mActivity.removeDialog(DIALOG_UPDATE_COMMENT);
			}});
			alert.setNegativeButton(team_general_dialog_negative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mActivity.removeDialog(DIALOG_UPDATE_COMMENT);
			}});
			dialog = alert.create();
			break;
		}
		return dialog;
	}
	/**
	 * Posts to handler so that callers on any thread can report the default team; onTeamChanged
	 * then runs on the handler's thread.
	 */
	public void doDefaultTeamAvailable(final Uri uri) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onTeamChanged(uri);
			}});
	}
	/**
	 * Stamps LAST_ADHOC_PICK_TIME on the pets row whose _id is the pet code. The gallery loader
	 * sorts by this column descending, so recent picks come first on the next gallery load.
	 */
	@Override
	public void onTokenAdded(Object token) {
		PetsJson.Pet pet = (PetsJson.Pet) token;
		Log.v(TAG, "onTokenAdded: " + String.valueOf(pet));
		ContentValues cv = new ContentValues();
		cv.put("LAST_ADHOC_PICK_TIME", System.currentTimeMillis());
		getContentResolver().update(DataProvider.PETS_CONTENT_URI, cv, String.format("%s = ?", "_id"), new String[]{pet.getStrCode()});
	}
	@Override
	public void onTokenRemoved(Object token) {
	}
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		Loader<Cursor> ret = null;
		switch (loaderID) {
		case LOAD_FULL_GALLERY:
			ret = new CursorLoader(mActivity, DataProvider.PETS_CONTENT_URI,
					null, null, null,
					String.format("%s DESC, %s", "LAST_ADHOC_PICK_TIME", "_id"));
			break;
		case LOAD_TEAM:
			ret = new CursorLoader(mActivity, DataProvider.TEAMS_CONTENT_URI,
					null, String.format("%s = ?", "_id"),
					new String[]{teamUri.getLastPathSegment()}, null);
			break;
		}
		return ret;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOAD_FULL_GALLERY:
		{
			// One slot more than the row count, for the any-pet entry; for example, 300 rows give
			// 301 entries with any-pet at index 300.
			pets = new PetsJson.Pet[cursor.getCount() + 1];
			int i = 0;
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					pets[i++] = PetsJson.Pet.getInstance(cursor);
				} while (cursor.moveToNext());
			}
			pets[cursor.getCount()] = PetsJson.Pet.getAnyPet(mActivity);
			cursor.close();
	        // Each cell shows the pet's thumbnail by provider URI over the any_pet background,
	        // plus square mega icons loaded through Volley and sized to 1.2 times the title text
	        // size; for example, 20px text gives 24px icons.
	        adapter = new FilteredArrayAdapter<PetsJson.Pet>(mActivity, 
	        		R.layout.list_item_pet_cell, pets) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = mLayoutInflater.inflate(R.layout.list_item_pet_cell, parent, false);
                        }
                        PetsJson.Pet pet = getItem(position);
                        TextView pet_title = (TextView)convertView.findViewById(R.id.pet_title);
                        pet_title.setText(pet.name);
                        ((ImageView)convertView.findViewById(R.id.pet_thumbnail_cache)).setImageURI(
                        		Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, pet.getStrCode()));
                        ((ImageView)convertView.findViewById(R.id.pet_thumbnail_cache)).setBackgroundResource(R.drawable.any_pet);
                        LinearLayout pet_megas = (LinearLayout)convertView.findViewById(R.id.pet_megas);
                        TextView pet_megas_null = (TextView)convertView.findViewById(R.id.pet_megas_null);
                        String[] mega_urls = pet.getMegaUrls();
                        if(mega_urls != null) {
                        	pet_megas.removeAllViews();
                        	for (final String url : mega_urls) {
                        		NetworkImageView iv = new NetworkImageView(getContext());
                        		pet_megas.addView(iv, new LinearLayout.LayoutParams(
                        				(int)(pet_title.getTextSize() * 1.2), (int)(pet_title.getTextSize() * 1.2)));
                        		iv.setImageUrl(url, VolleySingleton.getInstance(mActivity).getImageLoader());
							}
							pet_megas.setVisibility(View.VISIBLE);
                        	pet_megas_null.setVisibility(View.GONE);
                        } else {
							pet_megas.setVisibility(View.GONE);
                        	pet_megas_null.setVisibility(View.VISIBLE);
                        }
                    	return convertView;
                    }
				@Override
				protected boolean keepObject(PetsJson.Pet obj, String mask) {
					return obj.getStrCode().startsWith(mask) || obj.name.contains(mask) ||
							(obj.passive_descr != null && obj.passive_descr.contains(mask)) ||
							(obj.active_descr != null && obj.active_descr.contains(mask)) ||
							(obj.keyword != null && obj.keyword.contains(mask));
				}};
				// The screen width is read so the suggestion dropdown can span the full screen.
				Point screenSize = new Point();
				Display display = mActivity.getWindowManager().getDefaultDisplay();
				display.getSize(screenSize);
	        my_pets_input.setAdapter(adapter);
	        my_pets_input.setTokenListener(this);
			my_pets_input.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.CustomClickAction);
			my_pets_input.setOnTokenClickListener(this);
	        my_pets_input.setDropDownWidth(screenSize.x);
	        
	        // A team chosen before the gallery was ready is loaded here, now that member codes can
	        // be resolved.
	        if(bRestartLoaderOnPetsReady) {
	        	getSupportLoaderManager().restartLoader(LOAD_TEAM, null, this);
	        	bRestartLoaderOnPetsReady = false;
	        }
		}
			break;
		case LOAD_TEAM:
			{
				String teamname = null;
				String teammember = null;
				String teamstone = null;
				String teamhp = null;
				String teamrecover = null;
				// With no row, or with teamUri null, the fields default to null and the status to
				// 0, which counts as editable.
				int team_status = 0;
				bCollapsed = false; // for (pre)setCollapsed
				if(teamUri != null) {
					Log.v(TAG, "teamUri: " + teamUri.toString());
					if(cursor.getCount() > 0) {
						cursor.moveToFirst();
						teamname = cursor.getString(cursor.getColumnIndex("TITLE"));
						teammember = cursor.getString(cursor.getColumnIndex("MEMBERS"));
						teamstone = cursor.getString(cursor.getColumnIndex("STONE"));
						teamhp = cursor.getString(cursor.getColumnIndex("HP"));
						teamrecover = cursor.getString(cursor.getColumnIndex("RECOVER"));
						team_status = cursor.getInt(cursor.getColumnIndex("STATUS"));
					}
					cursor.close();
				}
				team_name_text.setText(teamname);
				// Imported teams are read-only: the text fields lose touch focus, the picker and
				// token input are disabled, and delete and share are hidden.
				team_name_text.setClickable(team_status != DataProvider.TeamsTable.STATUS_IMPORT);
				team_name_text.setFocusableInTouchMode(team_status != DataProvider.TeamsTable.STATUS_IMPORT);
				team_stone_text.setText(teamstone);
				team_stone_text.setClickable(team_status != DataProvider.TeamsTable.STATUS_IMPORT);
				team_stone_text.setFocusableInTouchMode(team_status != DataProvider.TeamsTable.STATUS_IMPORT);
				team_hp_text.setText(teamhp);
				team_hp_text.setClickable(team_status != DataProvider.TeamsTable.STATUS_IMPORT);
				team_hp_text.setFocusableInTouchMode(team_status != DataProvider.TeamsTable.STATUS_IMPORT);
				team_recover_text.setText(teamrecover);				
				team_recover_text.setClickable(team_status != DataProvider.TeamsTable.STATUS_IMPORT);
				team_recover_text.setFocusableInTouchMode(team_status != DataProvider.TeamsTable.STATUS_IMPORT);
				pet_picker.setEnabled(team_status != DataProvider.TeamsTable.STATUS_IMPORT);
				delete_team_button.setVisibility(team_status == DataProvider.TeamsTable.STATUS_IMPORT ? View.GONE : View.VISIBLE);
				share_team_button.setVisibility(team_status == DataProvider.TeamsTable.STATUS_IMPORT ? View.GONE : View.VISIBLE);
				// Tokens are cleared first so that loading a team never adds to the previous
				// team's members.
				List<Object> objects = my_pets_input.getObjects();
				for (Object obj : objects) {
					my_pets_input.removeObject(obj);
				}
				if(teammember != null) {
					// Pairs that are malformed or whose code is not in pets are skipped and leave
					// a null in team_pets. setCollapsed then shows any_pet for that slot; six
					// pairs, for example "1-0,2-0,3-0,4-0,5-0,6-0", open the team collapsed.
					String[] pet_strings = teammember.split(",");
					Pet[] team_pets = new Pet[pet_strings.length];
					int i = 0;
					Pattern p = Pattern.compile("^(\\d+)-(\\d+)$");
					for (String pet_str : pet_strings) {
						Matcher m = p.matcher(pet_str);
						if(m.find()) {
							try {
					            String code = m.group(1);
					            for (Pet pet : pets) {
					            	if(pet.getStrCode().equals(code)) {
					            		Pet ref_pet = (Pet)pet.clone();
					            		ref_pet.adhoc_mega = Integer.parseInt(m.group(2));
					                	team_pets[i++] = ref_pet;
					                	my_pets_input.addObject(ref_pet);
					                	break;
					            	}
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
							}
						}
					}
					setCollapsed(pet_strings.length == 6, team_pets);
				} else {
					setCollapsed(false);
				}
				my_pets_input.setEnabled(team_status != DataProvider.TeamsTable.STATUS_IMPORT);
				team_layer.setVisibility(teamUri != null ? View.VISIBLE : View.GONE);
				// The first touch on the page while expanded collapses the editor. Returning false
				// lets the page still handle the touch.
				mMiniSkyozoraView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN
								&& !bCollapsed) {
							setCollapsed(true);
						}
						return false;
					}
				});
			}
			break;
		}
	}
	/**
	 * Ids of the six summary slots, in token order.
	 */
	int[] dummy_token_resids = new int[]{R.id.dummy_pet_0, R.id.dummy_pet_1, R.id.dummy_pet_2,
			R.id.dummy_pet_3, R.id.dummy_pet_4, R.id.dummy_pet_5};
	/**
	 * Mega badge drawables indexed by mega level 0 to 9, used both in the token mega menu and on
	 * the summary slots.
	 */
	int[] megas = new int[]{R.drawable.mega_0, R.drawable.mega_1,
			R.drawable.mega_2, R.drawable.mega_3,
			R.drawable.mega_4, R.drawable.mega_5,
			R.drawable.mega_6, R.drawable.mega_7,
			R.drawable.mega_8, R.drawable.mega_9,
			};
	/**
	 * Shorthand that fills the summary slots from the current tokens instead of a parsed list.
	 */
	private void setCollapsed(boolean bCollapsed) {
		setCollapsed(bCollapsed, null);
	}
	/**
	 * Collapsing fills six slots from team_pets or the current tokens, copies name and HP, and
	 * always starts a save. Expanding only swaps layer visibility. A slot whose lookup fails, for
	 * example with fewer than six tokens, falls back to the any_pet icon and an empty badge. A
	 * mega level equal to the pet's mega URL count shows a star, a level of 0 shows no badge, and
	 * any other level shows megas[level].
	 */
	private void setCollapsed(boolean bCollapsed, Pet[] team_pets) {
		this.bCollapsed = bCollapsed;
		if(this.bCollapsed) {
			List<Object> pets = my_pets_input.getObjects();
			for (int i = 0; i < 6; i++) {
				try {
					Pet pet = (Pet)(team_pets != null ? team_pets[i] : pets.get(i));
					((ImageView)mActivity.findViewById(dummy_token_resids[i]).findViewById(R.id.pet_thumbnail_cache)).setImageURI(
							Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, pet.getStrCode()));
					if(pet.adhoc_mega != 0) {
						((ImageView)mActivity.findViewById(dummy_token_resids[i]).findViewById(R.id.mega_hint)).setImageResource(
								pet.adhoc_mega != pet.getMegaUrls().length ? megas[pet.adhoc_mega] : R.drawable.mega_star);					
					} else {
						((ImageView)mActivity.findViewById(dummy_token_resids[i]).findViewById(R.id.mega_hint)).setImageBitmap(null);
					}
				} catch (Exception e) {
					((ImageView)mActivity.findViewById(dummy_token_resids[i]).findViewById(R.id.pet_thumbnail_cache)).setImageResource(R.drawable.any_pet);
					((ImageView)mActivity.findViewById(dummy_token_resids[i]).findViewById(R.id.mega_hint)).setImageBitmap(null);
				}
			}
			dummy_name.setText(team_name_text.getText().toString());
			// An empty HP field shows as "HP: -".
			dummy_blood.setText("HP: " + (team_hp_text.getText().toString().equals("") ? "-" : team_hp_text.getText().toString()));
			new SaveAndBackupTeamSystem(mActivity).execute();
		}
		team_editor_layer.setVisibility(bCollapsed ? View.GONE : View.VISIBLE);
		team_collapsed_resume_layer.setOnClickListener(bCollapsed ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCollapsed(false);
			}
		} : null);
		team_collapsed_resume_layer.setVisibility(bCollapsed ? View.VISIBLE : View.GONE);		
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	/**
	 * Token position saved before launching the replacement picker, and read by the
	 * REQUEST_PETS_Changer branch of onActivityResult.
	 */
	int toBeChanged = -1;
	@Override
	public void onClick(View view, ReplacementSpan span, final Object token) {
		if(token instanceof Pet) {
			final Pet pet = (Pet)token;
			final PetsCompletionView completionView = (PetsCompletionView)view;
			if(pet.getMegaUrls() != null && pet.getMegaUrls().length > 0) {
				final int anchorPos = completionView.getObjects().indexOf(token);
				if(anchorPos > 5) return;
				QuickAction quickAction = new QuickAction(mActivity, QuickAction.HORIZONTAL);
				final String[] mega_urls = pet.getMegaUrls();
				Log.v(TAG, "pet.mega_urls.length : " + mega_urls.length);
				if(mega_urls.length > 0 && !mega_urls[0].equals("")) {
					for (int i = 0; i < mega_urls.length; i++) {
						quickAction.addActionItem(new ActionItem(i, mActivity.getResources().getDrawable(megas[i])));
					}
					quickAction.addActionItem(new ActionItem(mega_urls.length, mActivity.getResources().getDrawable(R.drawable.mega_star)));
				}
				quickAction.addActionItem(new ActionItem(mega_urls.length + 1, 
						mActivity.getResources().getDrawable(android.R.drawable.ic_menu_search)));
				quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos, int actionId) {
						// Removing and re-adding every token forces each span to redraw with its
						// new adhoc_mega.
						if(actionId <= mega_urls.length) {
							pet.adhoc_mega = actionId;
							List<Object> objects = completionView.getObjects();
				    		for (Object obj : objects) {
				    			completionView.removeObject(obj);
							}
				    		for (Object obj : objects) {
				    			completionView.addObject(obj);
							}						
						} else {	// pick a replacement pet
					        Intent intent = new Intent(mActivity, PetsPicker.class);
					        toBeChanged = anchorPos;
					        mActivity.startActivityForResult(intent, REQUEST_PETS_Changer);	
						}
					}
				});
				quickAction.show(anchors[anchorPos]);
			}			
    	}
	}
	@Override
	public void onReceivedTitle(String title) {
	}
	/**
	 * Makes a blocking GET to the TinyURL create API with the URL-encoded original and returns the
	 * first line of the body. A non-200 status, an empty body or any IOException returns "ERROR"
	 * instead, which the share task checks for.
	 */
	public static String createTinyUrl(String original) {
		String tinyUrl = null;
		try {
   		 	HttpClient client = new DefaultHttpClient();
	        String urlTemplate = "http://tinyurl.com/api-create.php?url=%s"; 
	        String uri = String.format(urlTemplate, URLEncoder.encode(original));
	        HttpGet request = new HttpGet(uri);
	        HttpResponse response = client.execute(request);
	        HttpEntity entity = response.getEntity();
	        InputStream in = entity.getContent();
	        try {
	                StatusLine statusLine = response.getStatusLine();
	                int statusCode = statusLine.getStatusCode();
	                if (statusCode != 200) {
	                        String errorTemplate = "unexpected response: %d";
	                        String msg = String.format(errorTemplate, statusCode);
	                        throw new IOException(msg);
	                }
	                String enc = "utf-8";
	                Reader reader = new InputStreamReader(in, enc);
	                BufferedReader bufferedReader = new BufferedReader(reader);
	                tinyUrl = bufferedReader.readLine();
	                if (tinyUrl == null) {
	                        throw new IOException("empty response");
	                }
	                System.out.println("Created Url-"+tinyUrl);
	        } finally {
	                in.close();
	        }} catch (IOException e) {
	        	tinyUrl = "ERROR"; e.printStackTrace();}
		return tinyUrl;
	}
}
