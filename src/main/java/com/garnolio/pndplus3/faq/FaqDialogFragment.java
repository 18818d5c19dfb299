package com.garnolio.pndplus3.faq;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

/**
 * Shows the FAQ page assets/faq/&lt;key&gt;.html in a dialog with the given title. Key and title are
 * kept in the arguments, so the dialog survives being recreated.
 */
public class FaqDialogFragment extends DialogFragment {
	private static final String ARG_KEY = "key";
	private static final String ARG_TITLE = "title";

	/**
	 * Used by the fragment manager when it recreates the dialog.
	 */
	public FaqDialogFragment() {
	}

	public FaqDialogFragment(String key, String title) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);
		args.putString(ARG_TITLE, title);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.loadUrl("file:///android_asset/faq/" + getArguments().getString(ARG_KEY) + ".html");
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(ARG_TITLE))
				.setView(webView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
