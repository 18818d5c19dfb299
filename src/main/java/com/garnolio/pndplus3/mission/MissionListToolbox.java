/*
 * Hands a mission to BackgroundController and can show a compact materials summary of missions.
 * onCreate first reads one mission row and sends it to the controller as an MSG_MISSION message
 * over a one-shot bind, unless bottomonly is set. Unless toponly is set, it then builds the small
 * summary with this activity as delegate. With toponly set, it finishes at once. The summary's
 * header can instead send a null mission and return to MainDrawer.
 */
package com.garnolio.pndplus3.mission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.garnolio.pndplus3.BackgroundController;
import com.garnolio.pndplus3.BackgroundControllerConnection;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.mission.nodes.AbsMission;
import com.garnolio.pndplus3.mission.pageview.MissionPageViewMaterialsSummary;
import com.garnolio.pndplus3.padex.PetsViewer;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView (R.layout.toolbox_mission_list)
public class MissionListToolbox extends RoboFragmentActivity implements MissionPageViewHolderDelegate {

	public final static String TAG = "MissionListToolbox";
	
	// resources
	@InjectResource(R.string.mission_icon_cache_not_complete_toast) String mission_icon_cache_not_complete_toast;
	
	// ui
	@InjectView(R.id.frag) FrameLayout frag;
	
	MissionPageViewMaterialsSummary view = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// intent: 
		//		data (Uri) mission_id
		//		extra
		//			-> bottomonly: skip the background controller
		//			-> toponly: only notify the background controller, then finish
		// background service
		if(!getIntent().getBooleanExtra("bottomonly", false)){
			// With a data URI the query matches that one _ID. Without one it returns every mission
			// ordered by PINNED, LIST_ORDER, then _ID, and only the first row is used.
			Uri missionUri = getIntent().getData();
			// obtain mission in foreground
			Cursor cursor = getContentResolver().query(DataProvider.MISSIONS_CONTENT_URI,
					null, 
					missionUri != null ? String.format("%s=?", BaseColumns._ID) : null, 
					missionUri != null ? (new String[] {missionUri.getLastPathSegment()}) : null, 
					String.format("%s, %s, %s", "PINNED", "LIST_ORDER", BaseColumns._ID));
			if(cursor != null){
				if(cursor.getCount() > 0 && cursor.moveToFirst()){
					try {
						// Declared final so the anonymous connection can capture it. It travels as
						// the message's obj.
						final AbsMission mission = AbsMission.getInstanceByCursor(cursor);
						mConnection = new BackgroundControllerConnection() {
				    		@Override
				    		public void onServiceConnected(ComponentName className, IBinder service) {
				    			super.onServiceConnected(className, service);
				    			send(Message.obtain(null,
				    					BackgroundController.MSG_MISSION, 0, 0, mission));

				    			// Unbinding right after sending makes each bind a single delivery.
				    			getApplicationContext().unbindService(this);
				    		}
				    	};
				    	// BIND_AUTO_CREATE creates the service if it is not already running. The
				    	// application binds, so the message still goes out after this activity is gone.
				    	getApplicationContext().bindService(new Intent(this, BackgroundController.class), mConnection, Context.BIND_AUTO_CREATE);
					} catch (Exception e) {
						// A failure while building the mission skips the bind, so nothing is sent.
						e.printStackTrace();
					}
				}
				cursor.close();
			}
		}
		
		// foreground overlay: redraw
		if(!getIntent().getBooleanExtra("toponly", false)){
			// Loader manager and listener are set before initView, the same order MissionFragment
			// uses for its pages.
			view = new MissionPageViewMaterialsSummarySmall(this);
			view.setLoaderManager(getSupportLoaderManager());
			view.registerMissionListener(this);
			view.initView(this);
			frag.addView(view);
		} else {
			// view stays null on this path, which the null check in onDestroy handles.
			finish();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The summary stops watching the missions with this activity.
		if (view != null)
			view.unregisterMissionListener();
	}


	@Override
	public void onShowMissionOverlay(AbsMission mission) {
		// we want none
	}


	// Mission clicks do nothing here.
	@Override
	public void onClickMission(long mission_id) {
	}


	@Override
	public void onQueryPetViewer(String code) {
		// Opens the pet's web page in PetsViewer, started directly from this activity.
		Uri dataUri = Uri.parse("http://pad.skyozora.com/pets/").buildUpon().appendPath(code).build();
		Intent webViewIntent = new Intent(this, PetsViewer.class);
		webViewIntent.setData(dataUri);
		startActivity(webViewIntent);
	}


	@Override
	public void onPetThumbnailCacheNotAvailable() {
		Toast.makeText(this, mission_icon_cache_not_complete_toast, Toast.LENGTH_LONG).show();
	}
	
	
	// The connection bound last. Each callback sends and unbinds through its own connection, so a
	// bind that replaces this field before an earlier one connects loses nothing.
	private BackgroundControllerConnection mConnection = null;
	
	// Summary variant that adds a header with back and close actions, hides each card's
	// info_detail view and leaves card expansion empty.
	public class MissionPageViewMaterialsSummarySmall extends MissionPageViewMaterialsSummary{
		@Inject LayoutInflater mLayoutInflater;
		
		public MissionPageViewMaterialsSummarySmall(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
	
		public MissionPageViewMaterialsSummarySmall(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	
		public MissionPageViewMaterialsSummarySmall(Context context) {
			super(context);
		}
		
		@Override
		protected void onInitializeCardGroup(LinearLayout card_group) {
			super.onInitializeCardGroup(card_group);
			
			View view = mLayoutInflater.inflate(R.layout.list_header_mission_toolbox, null);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are 12 dp on the left, top and right and 0 at the bottom. The cast
			// truncates, so density 2.0 gives 24 px and 1.33 gives 15.
			params.setMargins(
					(int)(12 * getResources().getDisplayMetrics().density), 
					(int)(12 * getResources().getDisplayMetrics().density), 
					(int)(12 * getResources().getDisplayMetrics().density), 
					0);
			
			card_group.addView(view, params);
			
			view.findViewById(R.id.back_to_mission_center).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Sends MSG_MISSION with a null obj instead of a mission. Without waiting for
					// the bind, it then opens MainDrawer and finishes.
					mConnection = new BackgroundControllerConnection() {
			    		@Override
			    		public void onServiceConnected(ComponentName className, IBinder service) {
			    			super.onServiceConnected(className, service);
			    			send(Message.obtain(null,
		    					BackgroundController.MSG_MISSION, 0, 0, null));

			    			getApplicationContext().unbindService(this);
			    		}
			    	};
			    	getApplicationContext().bindService(new Intent(MissionListToolbox.this, BackgroundController.class), mConnection, Context.BIND_AUTO_CREATE);
			    	Intent intent = new Intent(MissionListToolbox.this, MainDrawer.class);
			    	// EXTRA_REASON carries the action_agenda resource id as an int, not the string
			    	// text.
			    	intent.putExtra("EXTRA_REASON", R.string.action_agenda);
			    	startActivity(intent);
					finish();
				}
			});
			
			view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		@Override
		protected void onInitializeCardView(CardView card_view) {
			super.onInitializeCardView(card_view);
			card_view.findViewById(R.id.info_detail).setVisibility(View.GONE);
		}

		@Override
		protected void onInitializeCardExpand(Card card, int pin_type, CardView cardView) {
			// do nothing here: intentionally
		}

	}

}
