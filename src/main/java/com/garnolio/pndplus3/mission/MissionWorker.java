/*
 * Shows a one-row system overlay strip at the top of the screen for the mission carried in a
 * Message, and takes it down again. handleMessage first removes any strip that is already
 * attached. If the message holds an AbsMission, it then inflates a new strip whose Spinner is
 * backed by MissionCursorAdapter over the mission rows, preselects the matching row and wires a
 * QuickAction menu to edit, list or hide. current_id is the state these steps share: the message
 * sets it, spinner selection overwrites it and the edit action reads it. The adapter builds each
 * row through AbsMission.getInstanceByCursor and caches the views until the provider reports a
 * change.
 */
package com.garnolio.pndplus3.mission;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.inject.Inject;
import com.garnolio.pndplus3.BackgroundController;
import com.garnolio.pndplus3.IWorker;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.mission.nodes.AbsMission;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * The same entry point both shows and hides the overlay, and onClick reuses it with null to hide.
 */
public class MissionWorker implements IWorker, View.OnClickListener {

    private static final String TAG = "MissionWorker";
    @InjectResource(R.string.mission_overlay_hide) String mission_overlay_hide;
    @InjectResource(R.string.mission_overlay_edit) String mission_overlay_edit;
    @InjectResource(R.string.mission_overlay_detail) String mission_overlay_detail;

	/**
	 * Id of the mission the strip is on, or -1 before any has been shown. The edit action reads it
	 * at click time, so it reflects the latest spinner choice and not only the mission from the
	 * message.
	 */
	long current_id = -1;
    BackgroundController mController;
    @Inject WindowManager mWindowManager;
    @Inject LayoutInflater mLayoutInflater;
    /**
     * Attached overlay root, or null when nothing is shown; handleMessage checks it to decide
     * whether a strip must come down first.
     */
    View view = null;

    public MissionWorker(BackgroundController controller) {
        mController = controller;
        // The @Inject and @InjectResource fields stay null until this call, so nothing may use
        // them earlier; the WithoutViews form skips view injection.
        RoboGuice.getInjector(controller).injectMembersWithoutViews(this);
    }

    @Override
    public void handleMessage(Message msg) {
        /**
         * Remove view if exist.
         */
        if (view != null) {
            // The previous strip is always removed first, so at most one overlay view is attached
            // at a time. Its adapter lets go of its cursor and its observer with it.
            MissionCursorAdapter adapter = (MissionCursorAdapter) ((Spinner) view.findViewById(R.id.mission_spinner)).getAdapter();
            mController.getContentResolver().unregisterContentObserver(adapter.mContentObserver);
            adapter.changeCursor(null);
            mWindowManager.removeView(view);
            // Clearing the reference means a later hide finds nothing attached and skips
            // removeView.
            view = null;
        }

        /**
         * Empty message implies that this message is only for removing.
         */
        if (msg == null || msg.obj == null)
            return;

        /**
         * Show the overlay view.
         */
        final AbsMission mission = (AbsMission) msg.obj;
        // Set before the spinner is filled so that the selection loop below can find this
        // mission's row.
        current_id = mission._id;
        Display display = mWindowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        // Inflated without a parent because the window manager becomes its parent through addView.
        view = mLayoutInflater.inflate(R.layout.sys_overlay_mission, null);

        // The strip is full screen width and 64 dp tall; at density 2.0 that is 128 px.
        // NOT_FOCUSABLE keeps key input with the window below, and NOT_TOUCH_MODAL passes touches
        // outside the strip on to the windows beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                screenSize.x,
                (int) (64 * mController.getResources().getDisplayMetrics().density),
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,

                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        ,

                PixelFormat.TRANSLUCENT);

        // Anchored to the top-left corner, so x and y of 0 place the strip flush with the top
        // edge.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        mWindowManager.addView(view, params);

        Spinner mission_spinner = (Spinner)view.findViewById(R.id.mission_spinner);

        // Fetches every mission row ordered by PINNED, then MISSION_TYPE, LIST_ORDER and _id, so
        // rows with the same pin value stay together and _id breaks remaining ties.
        Cursor cursor = mController.getContentResolver().query(DataProvider.MISSIONS_CONTENT_URI, null, null, null,
                 String.format("%s, %s, %s, %s", "PINNED", "MISSION_TYPE", "LIST_ORDER", "_id"));

