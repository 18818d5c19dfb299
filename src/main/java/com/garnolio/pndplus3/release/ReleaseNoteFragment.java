package com.garnolio.pndplus3.release;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garnolio.pndplus3.BaseFragment;

/**
 * Drawer section showing the release notes page assets/release_notes.html.
 */
public class ReleaseNoteFragment extends BaseFragment {

	@Override
	public int getSubNavigationDropDownArrayResId() {
		return -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.loadUrl("file:///android_asset/release_notes.html");
		return webView;
	}

	@Override
	public void onRefreshStarted(View view) {
	}
}
