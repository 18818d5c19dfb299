/*
 * Runs the app's main screen: a navigation drawer whose positions 0–7 swap one of eight content
 * fragments into a single content frame, while positions 8 and 9 open the disclaimer or an
 * external page. On creation it shows the disclaimer until it is accepted, pins the drawer open
 * when the layout gives the content a left margin, and then picks a section from saved state or
 * from the launching intent's reason. Each resume either asks for group and color and then looks
 * for CSV backups to restore into empty tables, or checks whether the cached pet list is missing
 * or behind a stored total. The current fragment receives menu, sub-navigation and drop-down
 * callbacks. lastPosition and naviIndex record the shown section and its drop-down choice.
 */
package com.garnolio.pndplus3;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.makeramen.segmented.CenteredRadioImageButton;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.garnolio.pndplus3.catsheets.CatsheetFragment;
import com.garnolio.pndplus3.clawer.ClawerService;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.DataProvider.CSVConvertHelper;
import com.garnolio.pndplus3.dimsum.DimsumFragment;
import com.garnolio.pndplus3.faq.FaqFragment;
import com.garnolio.pndplus3.mission.MissionFragment;
import com.garnolio.pndplus3.padex.DownloadPetGalleryTask;
import com.garnolio.pndplus3.padex.PetGalleryFragment;
import com.garnolio.pndplus3.release.ReleaseNoteFragment;
import com.garnolio.pndplus3.setting.SettingFragment;
import com.garnolio.pndplus3.timetable.AdvanceTimetableFragment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_main_drawer)
public class MainDrawer extends RoboFragmentActivity implements ActionBar.OnNavigationListener {

	@InjectView(R.id.drawer_layout)
	private DrawerLayout mDrawerLayout;

	/**
	 * backup_tables and restore_csv share one index: the restore dialog looks up both with each
	 * value in possible_restores, which CheckBackupAvailablity fills with 2 to 5.
	 */
	@InjectResource(R.array.backup_tables)
	String[] backup_tables;

	/**
	 * Each entry is a '|'-separated list of CSV file names. The first name is the one whose line
	 * count and age appear in the dialog, and every name is imported when the entry is ticked.
	 */
	@InjectResource(R.array.restore_csv)
	String[] restore_csv;

	/**
	 * Filled with a table name, a record count and a day count, in that order, and then rendered
	 * as HTML.
	 */
	@InjectResource(R.string.restore_item_format)
	String restore_item_format;

	@InjectResource(R.string.restore_title)
	String restore_title;
	@InjectResource(R.string.pndalarm_uninstall_message)
	String pndalarm_uninstall_message;
	@InjectResource(R.string.pndalarm_uninstall_positive)
	String pndalarm_uninstall_positive;
	@InjectResource(R.string.pndalarm_uninstall_negative)
	String pndalarm_uninstall_negative;
	@InjectResource(R.string.pets_list_download_message)
	String pets_list_download_message;
	@InjectResource(R.string.pets_list_download_positive)
	String pets_list_download_positive;
	@InjectResource(R.string.pets_list_download_negative)
	String pets_list_download_negative;
	@InjectResource(R.string.pets_list_refresh_message)
	String pets_list_refresh_message;
	@InjectResource(R.string.pets_list_refresh_positive)
	String pets_list_refresh_positive;
	@InjectResource(R.string.pets_list_refresh_negative)
	String pets_list_refresh_negative;
	@InjectView(R.id.left_drawer)
	private ListView mDrawerList;
	/**
	 * Drawer labels, also used by selectItem as titles for positions 0–7; the adapter shows every
	 * entry, including the action rows at 8 and 9.
	 */
	@InjectResource(R.array.section_titles)
	private String[] mSectionTitles;
	@InjectResource(R.array.group_id_values)
	String[] group_id_values;
	@InjectResource(R.array.pref_group_id_entries)
	String[] pref_group_id_entries;

	@InjectView(R.id.content_frame)
	private FrameLayout content_frame;

	/**
	 * Carries a string resource id that focusInterestedFragment maps to a drawer section.
	 */
	public static final String EXTRA_REASON = "EXTRA_REASON";

	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Used to store the last screen title.
	 */
	private CharSequence mTitle;

