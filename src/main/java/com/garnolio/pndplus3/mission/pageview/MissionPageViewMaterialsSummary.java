/*
 * Shows the user's saved missions as one card per pin type, each card listing the total count of
 * every material those missions need, checked against upcoming event schedules. Loading is a chain
 * of cursor loaders started from initView: a pet query checks for pets whose thumbnail is not
 * cached, then the near schedules are read, then the mission list is read and totalled. Each card
 * then gets its own MaterialLoader, which builds the material item views on a background thread
 * and hands them to callback to fill the card's grid. A content observer on the missions URI
 * restarts the chain from the schedule step, so edits and deletions rebuild every card.
 */
package com.garnolio.pndplus3.mission.pageview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.nodes.EventSchedule;
import com.garnolio.pndplus3.mission.MissionPageViewHolderDelegate;
import com.garnolio.pndplus3.mission.nodes.AbsMission;
import com.garnolio.pndplus3.mission.nodes.EvolutionMission;
import com.garnolio.pndplus3.mission.nodes.GrowthMission;
import com.garnolio.pndplus3.padex.nodes.PetsJson;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardExpand;
import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;
import it.gmariotti.cardslib.library.view.CardView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import junit.framework.Assert;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * Handles the three chained cursor queries itself; the per-card material loaders report to the
 * separate callback field instead.
 */
