package com.garnolio.pndplus3.mission.pageview;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.mission.nodes.AbsMission;

/*
 * responsibility:
 * 	- maintain the mission list related views
 *  - handle each view's action 
 */
public abstract class AbsMissionPageListView<TypedMission extends AbsMission> extends	AbsMissionPageView implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	
	Class<TypedMission> type = null;	
	ListView mList = null;
	SimpleCursorAdapter mSimpleCursorAdapter = null;
	
	public AbsMissionPageListView(Context context, Class<TypedMission> _type) {
		super(context);
		type = _type;
	}

	@Override
	public void initView(Context context) {
		super.initView(context);		
		LayoutInflater.from(context).inflate(R.layout.compound_view_missions_page_list, this, true);		
		mList = (ListView)findViewById(R.id.list);
		
		try {
			// The mission type is created only to read its list item layout id, so it needs an
			// accessible no-argument constructor. If that fails, the adapter is never created or
			// attached.
			mSimpleCursorAdapter = new SimpleCursorAdapter(getContext(), type.newInstance().getSpinnerItemLayoutId(), null, new String[]{}, new int[]{}){
				
				Gson gson = new Gson();
				@Override
				public void bindView(View view, Context context, Cursor cursor) {
					super.bindView(view, context, cursor);
					try{
						// A row whose mission cannot be built or bound is logged and keeps the
						// layout's default content, so the rest of the list still shows.
						AbsMission mission = AbsMission.getInstanceByCursor(cursor);
						mission.bindItemView(view);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			mList.setAdapter(mSimpleCursorAdapter);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		mList.setOnItemClickListener(this);
		
		//start our loader_id and query our missions from sqlite database
        mLoaderManager.restartLoader(getClass().hashCode(), null, this);
		
		PuzzleAlarmDBApp.getInstance().loadAdForMoney(this);
	}	

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mSimpleCursorAdapter.swapCursor(cursor); //swap the new cursor in
		cursor.setNotificationUri(getContext().getContentResolver(), DataProvider.MISSIONS_CONTENT_URI); // tell the cursor which uri to watch, so it knows when its source data changes		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mSimpleCursorAdapter.swapCursor(null); //called when the last Cursor provided to onLoadFinished should be removed from use.
	}

	// implements AdapterView.OnItemClickListener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the row's _id column, which SimpleCursorAdapter requires the cursor to
		// contain.
		// After unregisterMissionListener there is no one to tell.
		if (mMissionPageViewHolderDelegate != null)
			mMissionPageViewHolderDelegate.onClickMission(id);
	}
}
