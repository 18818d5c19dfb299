/*
 * Shows scheduled events from the schedules content provider as swipeable pages: two fixed,
 * time-split timetable pages, plus one page for each hidden category stored in the preferences.
 * Each page is a ListView fed by a CursorLoader whose id equals the page index. onCreateView
 * builds every page view and starts its loader, onLoadFinished swaps the cursor into that page's
 * adapter, and TimetableAdapter hands the prebuilt views to the ViewPager. Pull-to-refresh starts
 * the crawler service, whose start and end broadcasts drive the refresh indicator while the
 * fragment is resumed. Unread rows become reading on resume and after a crawl ends, and every row
 * not yet read is marked read on pause.
 */
package com.garnolio.pndplus3.timetable;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.inject.Inject;
import com.manuelpeinado.quickreturnheader.QuickReturnHeaderHelper;
import com.garnolio.pndplus3.BaseFragment;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.ClawerService;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.DataProvider.ScheduleTable;
import com.garnolio.pndplus3.clawer.nodes.EventSchedule;
import com.garnolio.pndplus3.miniskyozora.WebContentActivity;
import com.garnolio.pndplus3.miniskyozora.view.MiniSkyozoraView;
import com.garnolio.pndplus3.stamina.StaminaCounterToolbox;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import roboguice.inject.InjectResource;

