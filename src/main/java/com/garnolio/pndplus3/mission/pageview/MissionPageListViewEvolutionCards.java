/*
 * Supplies the loader for the evolution mission list. The base initView starts it, and it returns
 * every mission row whose MISSION_TYPE equals one of the four evolve or devolve type constants.
 */
package com.garnolio.pndplus3.mission.pageview;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.mission.nodes.EvolutionMission;

public class MissionPageListViewEvolutionCards extends AbsMissionPageListView<EvolutionMission> {

	public MissionPageListViewEvolutionCards(Context context, Class<EvolutionMission> _type){
		super(context, _type);
	}

    /*
     * Describes the sort order.  The clause ORDER BY name sorts in ascending
     * order by default.
     */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) { //args maybe null
		Log.v(TAG, "REQUEST_EVOLUTION_LIST");
		// The format call builds "MISSION_TYPE=? or MISSION_TYPE=? or MISSION_TYPE=? or
		// MISSION_TYPE=?", and its four placeholders are bound in order to the four type values. A
		// null projection returns all columns. Rows sort ascending by PINNED, with ties broken by
		// _id.
		return new CursorLoader(getContext(), 
								DataProvider.MISSIONS_CONTENT_URI, 
								null, 
								String.format("%s=? or %s=? or %s=? or %s=?", "MISSION_TYPE", "MISSION_TYPE", "MISSION_TYPE", "MISSION_TYPE"), 
								new String[]{String.valueOf(DataProvider.MissionsTable.TYPE_EVOLVE1), 
										String.valueOf(DataProvider.MissionsTable.TYPE_EVOLVE2),
										String.valueOf(DataProvider.MissionsTable.TYPE_EVOLVE3),
										String.valueOf(DataProvider.MissionsTable.TYPE_DEVOLVE)
												}, 
								String.format("%s, %s", "PINNED", "_id"));
	}
}
