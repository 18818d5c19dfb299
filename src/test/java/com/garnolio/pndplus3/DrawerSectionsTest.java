/*
 * Robolectric tests that open MainDrawer sections by drawer position and check what each one
 * shows: the toolbox list at 4, the release-notes page at 6 and the FAQ list at 7. They also check
 * the two FAQ dialogs that the ruler editor's overflow popup opens. section seeds the preferences,
 * builds the activity and taps a row, and faqPage checks a shown FAQ dialog and returns the page
 * it loaded. Every test builds its own activity, so the activity field holds the one from the
 * latest section call.
 */
package com.garnolio.pndplus3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolio.pndplus3.ruler.EditRulerAct;
import com.garnolio.pndplus3.stamina.StaminaCounterToolbox;

import host.Host;

/** The Dimsum, release notes and FAQ sections of the drawer, and the FAQ dialogs of the ruler editor. */
@RunWith(RobolectricTestRunner.class)
public class DrawerSectionsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainDrawer activity;

	/** The view of drawer section position, opened by a tap on its row. */
	private View section(int position) {
		// The terms flag and an account type are written before the activity is built;
		// MainDrawerTest shows that a launch without them puts up the disclaimer dialog first.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accept_t_n_c", true).putString("account_type", "A-FIRE-null-null").commit();
		activity = Robolectric.buildActivity(MainDrawer.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Host.settle(500);
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		Host.settle(500);
		// The section just opened is whatever fragment now sits in content_frame, so this returns
		// that fragment's view.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	/** The page the FAQ dialog with the tag shows, after checking its title and that the page is there. */
	private static String faqPage(FragmentActivity host, String title) throws Exception {
		DialogFragment faq = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(title);
		assertTrue(faq.getDialog().isShowing());
		// The title is both the fragment tag and the text of a TextView inside the dialog, so one
		// string finds the dialog and checks its heading.
		assertNotNull(Views.find(faq.getDialog().getWindow().getDecorView(), TextView.class, title));
		String page = shadowOf(Views.find(faq.getDialog().getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl();
		host.getAssets().open(page.substring("file:///android_asset/".length())).close();
		return page;
	}

	@Test
	public void dimsumListsTheToolboxesAndOpensThem() {
		ListView toolboxes = Views.find(section(4), ListView.class, null);
		// The toolbox list has five rows, and row 1 is the stamina counter, whose tap starts
		// StaminaCounterToolbox.
		assertEquals(5, toolboxes.getCount());
		assertEquals(app.getString(R.string.action_stamina_counter), toolboxes.getItemAtPosition(1));
		toolboxes.performItemClick(null, 1, 1);
		assertEquals(StaminaCounterToolbox.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void releaseNotesShowTheirPage() throws Exception {
		String page = shadowOf(Views.find(section(6), WebView.class, null)).getLastLoadedUrl();
		assertEquals("file:///android_asset/release_notes.html", page);
		// Opening the asset proves the loaded page really exists in the package, not just that the
		// URL was set.
		app.getAssets().open("release_notes.html").close();
	}

	@Test
	public void faqSectionAndTheRulerEditorShowTheirEntries() throws Exception {
		ListView entries = Views.find(section(7), ListView.class, null);
		String[] keys = app.getResources().getStringArray(R.array.faq_keys);
		// There is one row per faq_keys entry, and row i must load faq/<keys[i]>.html, so the list
		// order has to follow the array order.
		assertEquals(keys.length, entries.getCount());
		for (int i = 0; i < keys.length; i++) {
			entries.performItemClick(null, i, i);
			Host.settle(300);
			// The row's own text is the dialog's tag and title.
			assertEquals("file:///android_asset/faq/" + keys[i] + ".html", faqPage(activity, entries.getItemAtPosition(i).toString()));
		}

		EditRulerAct editor = Robolectric.buildActivity(EditRulerAct.class, new Intent(app, EditRulerAct.class)).setup().get();
		String[][] dialogs = { { app.getString(R.string.blood_ruler_instruction), "ruler-instruction" },
				{ app.getString(R.string.blood_ruler_correct), "ruler-demo" } };
		for (String[] dialog : dialogs) {
			// The overflow popup is opened again on every pass, and the item is found by its text
			// in the latest popup window.
			editor.findViewById(R.id.moreBtn).performClick();
			Views.find(shadowOf(app).getLatestPopupWindow().getContentView(), TextView.class, dialog[0]).performClick();
			Host.settle(300);
			// The two editor entries load ruler-instruction.html and ruler-demo.html under faq/.
			assertEquals("file:///android_asset/faq/" + dialog[1] + ".html", faqPage(editor, dialog[0]));
		}
	}
}