	/**
	 * Ids handed to showDialog and switched on in onCreateDialog; each must be distinct so the
	 * managed-dialog cache keeps them apart.
	 */
	public static final int PICK_YOUR_GROUP_AND_COLOR = 247678;
	public static final int DOWNLOAD_DIALOG = 0;
	public static final int REFRESH_DIALOG = 1;
	private static final int UNINSTALL_DIALOG = 2;
	public static final int DIALOG_PROMPT_RESTORE = 34986;

	public static final String EXTRA_GROUP_KEY = "EXTRA_GROUP_KEY";

	public static final String EXTRA_COLOR_KEY = "EXTRA_COLOR_KEY";
	private static final String TAG = "MainDrawer";
	private static final int DIALOG_T_N_C = 456745;
	@Inject
	SharedPreferences mSharedPreferences;
	/**
	 * Created in onCreate; CheckPetGalleryUpdate sets its outdated flag and then redraws it.
	 */
	public DrawerListAdapter mDrawerListAdapter = null;

	/**
	 * True when content_frame has a left margin. In that case the drawer stays open, the toggle is
	 * not attached as listener, and every closeDrawer call is skipped.
	 */
	boolean isDrawerLocked = false;

	/**
	 * Indexes of tables that are empty but have a CSV backup. It stays null until
	 * CheckBackupAvailablity finds at least one, and the restore dialog is not built while it is
	 * null.
	 */
	Vector<Integer> possible_restores = null;
	/**
	 * Parallel to the restore dialog's items and to csvs by position; RestoreCsv reads both with
	 * the same index.
	 */
	boolean[] checkeds = null;

	Vector<String[]> csvs = new Vector<String[]>();

	/**
	 * Selected item of the action bar drop-down. selectItem resets it to 0,
	 * onNavigationItemSelected records it, and invalidateSubNavigation reapplies it.
	 */
	int naviIndex = 0;
	/**
	 * Lists the section titles and, when galleryRequiredUpdate is set, shows the outdated marker
	 * on row 2 only.
	 */
	public class DrawerListAdapter extends ArrayAdapter<String> {
		boolean galleryRequiredUpdate = false;

		public DrawerListAdapter(Context context) {
			super(context, R.layout.list_item_main_drawer, mSectionTitles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// reuse views
			View row = convertView;
			// Inflating only when no recycled row is given keeps scrolling cheap; both branches
			// then set the title from the same position.
			if (row == null) {
				// Inflate XML layout when view is null
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.list_item_main_drawer, parent, false);
				TextView txtTitle = (TextView) row.findViewById(android.R.id.text1);
				txtTitle.setText(getItem(position));
			} else {
				// View is reused, only refresh its title
				TextView txtTitle = (TextView) row.findViewById(android.R.id.text1);
				txtTitle.setText(getItem(position));
			}
			// Set on every call so that a recycled row never keeps a marker it showed at another
			// position.
			row.findViewById(R.id.outdated).setVisibility((position == 2 && galleryRequiredUpdate) ? View.VISIBLE : View.GONE);
			return row;
		}

		/**
		 * Returns this so the caller can chain notifyDataSetChanged, which is what makes the rows
		 * redraw with the new flag.
		 */
		public DrawerListAdapter setGalleryRequiredUpdate(boolean galleryRequiredUpdate) {
			this.galleryRequiredUpdate = galleryRequiredUpdate;
			return this;
		}
	}

