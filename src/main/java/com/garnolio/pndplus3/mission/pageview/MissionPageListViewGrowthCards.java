/*
 * Supplies the loader for the growth mission list. The base initView starts it, and it selects
 * only rows whose MISSION_TYPE is TYPE_GROWTH.
 */
package com.garnolio.pndplus3.mission.pageview;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.mission.nodes.GrowthMission;

public class MissionPageListViewGrowthCards extends AbsMissionPageListView<GrowthMission> {

	public MissionPageListViewGrowthCards(Context context, Class<GrowthMission> _type){
		super(context, _type);
	}

    /*
     * Describes the sort order.  The clause ORDER BY name sorts in ascending
     * order by default.
     */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) { //args maybe null
		Log.v(TAG, "REQUEST_GROWTH_LIST");
		// There is one placeholder, bound to the growth type value. Rows sort ascending by PINNED,
		// with ties ordered by LIST_ORDER instead of _id.
		return new CursorLoader(getContext(), 
								DataProvider.MISSIONS_CONTENT_URI, 
								null, 
								String.format("%s=?", "MISSION_TYPE"), 
								new String[]{String.valueOf(DataProvider.MissionsTable.TYPE_GROWTH)}, 
								String.format("%s, %s", "PINNED", "LIST_ORDER"));
	}

}
