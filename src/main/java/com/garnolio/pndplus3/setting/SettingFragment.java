/*
 * Builds the settings screen from XML and ties its entries to stored preferences and to other
 * parts of the app. onActivityCreated calls reloadScreen, which inflates the screen and then drops
 * the debug entries on non-debug builds or wires them up on debug builds. It also attaches
 * listeners that open the account dialog, launch an audio picker, and keep the date-format and
 * game summaries current. While the fragment is resumed it listens for preference changes: a new
 * account_type starts ClawerService and refreshes the account summaries, and the mini-account
 * switch either asks for a second account or clears it. Audio picked by the user comes back
 * through onActivityResult, which stores its uri and title and refreshes the music summary.
 */
package com.garnolio.pndplus3.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.garnolio.pndplus3.IBaseFragment;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.ClawerService;
import com.garnolio.pndplus3.clawer.DataProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, IBaseFragment
{
	PackageInfo myAppPkgInfo;
	/**
	 * str_today is read in onCreate because reloadScreen, which runs later in onActivityCreated,
	 * uses it to build the date-format summary.
	 */
	SharedPreferences mSharedPreferences;	String str_today;
	String pref_group_id_positive_summary;
	Handler handler = new Handler();
	protected static final String TAG = "SettingFragment";
	
	@Override
	public int getSubNavigationDropDownArrayResId() {
		return -1; // we should return a valid StringID from strings.xml when there is a sub navigation available
	}
	@Override
	public boolean isSubNavigationAvailable() {
		return false;
	}
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu, boolean isDrawerOpened) { }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The default shared preferences are read here and written by the mini-account and music
		// handlers below.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		str_today = getString(R.string.str_today);
		pref_group_id_positive_summary = getString(R.string.pref_group_id_positive_summary);
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// addPreferencesFromResource appends to the current screen, so a second call would add
		// every entry twice; reloadScreen is called only from here.
		reloadScreen();
		
		// 有設定過group id 的，才要show
		if(mSharedPreferences.getString("account_type", null) != null)
			showAllPreference();
	}

	@SuppressWarnings("deprecation")
	private void reloadScreen()
	{
		// Every key looked up below must exist in this XML, except the two music-selection
		// entries, which are null-checked. A missing date_format, game_to_enter, account_type or
		// enable_music entry throws when it is dereferenced.
		addPreferencesFromResource(R.xml.pref);
		
		// debug channel.
		if (!PuzzleAlarmDBApp.getInstance().isDebugBuild())
		{
			// These entries are removed only on non-debug builds. On debug builds,
			// enableDevFeatures looks up debug_log and padex, so those entries must remain there.
			getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("debug_log"));
			getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("padex"));
			getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("alpha_testing"));
		}
		else
			enableDevFeatures();
		
		
		// account_type
		getPreferenceScreen().findPreference("account_type").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Bundle args = new Bundle();
				// The dialog gets the key names to store under rather than values, so the same
				// dialog serves the main account here and the mini account with mini_group_id and
				// mini_color_id.
				args.putString("EXTRA_GROUP_KEY", "group_id");
				args.putString("EXTRA_COLOR_KEY", "color_id");
				// show account dialog
				getActivity().showDialog(MainDrawer.PICK_YOUR_GROUP_AND_COLOR, args);
				return true;
			}});

		
		
		
		// Sets the enable_music summary from the stored track title before the listeners are
		// attached.
		updateMusicDisplay();
		
		// music selection
		
	    Preference mMusicSelectionPreference1 = getPreferenceScreen().findPreference("music_selection_1");
	    
	    if(mMusicSelectionPreference1!=null){
			mMusicSelectionPreference1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				
				@SuppressLint("InlinedApi")
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					try
					{
						// Picks from the external audio collection; if no activity can handle the
						// intent, the exception is caught and a toast is shown instead.
						Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(i, REQUEST_MUSIC);
					}
					catch (Exception e){
						e.printStackTrace();
						Toast.makeText(getActivity(), "unsupported device", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
	
			});
	    }
	    
	    
	    Preference mMusicSelectionPreference2 = getPreferenceScreen().findPreference("music_selection_2");
	    
	    if(mMusicSelectionPreference2!=null){
			mMusicSelectionPreference2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				
				@SuppressLint("InlinedApi")
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					try
					{
						Intent intent = new Intent();
				        intent.setType("audio/*");
				        intent.setAction(Intent.ACTION_GET_CONTENT);
				        startActivityForResult(intent, REQUEST_MUSIC);
					}
					catch (Exception e){
						e.printStackTrace();
						Toast.makeText(getActivity(), "unsupported device", Toast.LENGTH_SHORT).show();
					}
	
					return true;
				}
	
			});
	    }

	    Preference mDateFormatPreference = getPreferenceScreen().findPreference("date_format");
	    	// The summary is shown for the stored value first, with "M/d (E)" as the fallback.
	    	// Afterwards the listener redraws it from newValue, and returning true lets the new
	    	// value be saved.
	    	updateDateFormatSummary(mDateFormatPreference, mSharedPreferences.getString("date_format", "M/d (E)"));
			mDateFormatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					updateDateFormatSummary(preference, newValue.toString());
					return true;
				}

	
			});
			
			
			
		Preference mGameToEnterPreference = getPreferenceScreen().findPreference("game_to_enter");	
		// The stored package name, or jp.gungho.padHT when none is stored, selects the summary
		// through updateGameToEnterSummary.
		updateGameToEnterSummary(mGameToEnterPreference, mSharedPreferences.getString("game_to_enter", "jp.gungho.padHT"));
		mGameToEnterPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				updateGameToEnterSummary(preference, newValue.toString());
				return true;
			}

		});
		
		  
	}
	
	private void updateGameToEnterSummary(Preference gamePreference, String packagename){

		String[] pref_game_to_enter_entries 	= getResources().getStringArray(R.array.pref_game_to_enter_entries);
		String[] pref_game_to_enter_values 		= getResources().getStringArray(R.array.pref_game_to_enter_values);
		
		// Only the first two entries are compared, so both arrays must hold at least two items. A
		// package name that matches neither entry leaves the summary unchanged.
		for(int i=0 ; i<2 ; i++)
			if(pref_game_to_enter_values[i].equals(packagename))
				gamePreference.setSummary(pref_game_to_enter_entries[i]);
	}
	
	private void updateDateFormatSummary(Preference dfPreference, String format){
		
			// Short weekday names come from the cantonese_weekdays array. DateFormatSymbols
			// indexes them by Calendar day, SUNDAY = 1 through SATURDAY = 7, so the array needs
			// eight items with index 0 unused. The default "M/d (E)" then renders as month/day
			// followed by that array's name for today.
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.TRADITIONAL_CHINESE);
			symbols.setShortWeekdays(getResources().getStringArray(R.array.cantonese_weekdays));
			dfPreference.setSummary(str_today + ": " + (new SimpleDateFormat(format, symbols).format(new Date())));
	}
	
	private void updateMusicDisplay(){
		String music_title = mSharedPreferences.getString("alarm_music_title", null);
		Log.v(TAG, "updateMusicDisplay" + music_title);
		
		SwitchPreference mEnableMusic = (SwitchPreference)getPreferenceScreen().findPreference("enable_music");
		
		// setSummaryOn only shows while the switch is on; without a stored title the summary falls
		// back to the string resource.
		if(music_title!=null)
			mEnableMusic.setSummaryOn(music_title);
		else
			mEnableMusic.setSummaryOn(R.string.pref_music_enable_summary_on);
	}
	
	private void enableDevFeatures(){
		// The padex debug entry logs, off the UI thread, the id, NAME and SOURCE of every row in
		// the pets provider whose TYPE1 is 7 or 8, ordered by _id. The click handler returns
		// false.
		final Preference mPadex = getPreferenceScreen().findPreference("padex");
		mPadex.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				new AsyncTask<String, Boolean, Boolean>(){

					@Override
					protected Boolean doInBackground(String... params)
					{
						Cursor cursor	= null;
						List<String> placeholders = Arrays.asList(new String[] {"7", "8"});
						// The two strings fill the two ? marks of the selection in order.
						String[] selectionArgs = placeholders.toArray(new String[placeholders.size()]);
						
						cursor = getActivity().getContentResolver().query(DataProvider.PETS_CONTENT_URI, null,
								String.format("%s = ? or %s = ?", "TYPE1", "TYPE1"),
								selectionArgs,
								"_id");
						
						// Cursor on each row of the data:
						while(cursor.moveToNext()){
							Log.v(TAG, String.format("\t%s %s\t%s",
									cursor.getString(cursor.getColumnIndex("_id")),
									cursor.getString(cursor.getColumnIndex("NAME")),
									cursor.getString(cursor.getColumnIndex("SOURCE"))));
						}
						cursor.close();
						
						
						return null;
					}
					
					/**
					 * Builds a comma-separated list of len SQL placeholders.
					 * @param len
					 * @return
					 */
					String makePlaceholders(int len) {
					    // Builds len comma-separated ? marks; for example len 3 gives "?,?,?" in a
					    // builder sized 3 * 2 - 1 = 5. A len below 1 throws.
					    if (len < 1) {
					        throw new RuntimeException("No placeholders");
					    } else {
					        StringBuilder sb = new StringBuilder(len * 2 - 1);
					        sb.append("?");
					        for (int i = 1; i < len; i++) {
					            sb.append(",?");
					        }
					        return sb.toString();
					    }
					}
					
				}.execute();
				
				return false;
			}});
		
		
	
		Preference debug = getPreferenceScreen().findPreference("debug_log");
		debug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				
				new AsyncTask<String, Boolean, Boolean>(){
					// Set in doInBackground and read in onPostExecute to find the same file again.
					String fileName = null;
							@Override
							protected Boolean doInBackground(String... params)
							{
								try
								{
									Log.v(TAG , "async write");
									
									// logcat -d dumps the current log buffer and exits, so the
									// read loop below ends when the output ends.
									Process process = Runtime.getRuntime().exec("logcat -d");
									BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
									
									// The millisecond timestamp gives each dump its own file;
									// because the name is new, opening the writer in append mode
									// still starts an empty file.
									fileName = "logcat_" + System.currentTimeMillis() + ".txt";
									Log.v(TAG, "fileName: " + fileName);
									
									// Writes to the app's external cache directory, where
									// onPostExecute looks for the file again.
									File outputFile = new File(getActivity().getExternalCacheDir(), fileName);
									Log.v(TAG, "outputFile: " + outputFile.getAbsolutePath());

									BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile, true));
									
									String line = "";
									while((line = bufferedReader.readLine()) != null){
										bw.write(line);
										bw.newLine();
									}
									
									bufferedReader.close();
									bw.close();
									return true;
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								// Any IOException makes the result false, and onPostExecute then
								// shows a failure toast.
								return false;
							}
					
							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								if(result){
								    Intent i = new Intent(Intent.ACTION_SEND);
								    i.setType("text/plain");
								    i.putExtra(Intent.EXTRA_EMAIL  		, new String[]{"debug@app.example"});
								    i.putExtra(Intent.EXTRA_SUBJECT		, "[Pnd Alarm] Debug log");
								    i.putExtra(Intent.EXTRA_TEXT   		, "My problem is");
								    
								    
						            File file = new File(getActivity().getExternalCacheDir(), fileName);
						            // The attachment is checked again before sending; if the file
						            // is missing or unreadable, the send chooser is not opened.
						            if (!file.exists() || !file.canRead()) {
						                Toast.makeText(getActivity(), "Attachment Error", Toast.LENGTH_SHORT).show();
						            }else{
						                Uri uri = Uri.parse("file://" + file);
						                i.putExtra(Intent.EXTRA_STREAM, uri);
						    		    startActivity(Intent.createChooser(i, "Send email..."));
						            }
								    
								}else{
									Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
								}
								
							}

						}.execute();
				
				// Returning true marks the click as handled.
				return true;
			}});
		
	}
	
	/**
	 * Shared request code for both music pickers; onActivityResult switches on it.
	 */
	private static final int REQUEST_MUSIC = 23947892;
	
	@Override public void onResume() {
	    // Listening only between onResume and onPause means changes made while the fragment is
	    // paused don't reach onSharedPreferenceChanged.
	    super.onResume();

	    // Set up a listener whenever a key changes
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
	    super.onPause();

	    // Unregister the listener whenever a key changes
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Any change to account_type starts a crawl, tagged with a reason extra, and refreshes the
		// account summaries.
		if(key.equals("account_type")){
			Intent mCrawlIntent = new Intent(getActivity(), ClawerService.class);
			mCrawlIntent.putExtra("reason", "account setting change");
			getActivity().startService(mCrawlIntent);
			showAllPreference();
		}else if(key.equals("mini_account_toggle")){
			
			// mini_account_toggle
			if(sharedPreferences.getBoolean(key, false)){
				// Switching the mini account on asks for it through the shared dialog, storing
				// under the mini keys.
				Bundle args = new Bundle();
				args.putString("EXTRA_GROUP_KEY", "mini_group_id");
				args.putString("EXTRA_COLOR_KEY", "mini_color_id");
				// show account dialog
				getActivity().showDialog(MainDrawer.PICK_YOUR_GROUP_AND_COLOR, args);
			}
			else{
				// keep main account, and set mini account to null
				String groupId 		= mSharedPreferences.getString("group_id", null);
				// When the switch is off, the main ids are written back unchanged, the mini ids
				// become null, and account_type is rebuilt. For group "3" and color "1",
				// String.format gives "3-1-null-null". If that commit changes account_type, this
				// listener runs again for that key and starts a crawl.
				String colorId 		= mSharedPreferences.getString("color_id", null);
				String mini_groupId = null;
				String mini_colorId = null;
				mSharedPreferences	.edit()
								.putString("group_id"	, groupId)
								.putString("color_id"	, colorId)
								.putString("mini_group_id", mini_groupId)
								.putString("mini_color_id"	, mini_colorId)
								.putString("account_type", String.format("%s-%s-%s-%s", groupId, colorId, mini_groupId, mini_colorId))
								.commit();
				
				// clear the mini account summary
				SwitchPreference mini_account_toggle = (SwitchPreference)findPreference("mini_account_toggle");
				// Clears the mini-account summary that showAllPreference set while the switch was
				// on.
				mini_account_toggle.setSummaryOn(null);
			}

		}
	}
	
	private void showAllPreference(){
		Preference groupPref = findPreference("account_type");
		// The summary format string takes the color id first and the group id second. The
		// mini-account summary is only rewritten while its switch is on.
		groupPref.setSummary(String.format(pref_group_id_positive_summary, mSharedPreferences.getString("color_id", null), mSharedPreferences.getString("group_id", null)));
		
		if(mSharedPreferences.getBoolean("mini_account_toggle", false))
			((SwitchPreference)findPreference("mini_account_toggle")).setSummaryOn(String.format(pref_group_id_positive_summary, mSharedPreferences.getString("mini_color_id", null), mSharedPreferences.getString("mini_group_id", null)));
		
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// music_title starts empty, so a cursor that yields no TITLE still leaves a string to
		// store.
		String music_title = "";
		switch(requestCode)
		{
			case REQUEST_MUSIC:
				try
				{
					// Get the track title for preference summary
					Log.v(TAG, "resultCode=" + resultCode);
					// A cancelled pick returns before updateMusicDisplay, so the summary stays as
					// it was.
					if(resultCode == Activity.RESULT_CANCELED)
						return;
					
					Uri uri = data.getData();
					Log.v(TAG, "uri: " + uri);
					
					String[] proj = { MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.DATA,
							MediaStore.Audio.AudioColumns.TITLE,
							MediaStore.Audio.AudioColumns.ARTIST,
					};
							
					@SuppressWarnings("deprecation")
					Cursor cursor = getActivity().managedQuery(uri, proj, null, null, null);
					cursor.moveToFirst();
					
					// Only the TITLE of the last row is kept.
					do{
						// If the cursor has no rows, getString throws; the catch below then skips
						// the save, and only the summary refresh still runs.
						int col_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
						music_title = cursor.getString(col_index);
					}while(cursor.moveToNext());

					Log.v(TAG, "artist_name: " + music_title);
					
					// Saving a track also switches enable_music on, so picking music enables it.
					mSharedPreferences	.edit()
										.putString("alarm_music_uri", uri.toString())
										.putString("alarm_music_title", music_title)
										.putBoolean("enable_music", true)
										.commit();
					// The activity would requery a managed cursor on its restart, so it lets it go first.
					getActivity().stopManagingCursor(cursor);
					// The activity stops managing the cursor before it is closed, so it will not
					// requery a closed cursor later.
					cursor.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Runs after both success and a caught failure, so the summary always matches the
				// stored title.
				updateMusicDisplay();
				break;
		}

	}
}
