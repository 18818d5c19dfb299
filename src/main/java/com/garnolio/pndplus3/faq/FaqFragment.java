package com.garnolio.pndplus3.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garnolio.pndplus3.BaseFragment;
import com.garnolio.pndplus3.R;

import roboguice.inject.InjectResource;

/**
 * Drawer section listing the FAQ entries by title. A tap opens the entry's page
 * (assets/faq/&lt;key&gt;.html) in a FaqDialogFragment; faq_keys and faq_titles are parallel arrays.
 */
public class FaqFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	@InjectResource(R.array.faq_keys)
	String[] faq_keys;
	@InjectResource(R.array.faq_titles)
	String[] faq_titles;

	@Override
	public int getSubNavigationDropDownArrayResId() {
		return -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, faq_titles));
		listView.setOnItemClickListener(this);
		return listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		new FaqDialogFragment(faq_keys[position], faq_titles[position]).show(getFragmentManager(), faq_titles[position]);
	}

	@Override
	public void onRefreshStarted(View view) {
	}
}
