/*
 * Shows missions on tabbed pages and adds new missions from a picked pet. onViewCreated builds one
 * page view per title and gives each the loader manager and this fragment as delegate. A ViewPager
 * adapter then serves those same views. The add action opens PetsPicker for a result, and
 * onActivityResult builds growth and evolution missions from the pet and its related pets and
 * offers them in a dialog. onAddingMission inserts the chosen mission, switches to its page, opens
 * MissionDetail on it and exports all missions to CSV.
 */
package com.garnolio.pndplus3.mission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.garnolio.pndplus3.BaseFragment;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.mission.nodes.AbsMission;
import com.garnolio.pndplus3.mission.nodes.EvolutionMission;
import com.garnolio.pndplus3.mission.nodes.GrowthMission;
import com.garnolio.pndplus3.mission.pageview.AbsMissionPageView;
import com.garnolio.pndplus3.mission.pageview.MissionPageListViewEvolutionCards;
import com.garnolio.pndplus3.mission.pageview.MissionPageListViewGrowthCards;
import com.garnolio.pndplus3.mission.pageview.MissionPageViewMaterialsSummary;
import com.garnolio.pndplus3.padex.PetsPicker;
import com.garnolio.pndplus3.padex.PetsViewer;
import com.garnolio.pndplus3.padex.nodes.PetsJson;