public class AdvanceTimetableFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
        ViewPager.OnPageChangeListener {
    /**
     * Debug tag
     */
    private static final String TAG = "AdvanceTimetableFragment";

    /**
     * Injected preferences supply the group and colour filters, the day count, the hidden
     * categories and the update times read throughout the fragment.
     */
    @Inject
    SharedPreferences mSharedPreferences;

    /**
     * Replaced in onCreateView by the resource titles followed by the hidden categories, so it
     * ends up holding every page title, and its length is the page count.
     */
    @InjectResource(R.array.advance_timetable_pages)
    String[] advance_timetable_pages;

    @InjectResource(R.array.schedule_type)
    String[] schedule_types;

    @InjectResource(R.array.alarm_type)
    String[] alarm_type;

    @InjectResource(R.string.str_remark_dummy)
    String str_remark_dummy;

    @InjectResource(R.string.limit_by_group_or_color)
    String limit_by_group_or_color;

    @InjectResource(R.string.warning_noisy)
    String warning_noisy;

    // Tracks running crawler sessions; refreshing ends once all of them are done
    private Vector<Long> sessionIds = new Vector<Long>();
    /**
     * Handles the three crawler actions registered in onResume. A missing session extra reads as
     * -1, so start and end broadcasts without one still pair up through that value.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "receiver onReceive...");
            if (intent.getAction().equals("ACTION_CLAWER_START")) {
                sessionIds.add(intent.getLongExtra("EXTRA_SESSION_ID", -1));
                mPullToRefreshLayout.setRefreshing(true);
            } else if (intent.getAction().equals("ACTION_CLAWER_END")) {
                // The long argument is boxed, so this calls remove(Object) and drops one matching
                // id rather than removing by index. An id added twice needs two end broadcasts
                // before the list is empty.
                sessionIds.remove(intent.getLongExtra("EXTRA_SESSION_ID", -1));
                // When the last running session ends, rows still flagged unread move to the
                // reading state, and observers of the schedules URI are notified so the loaders
                // reload.
                if (sessionIds.isEmpty()) {
                    ContentValues values = new ContentValues();
                    values.put("UNREAD", ScheduleTable.UNREAD_READING);
                    getContentResolver().update(DataProvider.SCHEDULES_CONTENT_URI, values, String.format("%s == ?", "UNREAD"), new String[] { String.valueOf(ScheduleTable.UNREAD_YES) });
                    getContentResolver().notifyChange(DataProvider.SCHEDULES_CONTENT_URI, null);
                    mPullToRefreshLayout.setRefreshComplete();
                }
            } else if (intent.getAction().equals("ACTION_CLAWER_TOAST")) {
                // The toast's string resource id is carried in the same extra name as the session
                // id; -1 means there is no message to show.
                int toastResId = intent.getIntExtra("EXTRA_SESSION_ID", -1);
                if (toastResId != -1) {
                    Toast.makeText(getActivity(), toastResId, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Forecast changes only redraw the two time-split pages. Their cursors are not reloaded, so
     * the rows are rebound from the data already loaded.
     */
    private BroadcastReceiver scheduleForecastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSimpleCursorAdapter(lists.get(0)).notifyDataSetChanged();
            getSimpleCursorAdapter(lists.get(1)).notifyDataSetChanged();
        }
    };

    @Override
    public int getSubNavigationDropDownArrayResId() {
        return -1;
    }

    ViewPager mPager = null;
    PagerSlidingTabStrip mStrip = null;
    /**
     * Both arrays are keyed by page index, which is also the loader id, so loader callbacks find
     * their list with lists.get(loader.getId()).
     */
    SparseArray<ListView> lists = new SparseArray<ListView>();
    /**
     * Page views are built once in onCreateView and kept here; the pager adapter only attaches and
     * detaches them.
     */
    SparseArray<View> views = new SparseArray<View>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_advance_timetable, container, false);

        {
            // With no stored preference the array stays empty and only the fixed pages appear. A
            // stored empty string still splits into one empty name and so adds one page.
            String[] hidden_cats = new String[0];
            if(mSharedPreferences.contains("hidden_cats")) {
                hidden_cats = mSharedPreferences.getString("hidden_cats", "").split(",");
            }
            // Hidden categories from the comma-separated preference are appended after the fixed
            // pages, one extra page each. Page index doubles as loader id and list key.
            // The fixed pages come from the resource again, so a recreated view adds them once.
            String[] fixed_pages = getResources().getStringArray(R.array.advance_timetable_pages);
            // If the resource held two titles and the preference were A,B, the result is [title0,
            // title1, A, B], and page A uses loader id 2.
            String[] result = Arrays.copyOf(fixed_pages, fixed_pages.length + hidden_cats.length);
            System.arraycopy(hidden_cats, 0, result, fixed_pages.length, hidden_cats.length);
            this.advance_timetable_pages = result;
        }

        View view;
        for (int i = 0; i < advance_timetable_pages.length; i++) {

            SimpleCursorAdapter mScheduleCursorAdapter;
            // Pages 0 and 1 are the time-split timetable; every later page is a hidden-category
            // shortlist, matching the loaderID >= 2 branch in onCreateLoader.
            if (i < 2) {
                mScheduleCursorAdapter = new DungeonScheduleCursorAdapter(this, i);
            } else {
                mScheduleCursorAdapter = new DungeonShortlistCursorAdapter(this, i);
            }

            // Shortlist adapters with show_reserve set get a page built by QuickReturnHeaderHelper
            // with the shortlist alarm header. The list inside is still found by
            // android.R.id.list.
            if (mScheduleCursorAdapter instanceof DungeonShortlistCursorAdapter && ((DungeonShortlistCursorAdapter) mScheduleCursorAdapter).show_reserve) {
                QuickReturnHeaderHelper helper = new QuickReturnHeaderHelper(getActivity(), R.layout.page_timetable, R.layout.header_shortlist_alarm);
                view = helper.createView();
            } else {
                view = View.inflate(getContext(), R.layout.page_timetable, null);
            }
            views.put(i, view);

            ListView list = (ListView) view.findViewById(android.R.id.list);

            lists.put(i, list);
            list.setAdapter(mScheduleCursorAdapter);
            list.setOnItemClickListener(this);
            // restartLoader rather than initLoader, so a recreated view always gets a fresh query
            // built from the current page titles and preferences.
            getLoaderManager().restartLoader(i, null, this);
        }

        mStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The adapter reads the page array and the views map, so both must be filled before it is
        // set.
        mPager.setAdapter(new TimetableAdapter());
        mStrip.setViewPager(mPager);
        // The strip forwards page changes to this fragment, so onPageSelected runs on each switch.
        mStrip.setOnPageChangeListener(this);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.advance_timetable, menu);

        // The jump submenu is rebuilt from the current titles. Each item uses group 1 and the page
        // index as its id, which onOptionsItemSelected turns back into a pager position.
        SubMenu subMenu = menu.findItem(R.id.action_jump_cat).getSubMenu();
        subMenu.clear();

        if (advance_timetable_pages != null)
            for (int i = 0; i < advance_timetable_pages.length; i++)
                subMenu.add(1, i, i, advance_timetable_pages[i]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getGroupId() == 1) {
            mPager.setCurrentItem(item.getItemId(), true);
        } else {
            switch (item.getItemId()) {
                case R.id.action_dummy:

                    // Inserts a test row that starts 15 seconds from now and ends one minute
                    // later, active, with its alarm on and already in the reading state. No
                    // GROUP_ID is set, so the null branch of the page filter lets it through. Its
                    // URI's last path segment is test, which onItemClick uses to suspend the row.
                    final ContentValues values = new ContentValues();
                    values.put("COLOR_ID", mSharedPreferences.getString("color_id", null));
                    values.put("NAME", item.getTitle().toString());
                    values.put("TIME", System.currentTimeMillis() + 15000);
                    values.put("END_TIME",
                            System.currentTimeMillis() + 15000 + DateUtils.MINUTE_IN_MILLIS);
                    values.put("REMARK", str_remark_dummy);
                    values.put("TYPE", ScheduleTable.TYPE_DUMMY);
                    values.put("STATUS", ScheduleTable.STATUS_ACTIVE);
                    values.put("SOURCE", "dummy");
                    values.put("ALARM", ScheduleTable.ALARM_ON);
                    values.put("UNREAD", ScheduleTable.UNREAD_READING);
                    values.put("NOTIFIED", ScheduleTable.NOTIFIED_NO);
                    values.put("URI", "http://com.garnolio.pndplus/test");

                    getContentResolver().insert(DataProvider.SCHEDULES_CONTENT_URI, values);
                    getContentResolver().notifyChange(DataProvider.SCHEDULES_CONTENT_URI, null);
                    Toast.makeText(getContext(), R.string.toast_add_dummy, Toast.LENGTH_LONG).show();
                    mPager.setCurrentItem(0, true);
                    break;
                case R.id.action_stamina_counter:
                    Intent staminaCounterIntent = new Intent(getActivity(), StaminaCounterToolbox.class);
                    getActivity().startActivity(staminaCounterIntent);
                    break;
                case R.id.action_last_update: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // A missing time defaults to 0 and is shown as the epoch instant in local
                    // time.
                    Date timetable_update = new Date(mSharedPreferences.getLong("PREF_LAST_UPDATE_TIME", 0));
                    Date full_update = new Date(mSharedPreferences.getLong("PREF_LAST_FULL_UPDATE_TIME", 0));
                    DateFormatSymbols symbols = new DateFormatSymbols(Locale.TRADITIONAL_CHINESE);
                    // The short weekday names used by the E pattern letter come from a resource
                    // array instead of the locale's own names.
                    symbols.setShortWeekdays(getResources().getStringArray(R.array.cantonese_weekdays));
                    builder.setTitle(R.string.str_source_from_text_advance_timetable_title);
                    // The format's three slots receive the timetable update time, the full update
                    // time, and the hidden categories one per line, or N/A when none are stored.
                    builder.setMessage(String.format(getString(R.string.str_source_from_text_advance_timetable),
                            new SimpleDateFormat("M/d(E) H:mm", symbols).format(timetable_update),
                            new SimpleDateFormat("M/d(E) H:mm", symbols).format(full_update),
                            mSharedPreferences.getString("hidden_cats", "N/A").replaceAll(",", "\n")));
                    builder.setPositiveButton(R.string.str_source_from_text_advance_timetable_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                    webIntent.setData(Uri.parse("http://pad.skyozora.com/"));
                                    startActivity(webIntent);
                                }
                            });
                    builder.setNegativeButton(R.string.str_source_from_text_advance_timetable_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu, boolean drawerOpen) {
        super.onPrepareOptionsMenu(menu, drawerOpen);

        // Either item may be absent from the inflated menu, so a failed lookup is only logged.
        try {
            // hidden settings item
            menu.findItem(R.id.action_dummy).setVisible(!drawerOpen);
            menu.findItem(R.id.action_jump_cat).setVisible(!drawerOpen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // lists is keyed 0 to size-1 in page order, so this copies the list of every page and all
        // pages take part in pull-to-refresh. It relies on onCreateView having filled lists first.
        View[] vs = new View[lists.size()];
        for (int i = 0; i < lists.size(); i++) {
            vs[i] = lists.get(i);
        }
        setPullToRefreshForChildren(vs);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A failure while registering is logged and skipped; onPause likewise tolerates
        // unregistering a receiver that was never registered.
        try {
            IntentFilter progressFilter = new IntentFilter();
            progressFilter.addAction("ACTION_CLAWER_START");
            progressFilter.addAction("ACTION_CLAWER_TOAST");
            progressFilter.addAction("ACTION_CLAWER_END");
            // The receiver is registered on resume and unregistered on pause, so broadcasts
            // arriving while paused are not seen. A session that ended meanwhile must not hold
            // the refresh, so the sessions seen before are forgotten.
            getContext().registerReceiver(progressReceiver, progressFilter);
            sessionIds.clear();
            mPullToRefreshLayout.setRefreshComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction("com.garnolio.pndplus.ACTION_SCHEDULE_FORECAST_CHANGED");
        getContext().registerReceiver(scheduleForecastReceiver, progressFilter);

        // Runs the unread-to-reading update once on a background thread. It is started directly
        // with forceLoad, not through the LoaderManager, and its result is not used.
        new MarkReadingLoader(getActivity()).forceLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            getContext().unregisterReceiver(progressReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        try {
            getContext().unregisterReceiver(scheduleForecastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every row not already read, whether unread or reading, is set to read when the fragment
        // pauses; the number of changed rows is only logged.
        ContentValues values = new ContentValues();
        values.put("UNREAD", ScheduleTable.UNREAD_NO);
        int updated = getContentResolver().update(DataProvider.SCHEDULES_CONTENT_URI, values, String.format("%s <> ?", "UNREAD"),
                new String[] { String.valueOf(ScheduleTable.UNREAD_NO) });
        Log.v(TAG, "updated: " + updated);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        // On hidden-category pages the title is split on | and each part becomes one LIKE
        // argument, with the parts OR-ed together, restricted to TYPE 8 and ordered by END_TIME.
        // For a title A|B the selection is TYPE = 8 and (HIDDEN_CATEGORY LIKE ? or HIDDEN_CATEGORY
        // LIKE ?) with arguments A and B. No wildcards are added to the parts.
        if (loaderID >= 2) {
            String[] conditions = advance_timetable_pages[loaderID].split("\\|");
            String selection = "TYPE = 8 and (";
            for (int i = 0; i < conditions.length; i++) {
                if(i != 0)
                    selection += " or ";
                selection+= "HIDDEN_CATEGORY LIKE ?";
            }
            selection += ")";

            return new CursorLoader(getActivity(), DataProvider.SCHEDULES_CONTENT_URI, null,
                    selection,
                    conditions, "END_TIME");
        }
        // Pages 0 and 1 use opposite tests. Page 0 keeps rows whose duration is below
        // INTERVAL_LIMITED_DUNGEON and that start before the cut-off. Page 1 keeps rows that fail
        // either test, so with the other filters equal the two pages share no row and together
        // hold every matching row.
        String comparator = ">=";
        String condition = "or";
        switch (loaderID) {
            case 0:
                comparator = "<";
                condition = "and";
                break;
            case 1:
                comparator = ">=";
                condition = "or";
                break;
        }

        // Midnight is built with the deprecated Date setters, which work in the default time zone.
        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        // Dividing and then multiplying by 1000 drops the milliseconds; for example, 1234567
        // becomes 1234000.
        today.setTime(today.getTime() / 1000 * 1000); // remove millisecond
        // Cut-off is midnight today plus numOfDays days minus one hour. With the default of 2,
        // that is 23:00 tomorrow; from 23:00 on it is a day later.
        long deltaDate = (today.getTime() + DateUtils.DAY_IN_MILLIS * mSharedPreferences.getInt("numOfDays", 2) - DateUtils.HOUR_IN_MILLIS);
        // For example, at 23:10 with numOfDays 2 the cut-off moves from 23:00 tomorrow to 23:00 on
        // the day after.
        if (new Date().getHours() >= 23)
            deltaDate += DateUtils.DAY_IN_MILLIS;

        // Both time-split pages require the active status, a group id equal to either stored group
        // preference or null, the same rule for colour, a type other than the hidden-dungeon type,
        // and an end time not before the last argument. That argument is 0 when passed_dungeon is
        // set, which keeps finished rows, and the current time otherwise. Rows sort by TYPE, then
        // END_TIME.
        return new CursorLoader(getActivity(), DataProvider.SCHEDULES_CONTENT_URI, null,
                String.format(
                        "%s = ? and (%s = ? or %s = ? or %s is null) and (%s = ? or %s = ? or %s is null) and ((%s - %s %s %d) %s (%s %s %d)) and (%s <> %d) and (%s >= ?)",
                        "STATUS",
                        "GROUP_ID", //
                        "GROUP_ID", //
                        "GROUP_ID", //
                        "COLOR_ID", //
                        "COLOR_ID", //
                        "COLOR_ID", //
                        "END_TIME", //
                        "TIME", //
                        comparator, //
                        EventSchedule.INTERVAL_LIMITED_DUNGEON,
                        condition,
                        "TIME", //
                        comparator, //
                        deltaDate, //
                        "TYPE",
                        ScheduleTable.TYPE_HIDDEN_DUNGEON,
                        "END_TIME"),
                new String[] { String.valueOf(ScheduleTable.STATUS_ACTIVE), //
                        mSharedPreferences.getString("group_id", ""), //
                        mSharedPreferences.getString("mini_group_id", ""), //
                        mSharedPreferences.getString("color_id", ""), //
                        mSharedPreferences.getString("mini_color_id", ""),
                        String.valueOf(mSharedPreferences.getBoolean("passed_dungeon", false) ? 0 : System.currentTimeMillis()) }, "TYPE, END_TIME");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            // changeCursor replaces and closes the page's previous cursor. The strip is refreshed
            // because each tab title includes its row count. Any exception is only logged.
            getSimpleCursorAdapter(lists.get(loader.getId())).changeCursor(cursor);
            mStrip.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A ListView with header or footer views wraps its adapter in HeaderViewListAdapter, so the
     * cursor adapter is unwrapped here; any other adapter type yields null.
     */
    private SimpleCursorAdapter getSimpleCursorAdapter(ListView list) {
        if (list.getAdapter() instanceof SimpleCursorAdapter) {
            return (SimpleCursorAdapter) list.getAdapter();
        } else if (list.getAdapter() instanceof HeaderViewListAdapter) {
            return (SimpleCursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        } else
            return null;
    }

    /**
     * Serves the views built in onCreateView instead of creating new ones, so each page keeps its
     * list and adapter while off screen.
     */
    public class TimetableAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return advance_timetable_pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the page name followed by the list adapter's count; for example, a
            // plain list with three rows shows Name(3).
            return advance_timetable_pages[position] + "(" + lists.get(position).getAdapter().getCount() + ")";
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View view = views.get(position);
            collection.addView(view, 0);
            // Ad loading runs on the page view each time that view is attached.
            PuzzleAlarmDBApp.getInstance().loadAdForMoney(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity because instantiateItem returns the view itself as the
            // page key.
            return view == (View) object;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Both the list and its unwrapped adapter may be missing, so each is checked before the
        // cursor is cleared.
        if (lists.get(loader.getId()) != null && getSimpleCursorAdapter(lists.get(loader.getId())) != null)
            getSimpleCursorAdapter(lists.get(loader.getId())).changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows whose view carries a Uri tag react to clicks.
        if (view.getTag() != null && view.getTag() instanceof Uri) {
            Uri uri = (Uri) view.getTag();

            // A last segment of test marks the dummy row, which is suspended rather than opened.
            // The update is limited to the dummy type and to this row's id, which a cursor adapter
            // reports from the _id column.
            if (uri != null && uri.getLastPathSegment() != null && uri.getLastPathSegment().equals("test")) {
                ContentValues values = new ContentValues();
                values.put("STATUS", ScheduleTable.STATUS_SUSPENDED);

                getContentResolver().update(
                        DataProvider.SCHEDULES_CONTENT_URI,
                        values, String.format("%s=? and %s=?", "TYPE",
                                "_id"),
                        new String[] { String.valueOf(ScheduleTable.TYPE_DUMMY), //
                                String.valueOf(id) });

                getContentResolver().notifyChange(DataProvider.SCHEDULES_CONTENT_URI, null);
                return;
            }

            Intent intent;
            // Addresses the in-app viewer supports open in WebContentActivity; any other Uri goes
            // to an ACTION_VIEW intent for the system to resolve.
            if (MiniSkyozoraView.isSupportedUrl(uri)) {
                intent = new Intent(getContext(), WebContentActivity.class);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
            }
            intent.setData(uri);
            startSlientActivity(intent);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these four keys restart loaders, and only those of pages 0 and 1; the
        // hidden-category queries read no preferences.
        if (key.equals("account_type") || key.equals("PREF_LAST_UPDATE_TIME")
                || key.equals("use_24_hour") || key.equals("passed_dungeon")) {
            // restartLoader needs the fragment to be attached, so changes that arrive while it is
            // detached are ignored.
            if (isAdded()) {
                // Init Loader
                getLoaderManager().restartLoader(0, null, AdvanceTimetableFragment.this);
                getLoaderManager().restartLoader(1, null, AdvanceTimetableFragment.this);
            }
        }
    }

    /**
     * An inner class, so it can use the fragment's content resolver. It returns true however many
     * rows change.
     */
    private class MarkReadingLoader extends AsyncTaskLoader<Boolean> {

        public MarkReadingLoader(Context context) {
            super(context);
        }

        @Override
        public Boolean loadInBackground() {
            ContentValues values = new ContentValues();
            values.put("UNREAD", ScheduleTable.UNREAD_READING);
            getContentResolver().update(DataProvider.SCHEDULES_CONTENT_URI, values, String.format("%s == ?", "UNREAD"), new String[] { String.valueOf(ScheduleTable.UNREAD_YES) });
            getContentResolver().notifyChange(DataProvider.SCHEDULES_CONTENT_URI, null);
            return true;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        // Invalidating makes onPrepareOptionsMenu run again for the newly shown page.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onRefreshStarted(View view) {
        Intent intent = new Intent(getContext(), ClawerService.class);
        // A full update is requested only when the current page is a hidden-category page, index 2
        // or above. The service's start and end broadcasts then drive the refresh indicator
        // through progressReceiver.
        intent.putExtra("EXTRA_REQUIRED_FULL_UPDATE", mPager.getCurrentItem() > 1);
        intent.putExtra("reason", "manual refresh timetable");
        getContext().startService(intent);
    }
}