	/**
	 * Held through the interface so it can be either a support or a framework fragment; null until
	 * the first selectItem.
	 */
	IBaseFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "accept_t_n_c: " + mSharedPreferences.getBoolean("accept_t_n_c", false));
		// Until the disclaimer's accept handler stores true, the dialog appears on every creation.
		// Accepting recreates the activity so that this check then passes.
		if (!mSharedPreferences.getBoolean("accept_t_n_c", false)) {
			showDialog(DIALOG_T_N_C);
		}
		// keep the drawer open when the layout leaves room for it
		if (((ViewGroup.MarginLayoutParams) content_frame.getLayoutParams()).leftMargin != 0) {
			// A transparent scrim keeps the content undimmed beside the permanently open drawer.
			mDrawerLayout.setScrimColor(Color.TRANSPARENT);
			mDrawerLayout.openDrawer(mDrawerList);
			mDrawerLayout.setFocusableInTouchMode(false);
			isDrawerLocked = true;
		}

		// Runs before any options menu is created, so the overflow setting is in place when the
		// action bar builds its menu.
		overflowMenu();

		// The activity title is the starting value; it is restored whenever the drawer closes or
		// sub-navigation is turned off.
		mTitle = getTitle();

		// set a custom drawer_shadow

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// set up the drawer's list view with items and click listener
		mDrawerListAdapter = new DrawerListAdapter(this);
		mDrawerList.setAdapter(mDrawerListAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* drawable to replace top-left icon */
		R.string.drawer_open, /* "open drawer" description */
		R.string.drawer_close /* "close drawer" description */
		) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				invalidateSubNavigation();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				invalidateSubNavigation();
			}
		};

		// In locked mode the toggle never becomes the drawer listener and home-as-up stays off, so
		// the icon does not open or close the drawer.
		if (!isDrawerLocked) {
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (savedInstanceState != null) {
			// A fresh instance starts with lastPosition at -1, so the saved position is always
			// rebuilt into a new fragment rather than treated as already shown.
			selectItem(savedInstanceState.getInt("lastPosition"));
		} else {
			focusInterestedFragment(getIntent());
		}

	}

	/**
	 * -1 means no section is shown yet, which makes the first selectItem always create a fragment.
	 */
	int lastPosition = -1;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("lastPosition", lastPosition);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent without EXTRA_REASON falls to the default branch and returns to section 0.
		focusInterestedFragment(intent);
	};

	/**
	 * For example, an intent with EXTRA_REASON set to R.string.action_agenda opens section 3, and
	 * a missing extra reads as -1 and opens section 0.
	 */
	private void focusInterestedFragment(Intent intent) {
		switch (intent.getIntExtra(EXTRA_REASON, -1)) {
		case R.string.action_agenda:
			selectItem(3);
			break;
		case R.string.cat_sheet_warning_no_more:
			selectItem(1);
			break;
		case R.string.pets_search_warning_empty_list:
			selectItem(2);
			break;
		default:
			selectItem(0);
		}
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
	 * action bar shows its overflow button even on devices with a hardware menu key. Any failure,
	 * such as a missing field, is only printed and the menu keeps its default behavior.
	 */
	private void overflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField;
			menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onresume: " + mSharedPreferences.getString("account_type", null));
		// A missing account_type means setup has not been saved. The setup dialog is asked to edit
		// the main group_id and color_id keys, and the backup check runs alongside it.
		if (mSharedPreferences.getString("account_type", null) == null) {

			Bundle args = new Bundle();

			args.putString(EXTRA_GROUP_KEY, "group_id");
			args.putString(EXTRA_COLOR_KEY, "color_id");
			showDialog(PICK_YOUR_GROUP_AND_COLOR, args);

			new CheckBackupAvailablity(this).execute();
		} else {
			// Once an account exists, only the pet-list state is checked on each resume.
			new CheckPetGalleryUpdate(this).execute();
		}

	}


	/**
	 * Reports true only when getPackageInfo finds the package; a NameNotFoundException means it is
	 * not installed.
	 */
	public static boolean isPackageExisted(Context context, String targetPackage) {
		PackageManager pm = context.getPackageManager();
		boolean is_installed = false;
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
			is_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			is_installed = false;
		}
		return is_installed;
	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROMPT_RESTORE:

			// Returning null makes showDialog show nothing for this id.
			if (possible_restores == null) {
				dialog = null;
				break;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(restore_title);
			CharSequence[] items = new CharSequence[possible_restores.size()];
			// checkeds and csvs are rebuilt here in the same order as items, so position i means
			// the same table in all three.
			checkeds = new boolean[possible_restores.size()];
			int i = 0;
			csvs.clear();
			for (Integer index : possible_restores) {
				// An entry such as "teams.csv|strategies.csv" gives two names; only the first is
				// counted and dated, but both are imported.
				String[] restore_csvs = restore_csv[index].split("\\|");

				csvs.add(restore_csvs);
				int lines = 0;
				// If the file cannot be read, the error is printed and lines keeps whatever count
				// was reached, starting from 0.
				try {
					BufferedReader reader = new BufferedReader(new FileReader(CSVConvertHelper.getCsvFile(restore_csvs[0])));
					while (reader.readLine() != null)
						lines++;
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Indexes 0 and 1 would start unticked and higher ones ticked.
				// CheckBackupAvailablity only yields 2 to 5, so every offered table starts ticked.
				checkeds[i] = index > 1;

				// table name, record count (without header) and backup age in days
				items[i] = Html.fromHtml(String.format(restore_item_format, backup_tables[index].toString(), lines - 1, (System.currentTimeMillis() - CSVConvertHelper.getCsvFile(restore_csvs[0]).lastModified()) / 60 / 60 / 1000 / 24));
				i++;
			}
			builder.setMultiChoiceItems(items, checkeds, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Keeps checkeds in step with the ticks so RestoreCsv imports exactly the
					// final selection.
					checkeds[which] = isChecked;
				}
			});

			builder.setPositiveButton(R.string.restore_positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Imports run on a background task that shows its own progress dialog.
					new RestoreCsv(MainDrawer.this).execute();
				}
			});
			builder.setNegativeButton(R.string.restore_negative, null);
			dialog = builder.create();
			break;
		case DIALOG_T_N_C:
			builder = new AlertDialog.Builder(this);
			WebView webView = new WebView(this);
			// JavaScript is enabled so the disclaimer page can call the bridge object registered
			// below under the name "pndplus".
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setBackgroundColor(Color.BLACK);

			webView.loadUrl("file:///android_asset/disclaimer.html");
			// Only the @JavascriptInterface methods are callable from the page. They run off the
			// UI thread, which is why accept moves its dialog and recreate calls onto it with
			// runOnUiThread.
			webView.addJavascriptInterface(new Object() {

				@JavascriptInterface
				public void accept() {
					// commit writes synchronously, so the recreated activity's onCreate reads true
					// and does not show the dialog again.
					mSharedPreferences.edit().putBoolean("accept_t_n_c", true).putBoolean("enable_assistant", true).commit();
					Log.v(TAG, "accept_t_n_c2: " + mSharedPreferences.getBoolean("accept_t_n_c", false));
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.v(TAG, "accept_t_n_c3: " + mSharedPreferences.getBoolean("accept_t_n_c", false));
							// Dropping the cached dialog before recreate keeps the accepted
							// disclaimer from being restored into the new instance.
							removeDialog(DIALOG_T_N_C);
							recreate();
						}
					});
				}

				@JavascriptInterface
				public void decline() {
					// Declining stores false and closes the activity, so the disclaimer appears
					// again on the next launch.
					mSharedPreferences.edit().putBoolean("accept_t_n_c", false).putBoolean("enable_assistant", false).commit();
					finish();
				}
			}, "pndplus");
			
			// Not cancelable, so the page's accept or decline is the only way to leave it.
			builder.setView(webView).setCancelable(false);
			dialog = builder.create();
			break;
		case UNINSTALL_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(pndalarm_uninstall_message);
			builder.setPositiveButton(pndalarm_uninstall_positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Three older packages are checked in order and the first installed one is
					// chosen; if none is installed, pkg stays empty.
					String pkg = "";
					if (isPackageExisted(MainDrawer.this, "com.garnolio.puzzlealarm")) {
						pkg = "com.garnolio.puzzlealarm";
					} else if (isPackageExisted(MainDrawer.this, "com.garnolio.pndplus")) {
						pkg = "com.garnolio.pndplus";
					} else if (isPackageExisted(MainDrawer.this, "com.garnolio.pndplus2")) {
						pkg = "com.garnolio.pndplus2";
					}
					Uri packageUri = Uri.parse("package:" + pkg);
					Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
					(MainDrawer.this).startActivity(uninstallIntent);
				}
			});
			builder.setNegativeButton(pndalarm_uninstall_negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			dialog = builder.create();
			break;
		case DOWNLOAD_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(pets_list_download_message);
			builder.setPositiveButton(pets_list_download_positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new DownloadPetGalleryTask(MainDrawer.this).execute();
				}
			});
			builder.setNegativeButton(pets_list_download_negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Declining the download leaves the gallery and returns to section 0.
					selectItem(0);
				}
			});
			dialog = builder.create();
			break;
		case REFRESH_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(pets_list_refresh_message);
			builder.setPositiveButton(pets_list_refresh_positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new DownloadPetGalleryTask(MainDrawer.this).execute();
				}
			});
			builder.setNegativeButton(pets_list_refresh_negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			});
			dialog = builder.create();
			break;
		case PICK_YOUR_GROUP_AND_COLOR:

			// The group and color buttons carry their stored values as tags, and the two hint
			// views carry their toast text as tags.
			View view = View.inflate(this, R.layout.dialog_about_yourself_layout, null);
			View.OnClickListener toastHint = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(MainDrawer.this, (CharSequence) v.getTag(), Toast.LENGTH_LONG).show();
				}
			};

			view.findViewById(R.id.colorHint).setOnClickListener(toastHint);
			view.findViewById(R.id.groupHint).setOnClickListener(toastHint);

			final SegmentedRadioGroup segment_group = (SegmentedRadioGroup) view.findViewById(R.id.segment_group);

			// args names the preference keys that hold the pair being edited. The button whose tag
			// matches the stored value is checked in advance.
			String oldGroup = mSharedPreferences.getString(args.getString(EXTRA_GROUP_KEY), null);

			if (oldGroup != null) {
				segment_group.check(segment_group.findViewWithTag(oldGroup).getId());
			}

			final SegmentedRadioGroup segment_color = (SegmentedRadioGroup) view.findViewById(R.id.segment_color);
			String oldColor = mSharedPreferences.getString(args.getString(EXTRA_COLOR_KEY), null);
			if (oldColor != null) {
				segment_color.check(segment_color.findViewWithTag(oldColor).getId());
			}

			// OK gets a null listener here and a real one in onShow. Replacing the button's click
			// handler stops the dialog from closing automatically when a choice is missing.
			final AlertDialog mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.title_setup_user_account) //
					.setView(view) //
					.setCancelable(false) //
					.setPositiveButton(android.R.string.ok, null) //
					.create();
			mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {

					Button positiveBtn = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					positiveBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							String newGroup = null, newColor = null;
							// -1 means no button in the group is checked.
							if (segment_group.getCheckedRadioButtonId() != -1) {
								RadioButton radioButton = (RadioButton) segment_group.findViewById(segment_group.getCheckedRadioButtonId());
								newGroup = radioButton.getTag().toString();
							}
							if (segment_color.getCheckedRadioButtonId() != -1) {
								CenteredRadioImageButton radioButton = (CenteredRadioImageButton) segment_color.findViewById(segment_color.getCheckedRadioButtonId());
								newColor = radioButton.getTag().toString();
							}
							// Both a group and a color are required; otherwise a toast is shown
							// and the dialog stays open.
							if (newGroup != null && newColor != null) {
								// All four values are read and only the pair named by args is
								// replaced. From onResume that pair is group_id and color_id, so
								// the mini values keep whatever is stored, possibly null.
								String groupId = mSharedPreferences.getString("group_id", null);
								String colorId = mSharedPreferences.getString("color_id", null);
								String mini_groupId = mSharedPreferences.getString("mini_group_id", null);
								String mini_colorId = mSharedPreferences.getString("mini_color_id", null);

								if (args.getString(EXTRA_COLOR_KEY).equals("color_id")) {
									colorId = newColor;
								} else if (args.getString(EXTRA_COLOR_KEY).equals("mini_color_id")) {
									mini_colorId = newColor;
								}

								if (args.getString(EXTRA_GROUP_KEY).equals("group_id")) {
									groupId = newGroup;
								} else if (args.getString(EXTRA_GROUP_KEY).equals("mini_group_id")) {
									mini_groupId = newGroup;
								}

								// account_type joins all four values with '-'. For example, tags A
								// and red with both mini values unset give "A-red-null-null".
								// Because this value is non-null, onResume will not reopen the
								// dialog.
								mSharedPreferences.edit()//
										.putString("group_id", groupId)//
										.putString("color_id", colorId)//
										.putString("mini_group_id", mini_groupId)//
										.putString("mini_color_id", mini_colorId)//
										.putString("account_type", String.format("%s-%s-%s-%s", groupId, colorId, mini_groupId, mini_colorId)).commit();
								// After saving, ClawerService is started with a reason extra that
								// names this flow.
								Intent clawerService = new Intent(MainDrawer.this, ClawerService.class);
								clawerService.putExtra("reason", "PICK_YOUR_GROUP_AND_COLOR");
								startService(clawerService);
								mAlertDialog.dismiss();
								// Removing the cached instance makes any later showDialog with
								// this id rebuild from the current preferences and args.
								removeDialog(PICK_YOUR_GROUP_AND_COLOR);
							} else {
								Toast.makeText(MainDrawer.this, R.string.warning_must_pick_color_and_group, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			dialog = mAlertDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * The click listener for ListView in the navigation drawer
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Positions 0–7 are sections. Positions 8 and 9 are one-off actions that leave
			// lastPosition and the title unchanged.
			if (position < 8)
				selectItem(position);
			else {
				switch (position) {
				case 8:
					showDialog(DIALOG_T_N_C);
					break;
				case 9:
					try {
						// If the social app's package is installed, its own URI scheme opens the
						// page. getPackageInfo throws when it is absent, and any exception from
						// either call falls back to the web address.
						getPackageManager().getPackageInfo("com.facebook.katana", 0);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000")));
					} catch (Exception e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")));
					}
					break;
				}
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		// Before any section is chosen, the default menu is used; after that, the fragment fills
		// the menu and true makes it visible.
		if (fragment == null) {
			result = super.onCreateOptionsMenu(menu);
		} else {
			MenuInflater inflater = getMenuInflater();
			fragment.onCreateOptionsMenu(menu, inflater);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// In locked mode the drawer counts as closed, so the fragment always prepares its full
		// menu.
		boolean isDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList) && !isDrawerLocked;

		if (fragment != null) {
			fragment.onPrepareOptionsMenu(menu, isDrawerOpen);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (fragment == null) {
			return super.onOptionsItemSelected(item);
		} else {
			return fragment.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerLayout != null) {
			mDrawerToggle.syncState();
			if (!isDrawerLocked)
				mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		if (mDrawerLayout != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Switches the action bar to a drop-down list only when the fragment offers sub-navigation and
	 * the drawer is closed or pinned. Otherwise it restores standard mode with mTitle. The list
	 * comes from the fragment's array resource, inflated with a Holo theme wrapper.
	 */
	private void invalidateSubNavigation() {
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		if (fragment != null && fragment.isSubNavigationAvailable() && (!drawerOpen || isDrawerLocked)) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_LIST);
			SpinnerAdapter mSpinnerAdapter = android.widget.ArrayAdapter.createFromResource(new ContextThemeWrapper(this, android.R.style.Theme_Holo), fragment.getSubNavigationDropDownArrayResId(), android.R.layout.simple_list_item_1);
			
			getActionBar().setListNavigationCallbacks(mSpinnerAdapter, this);
			getActionBar().setSelectedNavigationItem(naviIndex);
			
		} else {
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
			getActionBar().setTitle(mTitle);
		}
	}

	/**
	 * Swaps fragments in the main content view
	 */
	private void selectItem(int position) {
		// update the main content by replacing fragments
		Log.v(TAG, "selectItem: " + position);
		// Selecting the shown section again skips rebuilding the fragment, but the menu, title,
		// checked row and drawer are still refreshed.
		if (lastPosition != position) {

			switch (position) {
			case 0:
				fragment = new AdvanceTimetableFragment();
				break;
			case 1:
				fragment = new CatsheetFragment();
				break;
			case 2:
				fragment = new PetGalleryFragment();
				break;
			case 3:
				fragment = new MissionFragment();
				break;
			case 4:
				fragment = new DimsumFragment();
				break;
			case 5:
				fragment = new SettingFragment();
				break;
			case 6:
				fragment = new ReleaseNoteFragment();
				break;
			case 7:
				fragment = new FaqFragment();
				break;
			// Positions outside 0–7 return here, before lastPosition, the title or the drawer
			// change.
			default:
				return;
			}

			// A support fragment goes into the support manager, and the framework manager's slot
			// in the same frame is replaced by an empty framework fragment; the other branch does
			// the reverse. This keeps a previous section from the other manager from staying
			// visible.
			if (fragment instanceof Fragment) {
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, (Fragment) fragment).commit();
				getFragmentManager().beginTransaction().replace(R.id.content_frame, new android.app.Fragment()).commit();
			} else if (fragment instanceof android.app.Fragment) {
				getFragmentManager().beginTransaction().replace(R.id.content_frame, (android.app.Fragment)fragment).commit();
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment()).commit();
			}
		}
		// Reset before invalidateSubNavigation so the new fragment's drop-down starts at its first
		// item.
		naviIndex = 0;
		invalidateOptionsMenu();
		invalidateSubNavigation();
		mDrawerList.setItemChecked(position, true);
		// The overridden setTitle also stores the title in mTitle.
		setTitle(mSectionTitles[position]);
		if (!isDrawerLocked)
			mDrawerLayout.closeDrawer(mDrawerList);
		// Recorded last, so a same-position call above compares against the previous selection.
		lastPosition = position;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Storing the title in mTitle lets onDrawerClosed and invalidateSubNavigation restore it
		// later.
		mTitle = title;
		getActionBar().setTitle(mTitle);

	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Stored before delegating so invalidateSubNavigation can reselect it after the drawer is
		// toggled.
		naviIndex = itemPosition;
		if (fragment == null) {
			return false;
		} else {
			return fragment.onNavigationItemSelected(itemPosition, itemId);
		}
	}

	@Override
	public void onBackPressed() {
		// leave only from the first section, otherwise go back to it
		if (lastPosition == 0) {
			super.onBackPressed();
		} else {
			selectItem(0);
		}
	}

	/**
	 * In the background it checks each table and adds an index when the provider has no rows and
	 * the CSV file exists: rulers 2, catsheets 3, teams 4, missions 5. These indexes are the ones
	 * the restore dialog uses.
	 */
	private class CheckBackupAvailablity extends RoboAsyncTask<Vector<Integer>> {

		protected CheckBackupAvailablity(Context context) {
			super(context);
		}

		@Override
		public Vector<Integer> call() throws Exception {
			Vector<Integer> backups = new Vector<Integer>();
			Cursor ruler_cursor = getContentResolver().query(DataProvider.RULERS_CONTENT_URI, null, null, null, null);
			int ruler_in_database = ruler_cursor.getCount();
			ruler_cursor.close();

			if (ruler_in_database == 0 && CSVConvertHelper.getCsvFile("rulers.csv").exists()) {
				backups.add(2);
			}

			Cursor catsheet_cursor = getContentResolver().query(DataProvider.CATSHEETS_CONTENT_URI, null, null, null, null);
			int catsheet_in_database = catsheet_cursor.getCount();
			catsheet_cursor.close();

			if (catsheet_in_database == 0 && CSVConvertHelper.getCsvFile("catsheets.csv").exists()) {
				backups.add(3);
			}

			Cursor teams_cursor = getContentResolver().query(DataProvider.TEAMS_CONTENT_URI, null, null, null, null);
			int teams_in_database = teams_cursor.getCount();
			teams_cursor.close();

			Cursor strategies_cursor = getContentResolver().query(DataProvider.STRATEGIES_CONTENT_URI, null, null, null, null);
			int strategies_in_database = strategies_cursor.getCount();
			strategies_cursor.close();

			Log.v(TAG, "" + teams_in_database + CSVConvertHelper.getCsvFile("teams.csv").exists() + strategies_in_database + CSVConvertHelper.getCsvFile("strategies.csv").exists());
			if ((teams_in_database == 0 && CSVConvertHelper.getCsvFile("teams.csv").exists())) {
				backups.add(4);
			}

			Cursor missions_cursor = getContentResolver().query(DataProvider.MISSIONS_CONTENT_URI, null, null, null, null);
			int missions_in_database = missions_cursor.getCount();
			missions_cursor.close();

			if (missions_in_database == 0 && CSVConvertHelper.getCsvFile("missions.csv").exists()) {
				backups.add(5);
			}

			return backups;
		}

		@Override
		protected void onSuccess(Vector<Integer> results) throws Exception {
			super.onSuccess(results);
			// An empty result leaves possible_restores unchanged and shows no prompt.
			if (results.size() != 0) {
				possible_restores = results;
				showDialog(DIALOG_PROMPT_RESTORE);
			}

		}
	}

	/**
	 * Counts the pet rows whose THUMBNAIL_CACHED column is non-zero, ordered by _id.
	 */
	private class CheckPetGalleryUpdate extends RoboAsyncTask<Integer> {

		protected CheckPetGalleryUpdate(Context context) {
			super(context);
		}

		@Override
		public Integer call() throws Exception {
			Cursor cursor = getContentResolver().query(DataProvider.PETS_CONTENT_URI, null, String.format("%s <> 0", "THUMBNAIL_CACHED"), null, "_id");
			int pets_in_database = cursor.getCount();
			cursor.close();
			
			return pets_in_database;
		}

		@Override
		protected void onSuccess(Integer pets_in_database) throws Exception {
			super.onSuccess(pets_in_database);
			if (pets_in_database == 0) {
				showDialog(DOWNLOAD_DIALOG);
			} else {
				// The pet count is the default, so an unset preference never marks the gallery as
				// outdated. For example, a stored 1200 against 1150 cached rows sets the flag on
				// drawer row 2. Only when the gallery is not behind can the uninstall prompt
				// appear.
				int mTotalPetsAvailable = mSharedPreferences.getInt("PREF_TOTAL_PETS_AVAILABLE", pets_in_database);
				if (mTotalPetsAvailable> pets_in_database) {
					mDrawerListAdapter.setGalleryRequiredUpdate(true).notifyDataSetChanged();
				} else if (isPackageExisted(getContext(), "com.garnolio.puzzlealarm") || isPackageExisted(getContext(), "com.garnolio.pndplus") || isPackageExisted(getContext(), "com.garnolio.pndplus2")) {
					showDialog(UNINSTALL_DIALOG);
				}
			}
		}
	}


	/**
	 * Shows a progress dialog, imports the ticked CSV files in the background, and closes the
	 * dialog in onFinally.
	 */
	private class RestoreCsv extends RoboAsyncTask<Boolean> {

		ProgressDialog pd = null;

		protected RestoreCsv(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() throws Exception {
			super.onPreExecute();
			pd = new ProgressDialog(getContext());
			pd.setMessage(getContext().getString(R.string.restore_processing));
			pd.show();
		}

		@Override
		protected void onFinally() throws RuntimeException {
			super.onFinally();
			// onFinally runs after both success and failure, so the progress dialog is closed
			// either way.
			if(pd.isShowing())
			{
				pd.dismiss();
				pd = null;
			}
		}

		@Override
		public Boolean call() throws Exception {

			// checkeds[i] and csvs.get(i) refer to the same dialog row. Each file name maps to its
			// content URI, and unknown names are skipped. An IOException is printed and the loop
			// moves on to the next file.
			for (int i = 0; i < checkeds.length; i++) {
				if (checkeds[i])
					for (String csv : csvs.get(i)) {
						try {
							if (csv.equals("teams.csv"))
								CSVConvertHelper.importFromCSV(DataProvider.TEAMS_CONTENT_URI, "teams.csv", MainDrawer.this);
							else if (csv.equals("strategies.csv"))
								CSVConvertHelper.importFromCSV(DataProvider.STRATEGIES_CONTENT_URI, "strategies.csv", MainDrawer.this);
							else if (csv.equals("catsheets.csv"))
								CSVConvertHelper.importFromCSV(DataProvider.CATSHEETS_CONTENT_URI, "catsheets.csv", MainDrawer.this);
							else if (csv.equals("rulers.csv"))
								CSVConvertHelper.importFromCSV(DataProvider.RULERS_CONTENT_URI, "rulers.csv", MainDrawer.this);
							else	if (csv.equals("missions.csv"))
								CSVConvertHelper.importFromCSV(DataProvider.MISSIONS_CONTENT_URI, "missions.csv", MainDrawer.this);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
			}

			// The result is always true; finishing only closes the progress dialog.
			return true;
		}

		@Override
		protected void onSuccess(Boolean t) throws Exception {
			super.onSuccess(t);
		}
	}
}