import java.util.List;
import java.util.Vector;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class MissionFragment extends BaseFragment implements MissionPageViewHolderDelegate{

	private static final String TAG = "MissionFragment";

	@InjectView(R.id.pager) private ViewPager pager;
	@InjectView(R.id.tabs) private PagerSlidingTabStrip tabs;
	
	@InjectResource(R.array.mission_pages) String[] mission_pages;
	@InjectResource(R.string.mission_icon_cache_not_complete_toast) String mission_icon_cache_not_complete_toast;
	@Inject LayoutInflater mLayoutInflater;
	@Inject SharedPreferences mSharedPreferences;
	/**
	 * Filled in onViewCreated and indexed by page position. MyPagerAdapter hands out these same
	 * instances, and onDestroy unregisters and clears them.
	 */
	MissionPageViewWrapper mMissionPageViews[] = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		return inflater.inflate(R.layout.fragment_mission, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Holds one slot per entry of mission_pages. Positions 0, 1 and 2 get the summary,
		// evolution and growth pages, the same numbering onAddingMission uses when it picks a
		// page.
		mMissionPageViews = new AbsMissionPageView[mission_pages.length];
		for(int position = 0; position < mission_pages.length; position++){
			switch(position){
			case 0:
				mMissionPageViews[position] = new MissionPageViewMaterialsSummary(getActivity());
				break;
			case 1:
				mMissionPageViews[position] = new MissionPageListViewEvolutionCards(getActivity(), EvolutionMission.class);
				break;
			case 2:
				mMissionPageViews[position] = new MissionPageListViewGrowthCards(getActivity(), GrowthMission.class);
				break;
			default:
				break;
			}
			// Each page gets the loader manager and this fragment as listener before initView
			// runs.
			mMissionPageViews[position].setLoaderManager(getLoaderManager());
			mMissionPageViews[position].registerMissionListener(this);
			mMissionPageViews[position].initView(getActivity());
		}

		
		pager = (ViewPager) view.findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		// The adapter reads titles from mission_pages and views from mMissionPageViews, so both
		// are filled first. The tab strip is attached only after the adapter is set.
		pager.setAdapter(new MyPagerAdapter());
		tabs.setViewPager(pager);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops each page's delegate and then the page reference itself.
		for(int position = 0; position < mission_pages.length; position++){
			mMissionPageViews[position].unregisterMissionListener();
			mMissionPageViews[position] = null;
		}
	}
	
	/**
	 * Request code for PetsPicker. onActivityResult acts only on this code and only on RESULT_OK.
	 */
	private static final int REQUEST_PETS_PICKER = 697;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);	
		inflater.inflate(R.menu.mission, menu);
	}
	

	@Override
	public void onPrepareOptionsMenu(Menu menu, boolean drawerOpen) {
		super.onPrepareOptionsMenu(menu, drawerOpen);
		// The add action is hidden while the drawer is open.
		menu.findItem(R.id.action_add_mission).setVisible(!drawerOpen);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.action_add_mission:
			Intent intent = new Intent(getActivity(), PetsPicker.class);
			// The picked pet's code comes back in onActivityResult as the "code" string extra.
			startActivityForResult(intent, REQUEST_PETS_PICKER);
			break;
		default:
			break;
		}
			
		return true;
	}

	
	/**
	 * Kept as a field so the dialog's click handler can look up the chosen entry by the same index
	 * the adapter shows.
	 */
	Vector<AbsMission> missions = null;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case REQUEST_PETS_PICKER:
			if(resultCode == Activity.RESULT_OK){
				// The code string is used as the query argument and, parsed as an int, to find the
				// picked pet among the rows.
				String code = data.getStringExtra("code");
				
				// query related cards
				Cursor c = getContentResolver().query(
						DataProvider.PETS_CONTENT_URI, 
						null, 
						String.format("%s=? or %s=?", BaseColumns._ID, "CHILDHOOD"), 
						new String[] {code, code}, 
						null);
				
				// The query returns the picked pet (_ID equal to code) and every pet whose
				// CHILDHOOD equals code. The loop keeps all of them and remembers the row whose
				// code matches.
				PetsJson.Pet current_pet = null;
				Vector<PetsJson.Pet> related_pets = new Vector<PetsJson.Pet>();
				while(c.moveToNext()) {
					PetsJson.Pet pet = PetsJson.Pet.getInstance(c);
					related_pets.add(pet);
					if(pet.code == Integer.parseInt(code)){
						current_pet = pet;
					}
				}
				c.close();
				
				// Rebuilt on each result. The growth mission receives exptype / 10000 with integer
				// division, so 25000 gives 2.
				missions = new Vector<AbsMission>();
				
				// 1: check growth mission
				missions.add(new GrowthMission(getActivity(), code, current_pet.color1, current_pet.exptype / 10000, current_pet.maxexp, 0));

				// 2: check evolution mission
				for(PetsJson.Pet pet: related_pets){
					// Each related pet with a non-zero childhood adds EVOLVE2 when megaevo is 0,
					// and EVOLVE3 otherwise, built from its childhood code, its foods and its own
					// code. For example, picking 100 when pet 200 has CHILDHOOD 100 and megaevo 1
					// yields growth, an EVOLVE3 mission and a DEVOLVE mission.
					if(pet.childhood != 0){	// it has parent
						// check mega evol
						missions.add(new EvolutionMission(pet.megaevo == 0 ? DataProvider.MissionsTable.TYPE_EVOLVE2 : DataProvider.MissionsTable.TYPE_EVOLVE3, 
								pet.getChildStrCode(), 
								pet.getStrArrayFoods(),
								pet.getStrCode()));
						// Only megaevo 1 adds DEVOLVE, with the two codes swapped and a fixed list
						// of five food codes.
						if(pet.megaevo == 1){
							missions.add(new EvolutionMission(DataProvider.MissionsTable.TYPE_DEVOLVE, 
									pet.getStrCode(), 
									new String[] {"155", "156", "157", "158", "159"}, 
									pet.getChildStrCode()));
						}
					}
				}
				
				// show up dialog
				if(missions.size() > 0){
					// Each dialog row's view comes from the mission itself, through
					// MissionArrayAdapter.
					MissionArrayAdapter adapter = new MissionArrayAdapter(getContext(), R.layout.spinner_evolution_mission_item_view, missions);
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.select_a_mission_title);
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the adapter position, so it indexes the same missions
							// vector the dialog shows.
							onAddingMission(missions.get(which));
						}
					});
					// A null listener still closes the dialog, and nothing is added.
					builder.setNegativeButton(R.string.mission_negative, null);
					builder.show();
				} else {
					Toast.makeText(getContext(), R.string.no_mission_available_toast, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
		
	}
	
	private void onAddingMission(AbsMission mission){
		// FORMULA stores the whole mission as Gson JSON beside its pet, type and pinned columns.
		// COUNT_MISSION starts at 1.
		ContentValues cv = new ContentValues();
		cv.put("COUNT_MISSION", 1);
		cv.put("PET_CODE", mission.pet);
		cv.put("MISSION_TYPE", mission.type);
		cv.put("FORMULA", new Gson().toJson(mission));
		cv.put("PINNED", mission.pin_type);
		
		Uri uri = getContentResolver().insert(DataProvider.MISSIONS_CONTENT_URI, cv);
		// A null URI means no row was inserted, so the page switch, the detail screen and the CSV
		// export are all skipped.
		if(uri != null){
			// evolution missions go to page 1, growth missions to page 2
			int page;
			switch(mission.type){
			case DataProvider.MissionsTable.TYPE_EVOLVE1:
			case DataProvider.MissionsTable.TYPE_EVOLVE2:
			case DataProvider.MissionsTable.TYPE_EVOLVE3:
			case DataProvider.MissionsTable.TYPE_DEVOLVE:
				page = 1;
				break;
			case DataProvider.MissionsTable.TYPE_GROWTH:
				page = 2;
				break;
			default:
				// Any other type falls back to the summary page.
				page = 0;
				break;
			}
			pager.setCurrentItem(page);
			Intent intent = new Intent(getActivity(), MissionDetail.class);
			// MissionDetail takes the last path segment of this URI as the mission _ID.
			intent.setData(uri);
			startActivity(intent);
			
			// save to csv
			try{
				// Exports the whole missions table to missions.csv after each add. Failures are
				// only printed and do not undo the insert.
				DataProvider.CSVConvertHelper.exportToCSV(DataProvider.MISSIONS_CONTENT_URI, "missions.csv", getContext());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Pages are created once in onViewCreated. This adapter only attaches and detaches those same
	 * views.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		@Override
		public CharSequence getPageTitle(int position) {
			return mission_pages[position];
		}
		
		
		@Override
		public int getCount() {
			return mission_pages.length;
		}
	
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			
			((ViewPager)collection).addView((View) mMissionPageViews[position], 0);
			
			// The view itself is the page key, and isViewFromObject compares it by identity.
			return mMissionPageViews[position];
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// Removing the view leaves it in mMissionPageViews, so instantiateItem can add it
			// again later.
			AbsMissionPageView mpv = (AbsMissionPageView) view;
			((ViewPager) collection).removeView(mpv);
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
	
	}
	
	private class MissionArrayAdapter extends ArrayAdapter<AbsMission> {

		public MissionArrayAdapter(Context context, int resource,
				List<AbsMission> objects) {
			super(context, resource, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row builds its view from the mission's getSpinnerItemView, and convertView is
			// not reused.
			return getItem(position).getSpinnerItemView(getContext());
		}
		
	}

	@Override
	public int getSubNavigationDropDownArrayResId() {
		return -1;
	}


	@Override
	public void onShowMissionOverlay(AbsMission mission) {
		Intent intent = new Intent(getActivity(), MissionListToolbox.class);
		// toponly makes MissionListToolbox send this mission to BackgroundController and finish
		// without showing its summary.
		intent.putExtra("toponly", true);
		intent.setData(Uri.withAppendedPath(DataProvider.MISSIONS_CONTENT_URI, String.valueOf(mission._id)));
		startActivity(intent);
	}


	@Override
	public void onClickMission(long mission_id) {
		// The URI ends in the mission id, which MissionDetail reads as its _ID.
		Intent intent = new Intent(getActivity(), MissionDetail.class);
		intent.setData(Uri.withAppendedPath(DataProvider.MISSIONS_CONTENT_URI, String.valueOf(mission_id)));
		startActivity(intent);
	}

	@Override
	public void onQueryPetViewer(String code) {
		// The pet code is appended as the last path segment of a fixed web URI, which opens in
		// PetsViewer through the host activity.
		Uri dataUri = Uri.parse("http://pad.skyozora.com/pets/").buildUpon().appendPath(code).build();
		Intent webViewIntent = new Intent(getActivity(), PetsViewer.class);
		webViewIntent.setData(dataUri);
		getActivity().startActivity(webViewIntent);
	}

	@Override
	public void onRefreshStarted(View view) {}

	@Override
	public void onPetThumbnailCacheNotAvailable() {
		// Shown as a long toast whenever a page calls onPetThumbnailCacheNotAvailable.
		Toast.makeText(getContext(), mission_icon_cache_not_complete_toast, Toast.LENGTH_LONG).show();
	}

}