public class MissionPageViewMaterialsSummary extends AbsMissionPageView implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = "MaterialsSummaryView";
	/**
	 * Loader ids for the chained queries. REQUEST_MATERIAL_BY_TYPE is a base that each card adds
	 * its pin type to, which gives one loader id per pin type.
	 */
	private static final int REQUEST_PADEX_THUMBNAIL_CACHE = 67841;
	private static final int REQUEST_MISSION_LIST = 9234;
	private static final int REQUEST_MATERIAL_BY_TYPE = 567876;
	private static final int REQUEST_NEAR_SCHEDULE = 13242;
	
	
	/**
	 * Must be set through setLoaderManager before initView runs, because initView and the observer
	 * restart loaders through it.
	 */
	LoaderManager mLoaderManager = null;
	
	/**
	 * Indexed by pin type. Each entry maps a material id to its summed count, and stays null when
	 * no mission of that pin type adds a count. The array is rebuilt on every mission list load.
	 */
	SparseIntArray[] material_counts = null;
	/**
	 * Missions keyed by pin type, including missions that add no material count. Read when a
	 * card's expand area is built.
	 */
	SparseArray<Vector<AbsMission>> material_missions = null;
	/**
	 * Starts empty, so a material loader created before any schedule load still has a list to
	 * scan.
	 */
	Vector<EventSchedule> near_schedules = new Vector<EventSchedule>();
	
	public MissionPageViewMaterialsSummary(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	public MissionPageViewMaterialsSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MissionPageViewMaterialsSummary(Context context) {
		super(context);
	}
	/**
	 * Holds the generated cards. It is cleared and refilled on each mission list load.
	 */
	LinearLayout card_group;
	ScrollView card_scrollview;
	@InjectResource(R.string.mission_empty_text)
	String mission_empty_text;
	@InjectResource(R.array.pin_type_text)
	String[] pin_type_text;
	@Override
	public void initView(Context context) {
		super.initView(context);
		// Inflated with this view as parent and attached, so the findViewById calls below can find
		// the card container.
		LayoutInflater.from(context).inflate(R.layout.compound_view_missions_page, this, true);
		card_group = (LinearLayout)findViewById(R.id.card_group);
		card_scrollview = (ScrollView)findViewById(R.id.card_scrollview);
		// Starts the load chain: thumbnail check, then near schedules, then the mission list. Each
		// step's onLoadFinished starts the next one.
		mLoaderManager.restartLoader(REQUEST_PADEX_THUMBNAIL_CACHE, null, this);
		PuzzleAlarmDBApp.getInstance().loadAdForMoney(this);
	}
	@Override
	public void setLoaderManager(LoaderManager loaderManager) {
		mLoaderManager = loaderManager;
	}
	@Override
	public void unregisterMissionListener() {
		super.unregisterMissionListener();
		// Stops the mission observer, so later mission edits no longer restart the load chain for
		// this view.
		getContext().getContentResolver().unregisterContentObserver(mMissionObserver);
	}
	/**
	 * The handler is created on the thread that builds this view, so onChange runs on that thread
	 * rather than on the provider's thread.
	 */
	Handler handler = new Handler();
	ContentObserver mMissionObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Restarts from the schedule step rather than the mission list. This way the schedules
            // are fresh before the mission list reloads and the cards are rebuilt.
            mLoaderManager.restartLoader(REQUEST_NEAR_SCHEDULE, null, MissionPageViewMaterialsSummary.this);
        }
	};
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
		CursorLoader loader = null;
		switch (loaderID) {
    	// Selects pets whose THUMBNAIL_CACHED column is 0. Only the row count is used.
    	case REQUEST_PADEX_THUMBNAIL_CACHE:
			loader = new CursorLoader(getContext(),
														DataProvider.PETS_CONTENT_URI,
														null,
														String.format("%s == 0", "THUMBNAIL_CACHED"),
														new String[]{},
														"_id");
			break;
    	case REQUEST_NEAR_SCHEDULE:
    		// comparator and condition are spliced into the selection text below, which gives
    		// END_TIME - TIME < limit and TIME < upperBound.
    		String comparator = "<";
    		String condition = "and";
    		// Moves the current moment back to local midnight, then drops any leftover
    		// milliseconds by rounding down to whole seconds.
    		Date today = new Date();
			today.setHours(0);
			today.setMinutes(0);
			today.setSeconds(0);
			today.setTime((today.getTime()/1000L)*1000L);
			long upperBound = 0L;
    		// With the default numOfDays of 2, upperBound is midnight + 2 * 86400000 - 3600000 =
    		// midnight + 169200000 ms, which is 23:00 on the next day. The else branch adds one
    		// more day and applies only when the hour still reads 23 after setHours(0).
    		if (today.getHours() < 23){
	    		upperBound = today.getTime()
	    		+86400000L * mSharedPreferences.getInt("numOfDays", 2)
	    		-3600000L;
	    	}else{
		    	upperBound = today.getTime()
				+86400000L * (mSharedPreferences.getInt("numOfDays", 2)+1)
				-3600000L;
		    }
    		Log.v("MaterialsSummaryView", "upperBound : " + upperBound);
    		// Keeps active schedules that meet all of these: group and color match either saved id
    		// or are unset, the span is shorter than INTERVAL_LIMITED_DUNGEON, the start is before
    		// upperBound, the type is not a hidden dungeon, and the end has not passed. With
    		// passed_dungeon set, the end bound becomes 0, so ended schedules are kept too. Rows
    		// are ordered by TYPE, then END_TIME.
    		loader = new CursorLoader(getContext(),
														DataProvider.SCHEDULES_CONTENT_URI,
														null,
														String.format("%s = ? and (%s = ? or %s = ? or %s is null) and (%s = ? or %s = ? or %s is null) and ((%s - %s %s %d) %s (%s %s %d)) and (%s <> %d) and (%s >= ?)",
																		"STATUS",
																		"GROUP_ID",
																		"GROUP_ID",
																		"GROUP_ID",
																		"COLOR_ID",
																		"COLOR_ID",
																		"COLOR_ID",
																		"END_TIME",
																		"TIME",
																		comparator,
																		Long.valueOf(EventSchedule.INTERVAL_LIMITED_DUNGEON),
																		condition,
																		"TIME",
																		comparator,
																		upperBound,
																		"TYPE",
																		DataProvider.ScheduleTable.TYPE_HIDDEN_DUNGEON,
																		"END_TIME"),
														new String[]{
															String.valueOf(DataProvider.ScheduleTable.STATUS_ACTIVE),
															mSharedPreferences.getString("group_id", ""),
															mSharedPreferences.getString("mini_group_id", ""),
															mSharedPreferences.getString("color_id", ""),
															mSharedPreferences.getString("mini_color_id", ""),
															String.valueOf(mSharedPreferences.getBoolean("passed_dungeon", false)?0L:System.currentTimeMillis())
														}, "TYPE, END_TIME");
    		break;
    	default : 
			// REQUEST_MISSION_LIST and any other unmatched id land here. They load every mission,
			// ordered by PINNED, then LIST_ORDER, then _id.
			Log.v(TAG, "REQUEST_MISSION_LIST");
			loader = new CursorLoader(getContext(),
														DataProvider.MISSIONS_CONTENT_URI,
														null,
														null,
														null,
														String.format("%s, %s, %s",
														"PINNED",
														"LIST_ORDER",
														"_id"));
			break;
		}
		return loader;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case REQUEST_NEAR_SCHEDULE:
			// A fresh list each load; the material loaders of earlier cards keep reading theirs.
			near_schedules = new Vector<EventSchedule>();
			while(cursor.moveToNext()){
				near_schedules.add(EventSchedule.createInstance(cursor));
			}
			cursor.close();
			// The mission list loads only after the schedules are in place, so every new
			// MaterialLoader receives this list.
			mLoaderManager.restartLoader(REQUEST_MISSION_LIST, null, this);
			break;
		case REQUEST_PADEX_THUMBNAIL_CACHE:
			Log.v(TAG, "REQUEST_PADEX_THUMBNAIL_CACHE: "+cursor.getCount());
			// Any uncached thumbnail is reported to the delegate. The chain continues either way.
			if (cursor.getCount()>0)mMissionPageViewHolderDelegate.onPetThumbnailCacheNotAvailable();
			cursor.close();
			mLoaderManager.restartLoader(REQUEST_NEAR_SCHEDULE, null, this);
			break;
		default :
			// Rows that throw while being parsed are remembered by _id instead of stopping the
			// load.
			Vector<AbsMission> missions = new Vector<AbsMission>();
			Vector<Long> wrong_records = new Vector<Long>();
			while(cursor.moveToNext()){
				try{
					missions.add(AbsMission.getInstanceByCursor(cursor));
				}catch (Exception e){
					e.printStackTrace();
					wrong_records.add(cursor.getLong(cursor.getColumnIndex("_id")));
				}
			}
			cursor.close();
			// Unparseable rows are deleted one at a time. The notifyChange that follows fires
			// mMissionObserver if an earlier load registered it, which reloads the list without
			// those rows.
			if(wrong_records.size()>0){
				for(Long id : wrong_records){
					getContext().getContentResolver().delete(DataProvider.MISSIONS_CONTENT_URI,
							String.format("%s=?", "_id"),
							new String[]{
								String.valueOf(id)
							});
				}
				getContext().getContentResolver().notifyChange(DataProvider.MISSIONS_CONTENT_URI, null);
			}

			Log.v(TAG, "missions.size(): " + missions.size());
			// Both collections are indexed by mission.pin_type, so every pin_type must lie in the
			// range 0 to pin_types.length - 1.
			material_counts = new SparseIntArray[DataProvider.MissionsTable.pin_types.length];
			material_missions = new SparseArray<Vector<AbsMission>>();
			for(AbsMission mission : missions){
				if (mission instanceof EvolutionMission){
					EvolutionMission evo = (EvolutionMission)mission;
					// An evolution mission without a target pet fails this assertion, which ends
					// the handling of the whole load.
					Assert.assertNotNull(evo.target_pet);
					// Every occurrence of a code adds the mission count, so a repeated code counts
					// twice. For example, count 3 with materials "161","161" gives 6 for id 161.
					// Non-numeric codes and 0 (an empty material slot) are skipped.
					for (String code : evo.materials){
						try{
							int id = Integer.parseInt(code);
							if(id == 0)continue;
							if(material_counts[mission.pin_type] == null)material_counts[mission.pin_type] = new SparseIntArray();
							material_counts[mission.pin_type].put(id,
									material_counts[mission.pin_type].get(id) == 0 ? mission.count : material_counts[mission.pin_type].get(id)+mission.count);
						}catch(NumberFormatException e){}
					}
				}else if(mission instanceof GrowthMission){
					GrowthMission gro = (GrowthMission)mission;
					try{
						// When getPiecesOfFood reports a missing pet, this mission adds no count
						// and the delegate is told thumbnails are unavailable. The mission is
						// still listed under its pin type below.
						int pieces = gro.getPiecesOfFood(getContext());
						if(material_counts[mission.pin_type] == null)material_counts[mission.pin_type] = new SparseIntArray();
						// Adds count times pieces to the food id's running total, reading an
						// absent total as 0. For example, a total of 10 with count 2 and 5 pieces
						// gives 20.
						int total_piece = material_counts[mission.pin_type].get(gro.food)+mission.count*pieces;
						material_counts[mission.pin_type].put(gro.food, total_piece);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}catch(NoSuchPetException e){
						e.printStackTrace();
						mMissionPageViewHolderDelegate.onPetThumbnailCacheNotAvailable();
					}
				}
				// Every mission is listed under its pin type, whether or not it added a count.
				if(material_missions.get(mission.pin_type) == null)material_missions.put(mission.pin_type, new Vector<AbsMission>());
				material_missions.get(mission.pin_type).add(mission);
			}
			// Clears the old cards before the new ones are added. A subclass that overrides this
			// hook takes over that step.
			onInitializeCardGroup(card_group);
			boolean empty = true;
			for(int pin_type = 0; pin_type < DataProvider.MissionsTable.pin_types.length; pin_type++){
				// A pin type with no counts gets no card, even if it has missions.
				if(material_counts[pin_type] == null)continue;
				if(material_counts[pin_type].size() <= 0)continue;
				CardView card_view = (CardView)mLayoutInflater.inflate(R.layout.card_view_material_summary, null);
				onInitializeCardView(card_view);
				initCard(card_view, pin_type, material_counts[pin_type]);
				card_group.addView(card_view);
				empty = false;
			}
			// When no card was made, a centered text is shown instead. Its height is half of this
			// view's current measured width.
			if(empty){
				TextView empty_tv = new TextView(getContext());
				empty_tv.setText(mission_empty_text);
				empty_tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (this.getMeasuredWidth()*0.5)));
				empty_tv.setGravity(Gravity.CENTER);
				card_group.addView(empty_tv);
			}
			// Registered once however often the list loads; unregisterMissionListener releases it.
			getContext().getContentResolver().unregisterContentObserver(mMissionObserver);
			getContext().getContentResolver().registerContentObserver(DataProvider.MISSIONS_CONTENT_URI, false, mMissionObserver); 
			break;
		}
	}
	protected void onInitializeCardGroup(LinearLayout card_group) {
		card_group.removeAllViews();
	}
	/**
	 * Holds one loader per pin type. callback's onCreateLoader returns the entry for the bundle's
	 * index, so the entry must be stored before restartLoader is called.
	 */
	SparseArray<MaterialLoader> mMaterialLoaders = new SparseArray<MaterialLoader>();
	private void initCard(CardView cardView,
												final int pin_type,
												final SparseIntArray material_counts) {

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margins are 12dp on the left, top and right, converted with the display density,
			// and 0 at the bottom.
			params.setMargins((int) (12*getResources().getDisplayMetrics().density),
												(int) (12*getResources().getDisplayMetrics().density),
												(int) (12*getResources().getDisplayMetrics().density),	
												0);
			cardView.setLayoutParams(params);	
			
			Card card = new Card(getContext());
			ImageView pin_indicator = (ImageView)cardView.findViewById(R.id.pin_indicator);
			pin_indicator.setImageResource(DataProvider.MissionsTable.pin_types[pin_type]);
			
			final TextView pin_text = (TextView)cardView.findViewById(R.id.pin_text);
			// A name saved under pin_text_ plus the pin type takes precedence over the default
			// text at that index of pin_type_text.
			pin_text.setText(mSharedPreferences.getString("pin_text_"+pin_type, pin_type_text[pin_type]));
			pin_text.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				final EditText input = new EditText(getContext());
				input.setHint(R.string.mission_change_group_name_dialog);
				input.setText(mSharedPreferences.getString("pin_text_"+pin_type, pin_type_text[pin_type]));
				builder.setTitle(R.string.mission_change_group_name_dialog)
							.setView(input)
							.setPositiveButton(R.string.mission_change_group_name_yes,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									pin_text.setText(input.getText().toString());
									// Saving updates the shown text at once and stores it with
									// apply, so cards built later read the new name.
									mSharedPreferences.edit().putString("pin_text_"+pin_type, input.getText().toString()).apply();
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
							})
							.setNegativeButton(R.string.mission_change_group_name_no,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
			}});
			
			final GridLayout pet_grid = (GridLayout)cardView.findViewById(R.id.pet_grid);
			// The pin type travels in the bundle under index, the key that callback's
			// onCreateLoader reads.
			Bundle parameter = new Bundle();
			parameter.putInt("index", pin_type);
			// The card's own counts array is handed over, and the loader sets each count it shows
			// to 0.
			mMaterialLoaders.put(pin_type, new MaterialLoader(getContext(),
																												pet_grid,
																												material_counts,
																												mMissionPageViewHolderDelegate,
																												near_schedules));
			// forceLoad starts the work, because MaterialLoader does not override onStartLoading,
			// which does nothing by default. Each pin type has its own id, so the cards load side
			// by side.
			mLoaderManager.restartLoader(REQUEST_MATERIAL_BY_TYPE+pin_type, parameter, callback).forceLoad();

			onInitializeCardExpand(card, pin_type, cardView);
			
			cardView.setCard(card);
	
		}
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	protected void onInitializeCardExpand(Card card, int pin_type, CardView cardView) {
		
		// The expand area lists this pin type's missions from material_missions, which was filled
		// in the same load.
		CardExpandMaterialsSummary expand = new CardExpandMaterialsSummary(getContext(), material_missions.get(pin_type));
        card.addCardExpand(expand);
        
        // Clicking anywhere on the card view toggles the expand area.
        ViewToClickToExpand viewToClickToExpand = ViewToClickToExpand.builder().setupView(cardView);
	    card.setViewToClickToExpand(viewToClickToExpand);
	}
	protected void onInitializeCardView(CardView card_view) {
	}
	/**
	 * The expandable part of a card, with one badge per mission. A click opens the mission
	 * overlay, and a long click offers deletion.
	 */
	private class CardExpandMaterialsSummary extends CardExpand {

	    Vector<AbsMission> missions = null;
	    public CardExpandMaterialsSummary(Context context, Vector<AbsMission> missions) {
	    		super(context,R.layout.card_view_material_summary_expand_layout);
	    		this.missions = missions;
	    }
	    
	    @Override
	    public void setupInnerViewElements(ViewGroup parent, View view) {

	        super.setupInnerViewElements(parent, view);
	        LinearLayout mission_array = (LinearLayout)view.findViewById(R.id.mission_array);
	        for(int m = 0; m < missions.size(); m++){
	            View mission_item = missions.get(m).getBadgeView(getContext());
	            final AbsMission fmission = missions.get(m);
	            mission_item.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
	              mMissionPageViewHolderDelegate.onShowMissionOverlay(fmission);
							}});
	            mission_item.setOnLongClickListener(new View.OnLongClickListener() {@Override public boolean onLongClick(View v) {
	            	new AlertDialog.Builder(getContext())
									.setMessage(R.string.mission_confirm_delete_dialog)
									.setPositiveButton(R.string.mission_confirm_delete_yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int which) {
										                // Deletes by the mission's _id. When a row was
										                // removed, notifyChange fires mMissionObserver,
										                // which reloads the data and rebuilds the cards.
										                int deleted = getContext().getContentResolver().delete(DataProvider.MISSIONS_CONTENT_URI,
										                                                            String.format("%s=?", "_id"),
										                                                            new String[]{String.valueOf(fmission._id)});
										                if(deleted > 0){
										                	Toast.makeText(getContext(),R.string.mission_confirm_delete_commit,Toast.LENGTH_SHORT).show();
										                	getContext().getContentResolver().notifyChange(DataProvider.MISSIONS_CONTENT_URI, null);
										                }
												}
											})
									.setNegativeButton(R.string.mission_confirm_delete_no,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int which) {
													dialog.dismiss();
												}
											}).show();
	            	return true;
							}});
	            // Each badge is a 48dp square with 5dp margins on all sides.
	            int badge_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									                                					48,
									                                					getResources().getDisplayMetrics());
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(badge_size, badge_size);
							int badge_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						                                					5,
						                                					getResources().getDisplayMetrics());
							params.setMargins(badge_margin, badge_margin, badge_margin, badge_margin);
							mission_array.addView(mission_item, params);
	        }
	    }
	}

  /**
   * Callbacks for the per-card material loaders, kept apart from this view's own cursor callbacks.
   */
  public LoaderManager.LoaderCallbacks<List<View>> callback = new LoaderManager.LoaderCallbacks<List<View>>() {
  	@Override
  	public Loader<List<View>> onCreateLoader(int id, Bundle parameter) {
	    // Returns the loader that initCard stored for this pin type rather than creating a new
	    // one.
	    return mMaterialLoaders.get(parameter.getInt("index"));
	  }
	  @Override
	  public void onLoadFinished(Loader<List<View>> loader, List<View> list) {
	  	MaterialLoader material_loader = (MaterialLoader)loader;
	  	// Runs on the main thread and replaces the grid's children with the views built in the
	  	// background.
	  	material_loader.pet_grid.removeAllViews();
	  	for(View view : list)material_loader.pet_grid.addView(view);
	  }
	  @Override
	  public void onLoaderReset(Loader<List<View>> arg0) {}
	};
	/**
	 * Builds the material item views for one card on a background thread, using that card's counts
	 * and the near schedules.
	 */
	public static class MaterialLoader extends AsyncTaskLoader<List<View>> {
		GridLayout pet_grid = null;
		SparseIntArray material_counts = null;
		MissionPageViewHolderDelegate mMissionPageViewHolderDelegate = null;
		Vector<EventSchedule> near_schedules = null;
    public MaterialLoader(Context context,
												GridLayout pet_grid,
												SparseIntArray material_counts,
												MissionPageViewHolderDelegate missionPageViewHolderDelegate,
												Vector<EventSchedule> near_schedules) {
        super(context);
        // Injection must come first, because it fills mSharedPreferences, mLayoutInflater and the
        // strings that the next lines and loadInBackground use. Field initializers such as
        // mSharedPreferences = null have already run at this point, so they do not undo the
        // injection.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        // use_24_hour defaults to true, which gives H:mm; otherwise ah:mm is used. Both formats
        // use Locale.TRADITIONAL_CHINESE.
        timeFormat = mSharedPreferences.getBoolean("use_24_hour",true)
				?new SimpleDateFormat("H:mm",Locale.TRADITIONAL_CHINESE):
				new SimpleDateFormat("ah:mm",Locale.TRADITIONAL_CHINESE);
        this.pet_grid = pet_grid;
        this.material_counts = material_counts;
        this.mMissionPageViewHolderDelegate = missionPageViewHolderDelegate;
        this.near_schedules = near_schedules;
	  }
	  @Override
	  public List<View> loadInBackground() {
	      Log.v(TAG, "loadInBackground: ");
	      Vector<View> viewList = new Vector<View>();
	      // The fixed groups come first, in a set order. Each id shown is set to 0 in
	      // material_counts, so later groups and the remaining ids never repeat it. An id listed
	      // in two groups appears only under the first.
	      viewList.addAll(addMaterialByTypeInGridLayout(pet_grid, penguins, material_counts));
	      viewList.addAll(addMaterialByTypeInGridLayout(pet_grid, fanmen, material_counts));
	      viewList.addAll(addMaterialByTypeInGridLayout(pet_grid, masks, material_counts));
	      viewList.addAll(addMaterialByTypeInGridLayout(pet_grid, fruits, material_counts));
	      viewList.addAll(addMaterialByTypeInGridLayout(pet_grid, elfs, material_counts));
	      // ids not covered by the groups above that still have a count
	      int[] remain_ids = new int[material_counts.size()];
	      // j counts the ids kept. Slots past j keep the value 0.
	      for(int i=0, j=0; i<material_counts.size(); i++){
	        if(material_counts.valueAt(i)>0){
	          remain_ids[j++]=material_counts.keyAt(i);
	        }
	      }
	      viewList.addAll(addMaterialByTypeInGridLayout(pet_grid, remain_ids, material_counts));
	      return viewList;
	  }

	  /**
	   * Fixed id groups. Within a group, ids are shown in the order they appear in the array.
	   */
	  final int[] penguins = {
        303,305,307,600,602,304,306,308,601,603
	  };
	  final int[] fanmen = {
        147,148,149,150,151,321,1176
	  };
    final int[] masks = {
        161,162,163,164,165,166,167,168,169,170,171,172,173,174,175,234,1294,1295
    };
	  
	  final int[] fruits = {
        152,153,154,227,-1,1085,1086,1087
	  };
	  
	  final int[] elfs = {
        155,156,157,158,159,246,247,248,249,250,160,251,915,916
	  };
	  @InjectResource(R.string.dungeon_name)
	  String dungeon_name;
		@InjectResource(R.string.near_battlefield)
		String near_battlefield;
		@InjectResource(R.string.no_near_battlefield)
		String no_near_battlefield;
		@Inject
		LayoutInflater mLayoutInflater;
		SimpleDateFormat timeFormat = null;
	  @Inject
	  SharedPreferences mSharedPreferences = null;
    /**
     * Builds one item for each id in type_ids whose count is positive, in array order. Returns the
     * items without adding them to pet_grid.
     */
    private Vector<View> addMaterialByTypeInGridLayout(GridLayout pet_grid,
                                                       int[] type_ids,
                                                       SparseIntArray material_counts) {
      Vector<View> viewList = new Vector<View>();
      for(final int id : type_ids){
        // Zero or missing counts are skipped, which also skips ids that an earlier group already
        // showed.
        if(material_counts.get(id)<=0)continue;
        FrameLayout pet_item = (FrameLayout)mLayoutInflater.inflate(R.layout.card_view_material_summary_inner_item, null);
        final TextView numberOf = (TextView)pet_item.findViewById(R.id.numberOf);
        final ImageView pet_niv = (ImageView)pet_item.findViewById(R.id.pet);
        final TextView question = (TextView)pet_item.findViewById(R.id.question);
        pet_niv.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI,String.valueOf(id)));
        PetsJson.Pet pet = null;
        try {
          Cursor c = getContext().getContentResolver().query(
                  DataProvider.PETS_CONTENT_URI,
                  null,
                  String.format("%s=?","_id"),
                  new String[]{String.valueOf(id)},
                  null);
          // A null cursor skips this id: no item is added and its count is not set to 0, so the id
          // can be tried again among the remaining ids.
          if(c == null)throw new NoSuchPetException();
          if (c.getCount()>0 && c.moveToFirst()){
            pet = PetsJson.Pet.getInstance(c);
          }
          c.close();

          numberOf.setText(String.valueOf(material_counts.get(id)));
          // A pet with a source description is matched against the near schedules, in TYPE then
          // END_TIME order. The first schedule whose formatted dungeon name appears in the
          // description sets the click message, with its event name and time.
          if (pet!=null && pet.source_descr!=null && !pet.source_descr.equals("")){
            final String source_descr = pet.getSourceDungeonDisplayNames(getContext());
            boolean to_get_ready = false;
            for(final EventSchedule schedule : near_schedules){
              if(source_descr.contains(String.format(dungeon_name, schedule.eventName))){
                to_get_ready=true;
                pet_item.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
                  Toast.makeText(getContext(), String.format(near_battlefield, schedule.eventName, schedule.getTimeRepresentation(getContext(), timeFormat)), Toast.LENGTH_LONG).show();
                }});
                break;
              }
            }
            // Without a matching near schedule, the item is dimmed (image 0.4, count 0.6) and its
            // click names the source instead.
            if(!to_get_ready){
              pet_niv.setAlpha(0.4f);
              numberOf.setAlpha(0.6f);
              pet_item.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
                Toast.makeText(getContext(), String.format(no_near_battlefield, source_descr), Toast.LENGTH_LONG).show();
              }});
            }
            question.setVisibility(View.GONE);
          }else{
            // For an unknown pet or a pet with no source, the item is dimmed, the question mark is
            // shown, and a click says the battlefield is unknown.
            pet_item.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
              Toast.makeText(getContext(), R.string.unknown_battlefield, Toast.LENGTH_SHORT).show();
            }});
            pet_niv.setAlpha(0.4f);
            numberOf.setAlpha(0.6f);
            question.setVisibility(View.VISIBLE);
          }

          // A long click opens the pet viewer for this id.
          pet_item.setOnLongClickListener(new View.OnLongClickListener() {@Override public boolean onLongClick(View v) {
            mMissionPageViewHolderDelegate.onQueryPetViewer(String.valueOf(id));
            return true;
          }});
          viewList.add(pet_item);
          // Setting the shared count to 0 marks the id as shown, so later calls skip it.
          material_counts.put(id, 0);
        } catch (NoSuchPetException e) {
          e.printStackTrace();
        }
      }
      return viewList;
    }
	}
}