        // The adapter sets the cursor's notification Uri and registers its own observer; the
        // removal block at the top of the next call undoes both.
        MissionCursorAdapter adapter = new MissionCursorAdapter(mController, cursor);
        adapter.setDropDownViewResource(R.layout.spinner_mission_overlay_dropdown_view);
        mission_spinner.setAdapter(adapter);
        mission_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long id) {
                // Spinner row ids come from the cursor's _id column, so this holds the chosen
                // mission's database id.
                current_id = id;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Linear scan for the row whose _id equals current_id. For example, with rows ordered 7,
        // 3, 12 and current_id 3, position 1 is selected; if nothing matches, the selection is
        // left as the spinner set it.
        for (int i = 0; i < mission_spinner.getCount(); ++i) {
            // The item is the adapter's cursor moved to position i, so the id has to be read
            // before the next iteration moves it again.
            Cursor value = (Cursor)mission_spinner.getItemAtPosition(i);
            long id = value.getLong(value.getColumnIndex("_id"));
            if (id == current_id) {
                mission_spinner.setSelection(i);
                break;
            }
        }

        /**
         * Context menu quick action init.
         */
        final int hide_id = 1;
        // These ids are compile-time constants, which lets the switch below use them as case
        // labels; they only need to differ from one another.
        final int edit_mission_id = 2;
        final int detail_id = 3;
        final ActionItem hideItem 	= new ActionItem(hide_id, mission_overlay_hide, mController.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
        final ActionItem editItem = new ActionItem(edit_mission_id, mission_overlay_edit, mController.getResources().getDrawable(android.R.drawable.ic_menu_edit));
        final ActionItem detailItem = new ActionItem(detail_id, mission_overlay_detail, mController.getResources().getDrawable(android.R.drawable.ic_menu_sort_by_size));
        // Items appear in the order they are added: edit, detail, then hide.
        final QuickAction quickAction 	= new QuickAction(mController, QuickAction.VERTICAL);
        quickAction.addActionItem(editItem);
        quickAction.addActionItem(detailItem);
        quickAction.addActionItem(hideItem);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                switch (actionId) {
                    case edit_mission_id: {

                        // Opens MissionDetail on current_id's row Uri, e.g. the missions Uri with
                        // /12 appended for mission 12. NEW_TASK together with CLEAR_TASK starts it
                        // in a task emptied of earlier activities.
                        Intent intent = new Intent(mController, MissionDetail.class);
                        intent.setData(Uri.withAppendedPath(DataProvider.MISSIONS_CONTENT_URI, String.valueOf(current_id)));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mController.startActivity(intent);
                        break;
                    }

                    case detail_id: {

                        Intent intent = new Intent(mController, MissionListToolbox.class);
                        intent.putExtra("bottomonly", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mController.startActivity(intent);
                        break;

                    }

                    case hide_id: {
                        // Hiding reuses the removal path by passing a null message.
                        handleMessage(null);
                    }
                }
            }
        });

        ImageView context_menu_button = (ImageView) view.findViewById(R.id.context_menu_button);
        context_menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is anchored to the tapped button.
                quickAction.show(v);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Any click that this worker receives as a listener hides the strip.
        handleMessage(null);
    }

    /**
     * Spinner adapter whose rows are built by the mission classes rather than by column-to-view
     * binding, since the from and to arrays are empty. It keeps one view cache per row kind, keyed
     * by mission id, and its delegate callbacks do nothing.
     */
    public static class MissionCursorAdapter extends SimpleCursorAdapter implements MissionPageViewHolderDelegate {

        static int drop_down_view_layout = R.layout.spinner_mission_overlay_dropdown_view;
        static int view_layout = R.layout.spinner_mission_overlay_item_view;

        Context mContext = null;
        LayoutInflater inflater = null;
        /**
         * Built views keyed by _id narrowed to int. The dropdown rows and the closed spinner each
         * get their own map, because a view can have only one parent and the two kinds differ in
         * whether the pin indicator shows.
         */
        SparseArray<View> cachedDropdownView = new SparseArray<View>();
        SparseArray<View> cachedItemView = new SparseArray<View>();
        /**
         * Empties both caches on any change at the missions Uri, so edited rows are rebuilt on
         * their next bind. new Handler() takes the constructing thread's looper, so the adapter
         * must be created on a thread that has one.
         */
        private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                cachedDropdownView.clear();
                cachedItemView.clear();
            }
        };

        public MissionCursorAdapter(Context context, Cursor c) {
            super(context, view_layout, c, new String[]{}, new int[]{});
            mContext = context;
            inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With the notification Uri set, the cursor reports changes at the missions Uri.
            // notifyForDescendants is false, so only notifications for that exact Uri reach the
            // observer.
            c.setNotificationUri(context.getContentResolver(), DataProvider.MISSIONS_CONTENT_URI);
            context.getContentResolver().registerContentObserver(DataProvider.MISSIONS_CONTENT_URI, false, mContentObserver);
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            super.bindView(convertView, context, cursor);

            ViewGroup root = (ViewGroup) convertView.findViewById(R.id.root);
            // Every row layout must tag its root; a root tagged dropdown selects the dropdown
            // cache and shows the pin indicator.
            boolean isDropdown = root.getTag().toString().equals("dropdown");
            SparseArray<View> cachedView = (isDropdown) ? cachedDropdownView : cachedItemView;

            int id = (int)cursor.getLong(cursor.getColumnIndex("_id"));
            // A cached view is reattached as the root's only child and binding stops there. If
            // reattaching throws, for example because the view still has another parent, control
            // falls through and a fresh view is built.
            if (cachedView.get(id) != null) {

                try {
                    root.removeAllViews();
                    root.addView(cachedView.get(id));
                    return;
                } catch (Exception e) { e.printStackTrace(); }
            }

            Log.v(TAG, "tag: " + root.getTag() + id);

            try {
                // Parses the row's FORMULA into the matching subclass; any failure before the swap
                // below leaves the root's current children in place and is only logged.
                AbsMission mission = AbsMission.getInstanceByCursor(cursor);
                View view = mission.getOverlayMissionView(mContext);
                // The pin indicator shows only in the open dropdown list.
                view.findViewById(R.id.pin_indicator).setVisibility((isDropdown) ? View.VISIBLE : View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(params);
                // Stored before it is attached, so the next bind of this id and kind reuses it.
                cachedView.put(id, view);

                root.removeAllViews();
                root.addView(cachedView.get(id));

            } catch(Exception e) { e.printStackTrace(); }

        }

        @Override
        public void onShowMissionOverlay(AbsMission mission) {

        }

        @Override
        public void onClickMission(long mission_id) {

        }

        @Override
        public void onQueryPetViewer(String code) {

        }

        @Override
        public void onPetThumbnailCacheNotAvailable() {

        }
    }
}
