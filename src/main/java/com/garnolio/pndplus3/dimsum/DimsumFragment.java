package com.garnolio.pndplus3.dimsum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garnolio.pndplus3.BaseFragment;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.catsheets.CatSheetToolbox;
import com.garnolio.pndplus3.mission.MissionListToolbox;
import com.garnolio.pndplus3.padex.PetsSearchToolbox;
import com.garnolio.pndplus3.ruler.BloodRulersToolbox;
import com.garnolio.pndplus3.stamina.StaminaCounterToolbox;

/**
 * Drawer section listing the five toolboxes by title. A tap starts the toolbox the same way the
 * toolbox notification does.
 */
public class DimsumFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Same order as TOOLBOX_TITLES.
	 */
	private static final Class<?>[] TOOLBOXES = {
			CatSheetToolbox.class,
			StaminaCounterToolbox.class,
			PetsSearchToolbox.class,
			BloodRulersToolbox.class,
			MissionListToolbox.class };

	private static final int[] TOOLBOX_TITLES = {
			R.string.dimsum_catsheets,
			R.string.action_stamina_counter,
			R.string.dimsum_pets_search,
			R.string.dimsum_blood_rulers,
			R.string.dimsum_missions };

	@Override
	public int getSubNavigationDropDownArrayResId() {
		return -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String[] titles = new String[TOOLBOX_TITLES.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = getString(TOOLBOX_TITLES[i]);
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(this);
		return listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Same flags as the toolbox notification in PuzzleAlarmDBApp.
		Intent intent = new Intent(getActivity(), TOOLBOXES[position]);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	public void onRefreshStarted(View view) {
	}
}
