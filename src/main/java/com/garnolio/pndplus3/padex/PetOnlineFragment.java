package com.garnolio.pndplus3.padex;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnolio.pndplus3.miniskyozora.view.MiniSkyozoraView;
import com.garnolio.pndplus3.padex.nodes.PetsJson;

/**
 * One page of PetsViewer when pref card_layout is off: the pet's web page in a MiniSkyozoraView.
 * When the page has loaded, its title is handed to PetsViewer for this pet's code.
 */
public class PetOnlineFragment extends Fragment implements MiniSkyozoraView.MiniSkyozoraViewCallback {
	private static final String TAG = "PetOnlineFragment";
	PetsJson.Pet pet = null;
	MiniSkyozoraView webContent = null;

	/**
	 * Like PetOfflineFragment, the pet is kept in a field and in the arguments, from which onCreate
	 * restores it when the system recreates the fragment.
	 */
	public static PetOnlineFragment newInstance(PetsJson.Pet pet) {
		PetOnlineFragment myFragment = new PetOnlineFragment();
		myFragment.pet = pet;
		Bundle args = new Bundle();
		args.putSerializable("pet", pet);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pet = (PetsJson.Pet) getArguments().getSerializable("pet");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webContent = new MiniSkyozoraView(getActivity());
		webContent.setMiniSkyozoraViewCallback(this);
		webContent.loadSkyozoraUrl("http://pad.skyozora.com/pets/" + pet.code);
		return webContent;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		webContent.setMiniSkyozoraViewCallback(null);
		webContent.destroy();
		webContent = null;
	}

	@Override
	public void onFinishDownload(boolean succeed) {
		// The page may finish after this fragment left its activity.
		if (webContent != null && getActivity() instanceof PetsViewer) {
			((PetsViewer) getActivity()).setTitleByCode(webContent.getTitle(), pet.code);
		}
	}

	@Override
	public void onReceivedTitle(String title) {
	}

	@Override
	public void onUpdateComment(int idx, String comment, String numberedComment) {
	}

	@Override
	public void onStartDownload() {
	}

	@Override
	public void onTeamChanged(Uri dungeon) {
	}

	@Override
	public void doDefaultTeamAvailable(Uri dungeon) {
	}
}
