/*
 * Acts as the process-wide Application: on startup it injects system services, binds
 * BackgroundController and wires four event sources into a few reset methods. Preference edits,
 * connectivity changes, changes under the schedules content URI and ACTION_REQUEST_RESET_TIMER
 * broadcasts each lead to rescheduling AlarmManager entries or refreshing notifications. Those
 * entries are a repeating ClawerService run, plus per schedule an alarm-screen service call and
 * forecast-changed broadcasts. The reset methods share the injected mSharedPreferences and
 * mAlarmManager, so injection must finish before any of them runs. Small helpers for loading and
 * destroying banner ads in a given view or activity sit alongside.
 */
package com.garnolio.pndplus3;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import com.talbetix.captechbuzz.model.RequestManager;
import com.talbetix.captechbuzz.model.images.ImageCacheManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.inject.Inject;
import com.garnolio.pndplus3.catsheets.CatSheetToolbox;
import com.garnolio.pndplus3.clawer.ClawerService;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.nodes.EventSchedule;
import com.garnolio.pndplus3.mission.MissionListToolbox;
import com.garnolio.pndplus3.padex.PetsSearchToolbox;
import com.garnolio.pndplus3.ruler.BloodRulersToolbox;
import com.garnolio.pndplus3.stamina.StaminaCounterToolbox;

import java.util.Date;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * Listens to its own shared preferences and maps a handful of keys to the reset method that
 * depends on them.
 */
public class PuzzleAlarmDBApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "PuzzleAlarmDBApp";

    public static final String PREF_GROUP_ID = "group_id";
    public static final String PREF_COLOR_ID = "color_id";


    public static final String PREF_MINI_GROUP_ID = "mini_group_id";
    public static final String PREF_MINI_COLOR_ID = "mini_color_id";

    public static final String PREF_LAST_UPDATE_TIME = "PREF_LAST_UPDATE_TIME";
    public static final String PREF_LAST_UPDATE_AUTHORITY = "PREF_LAST_UPDATE_AUTHORITY";
    public static final String PREF_LAST_UPDATE_SUCCESS = "PREF_LAST_UPDATE_RESULT";

    public static final String PREF_CONNECTION_TO_LAUNCH_PAD = "PREF_CONNECTION_TO_LAUNCH_PAD";
    public static final String PREF_LAST_FULL_UPDATE_TIME = "PREF_LAST_FULL_UPDATE_TIME";
    public static final String PREF_LAST_FULL_UPDATE = "PREF_LAST_FULL_UPDATE";

    public static final String PREF_RELEASE = "PREF_RELEASE";
    public static final String PREF_TOTAL_PETS_AVAILABLE = "PREF_TOTAL_PETS_AVAILABLE";
    public static final String PREF_ACCOUNT_TYPE = "account_type";

    private static final int REQUEST_CODE_UPDATESERVICE = 3497825;
    public static final String PREF_LAST_GALLERY_UPDATE_TIME = "PREF_LAST_GALLERY_UPDATE_TIME";
    public static final String ACTION_CLAWER_END = "ACTION_CLAWER_END";
    public static final String ACTION_CLAWER_START = "ACTION_CLAWER_START";
    public static final String ACTION_CLAWER_TOAST = "ACTION_CLAWER_TOAST";
    public static final String ACTION_INSTRUCTED_NOTIFICATION = "com.garnolio.pndplus.ACTION_INSTRUCTED_NOTIFICATION";
    public static final String ACTION_SCHEDULE_FORECAST_CHANGED = "com.garnolio.pndplus.ACTION_SCHEDULE_FORECAST_CHANGED";
    public static final String ACTION_REQUEST_RESET_TIMER = "com.garnolio.pndplus.ACTION_REQUEST_RESET_TIMER";
    public static final String EXTRA_SESSION_ID = "EXTRA_SESSION_ID";

    /**
     * Set by the constructor, so getInstance returns null only before this Application object has
     * been constructed.
     */
    private static PuzzleAlarmDBApp _self = null;

    public PuzzleAlarmDBApp() {
        _self = this;
    }

    public static PuzzleAlarmDBApp getInstance() {
        return _self;
    }

    /**
     * Reads FLAG_DEBUGGABLE from this package's own PackageInfo; any exception during the lookup
     * is printed and yields false.
     */
    public boolean isDebugBuild(){
        boolean result = false ;
        try {
            PackageInfo myAppPkgInfo = getPackageManager().getPackageInfo(getPackageName() , 0);
            if((myAppPkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
                result = true ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result ;
    }
    /**
     * Reorders the first ten digits of the current millisecond time using the fixed index list;
     * digits past index 9 are dropped. For example "1234567890123" gives "7016248593". A time
     * string shorter than ten characters would make charAt throw.
     */
    public static String getSeq() {
        String ms = String.valueOf(System.currentTimeMillis());
        int[] order = {6, 9, 0, 5, 1, 3, 7, 4, 8, 2};
        StringBuffer sb = new StringBuffer();
        for (int i : order) {
            sb.append(ms.charAt(i));
        }
        return sb.toString();
    }
    /**
     * These injected services stay null until RoboGuice.injectMembers runs in onCreate.
     */
    @Inject
    AlarmManager mAlarmManager;

    @Inject
    NotificationManager mNotificationManager;

    @Inject
    protected ConnectivityManager mConnectivityManager;

    @Inject
    protected PowerManager mPowerManager;

    @Inject
    protected TelephonyManager mTelephonyManager;

    @Inject
    protected WifiManager mWifiManager;

    @Inject
    protected SharedPreferences mSharedPreferences;

    @InjectResource(R.string.limit_by_group_or_color)
    String limit_by_group_or_color;

    /**
     * Bound to BackgroundController in onCreate; the application sends messages to the service
     * through it.
     */
    private BackgroundControllerConnection mConnection = new BackgroundControllerConnection();

    /**
     * Lets other components ask for a full reschedule, after which listeners are told the forecast
     * may have changed.
     */
    private BroadcastReceiver mRequestResetTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PuzzleAlarmDBApp.this.onResetAlarm();

            Intent forecastScheduleIntent = new Intent(ACTION_SCHEDULE_FORECAST_CHANGED);
            sendBroadcast(forecastScheduleIntent);
        }
    };

    /**
     * The Handler is created on the thread that builds this object, so onChange is delivered
     * there. Each change to the schedule data reschedules alarms and announces a forecast change.
     */
    private ContentObserver mScheduleObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG,"sc mScheduleObserver");
            PuzzleAlarmDBApp.this.onResetAlarm();

            Intent forecastScheduleIntent = new Intent(ACTION_SCHEDULE_FORECAST_CHANGED);
            sendBroadcast(forecastScheduleIntent);
        }
    };

    /**
     * PREF_LAST_UPDATE_SUCCESS defaults to false, so when no result has been recorded, any
     * available network also starts ClawerService.
     */
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // Retry the update once a network is available if the last one failed
                if (null != mConnectivityManager.getActiveNetworkInfo()
                        && mConnectivityManager.getActiveNetworkInfo().isAvailable()
                        && !mSharedPreferences.getBoolean(PREF_LAST_UPDATE_SUCCESS, false)) {
                    Log.v(TAG, "network change");
                    Intent iUpdateService = new Intent(PuzzleAlarmDBApp.this, ClawerService.class);
                    iUpdateService.putExtra("reason", "network change");
                    startService(iUpdateService);
                }
            } catch (NullPointerException e) {
                e.printStackTrace() ;

            }
        }
    };

    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes of disk image cache, stored as PNG at quality 100.
     */
    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_IMAGECACHE_QUALITY = 100;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: every reset method below reads the injected preferences, alarm or
        // notification managers.
        RoboGuice.injectMembers(this, this);

        // bindService returns before the connection is established; BIND_AUTO_CREATE starts the
        // service if it is not running.
        bindService(new Intent(this, BackgroundController.class), mConnection, BIND_AUTO_CREATE);

        mConnection.send(Message.obtain(null, BackgroundController.MSG_HIDE_RULERS));

        // From here on, preference edits are routed to onSharedPreferenceChanged.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        getSeq();

        // Runs each reset once at launch so alarms and notifications match the stored preferences
        // before any change event arrives.
        onResetPeriodicSync();
        onResetForecastReceiver();
        onResetAlarm();
        onResetAssistant();

        IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, networkStateFilter);


        // The true flag also reports changes to URIs below the schedules URI.
        this.getContentResolver().registerContentObserver(DataProvider.SCHEDULES_CONTENT_URI, true, mScheduleObserver);

        IntentFilter resetAlarmFilter = new IntentFilter(ACTION_REQUEST_RESET_TIMER);
        registerReceiver(mRequestResetTimerReceiver, resetAlarmFilter);


        Log.d(TAG,"sc onCreate");
        if(mSharedPreferences.getBoolean("enable_forecast", false)) {
            Intent forecastScheduleIntent = new Intent(ACTION_SCHEDULE_FORECAST_CHANGED);
            sendBroadcast(forecastScheduleIntent);
        }

        // Initialises the request queue and a disk-only image cache using the size, format and
        // quality constants above.
        RequestManager.init(this);
        ImageCacheManager.getInstance().init(this,
                this.getPackageCodePath(),
                DISK_IMAGECACHE_SIZE,
                DISK_IMAGECACHE_COMPRESS_FORMAT,
                DISK_IMAGECACHE_QUALITY,
                ImageCacheManager.CacheType.DISK);

        StaminaCounterToolbox.resetAlarm(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("account_type")) {
            onResetAlarm();
        } else if (key.equals("every_four_hours")) {
            onResetPeriodicSync();
        } else if (key.equals("enable_forecast") || key.equals("use_24_hour")) {
            onResetForecastReceiver();
        } else if (key.equals("enable_assistant") || key.equals("stamina_alarm")) {
            Log.v(TAG, "enable_assistant: " + key);
            onResetAssistant();
        }

    }

    /**
     * The fixed request code plus the same target and extras give the same PendingIntent each
     * time, so cancel removes the alarm registered by an earlier call before a new one is set. The
     * setting defaults to true, so sync is on unless turned off. The first run is due now, then
     * roughly every 4 × 3,600,000 = 14,400,000 ms, batched inexactly.
     */
    private void onResetPeriodicSync() {
        Intent clawerServiceIntent = new Intent(this, ClawerService.class);
        clawerServiceIntent.putExtra("reason", "4 hour");
        PendingIntent piUpdateService = PendingIntent.getService(this, REQUEST_CODE_UPDATESERVICE, clawerServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(piUpdateService);
        if (mSharedPreferences.getBoolean("every_four_hours", true))
            mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR * 4, piUpdateService);
    }

    /**
     * Posts or removes the ongoing toolbox notification under id 2, depending on
     * "enable_assistant" read with a false default.
     */
    private void onResetAssistant() {
        Log.v(TAG, "enable_assistant: " + mSharedPreferences.getBoolean("enable_assistant", true));
        if (mSharedPreferences.getBoolean("enable_assistant", false)) {
            // Each block binds one button of the custom layout to an activity. The intents differ
            // by component, so the PendingIntents stay distinct even though all use request code
            // 0.
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_toolbox);
            {
                Intent catsheetIntent = new Intent(this, CatSheetToolbox.class);
                catsheetIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                catsheetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                catsheetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent catsheetPendingIntent = PendingIntent.getActivity(this, 0, catsheetIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.fire, catsheetPendingIntent);
            }
            {
                Intent staminaCounterIntent = new Intent(this, StaminaCounterToolbox.class);
                staminaCounterIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                staminaCounterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                staminaCounterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent staminaCounterPendingIntent = PendingIntent.getActivity(this, 0, staminaCounterIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.heart, staminaCounterPendingIntent);

                boolean activiated_stamina_alarm = mSharedPreferences.getBoolean("stamina_alarm", false);
                Log.v(TAG, "enable_assistant: activiated_stamina_alarm=" + activiated_stamina_alarm);
                // With the stamina alarm on, the button shows the stored expected full time. If
                // EXPECTATION_TIME was never written, the -1 default is formatted as one
                // millisecond before the epoch.
                if (activiated_stamina_alarm) {
                    long expectation_time = mSharedPreferences.getLong("EXPECTATION_TIME", -1);
                    remoteViews.setTextViewText(R.id.stamina_full_time, StaminaCounterToolbox.DATE_FORMAT_EXPECTATION.format(new Date(expectation_time)));
                } else {
                    remoteViews.setTextViewText(R.id.stamina_full_time, getString(R.string.action_stamina_counter));
                }
            }
            {
                Intent gallerySearchIntent = new Intent(this, PetsSearchToolbox.class);
                gallerySearchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                gallerySearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                gallerySearchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent gallerySearchPendingIntent = PendingIntent.getActivity(this, 0, gallerySearchIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.water, gallerySearchPendingIntent);
            }
            {
                Intent rulerIntent = new Intent(this, BloodRulersToolbox.class);
                rulerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                rulerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rulerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent rulerPendingIntent = PendingIntent.getActivity(this, 0, rulerIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.wood, rulerPendingIntent);
            }
            {
                Intent missionIntent = new Intent(this, MissionListToolbox.class);
                missionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                missionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                missionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent missionPendingIntent = PendingIntent.getActivity(this, 0, missionIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.light, missionPendingIntent);
            }
            {
                Intent mainIntent = new Intent(this, MainDrawer.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.app, mainPendingIntent);
            }
            Notification noti = new NotificationCompat.Builder(this)
                    .setContent(remoteViews)
                    .setSmallIcon(R.drawable.noti)
                    .build();
            // Ongoing notifications cannot be swiped away; only the cancel(2) branch removes it.
            noti.flags |= Notification.FLAG_ONGOING_EVENT;
            // Reposting with the same id 2 replaces the previous toolbox notification instead of
            // adding another.
            mNotificationManager.notify(2, noti);
            Log.v(TAG, "enable_assistant: notify");
        } else {
            mNotificationManager.cancel(2);
            Log.v(TAG, "enable_assistant: cancel");
        }
    }

    /**
     * When enabled, the broadcast prompts its receivers to rebuild the forecast. When disabled,
     * notification id 1 is removed directly.
     */
    private void onResetForecastReceiver() {
        if(mSharedPreferences.getBoolean("enable_forecast", false)) {
            Log.d(TAG, "sc onResetForecastReceiver");
            Intent forecastScheduleIntent = new Intent(ACTION_SCHEDULE_FORECAST_CHANGED);
            sendBroadcast(forecastScheduleIntent);
        } else {
            mNotificationManager.cancel(1);
        }
    }

    /**
     * Walks every schedule whose TIME is now or later, in TIME order. For each, it cancels and
     * conditionally re-arms up to three alarms: an alarm-screen service call and forecast
     * broadcasts at start and end. Afterwards it deletes suspended schedules whose END_TIME has
     * passed.
     */
    private void onResetAlarm() {
        Log.v(TAG, "onResetAlarm");
        Cursor comingScheduleCursor = getContentResolver().query(DataProvider.SCHEDULES_CONTENT_URI
                , null
                , String.format("%s >= ?", "TIME")
                , new String[]{String.valueOf(System.currentTimeMillis())}
                , "TIME");

        while (comingScheduleCursor.moveToNext()) {
            EventSchedule schedule = EventSchedule.createInstance(comingScheduleCursor);

            Intent alarmIntent = new Intent(this, BackgroundController.class);
            alarmIntent.setAction("ACTION_ALARM_SCREEN");
            // When a mini group id is stored, the alarm title becomes the prefixed notation text
            // rather than the raw event name.
            Pair<String, Integer> notation = schedule.getCasualNotationWithPrefix(this);

            String title = schedule.eventName;
            if (mSharedPreferences.getString(PREF_MINI_GROUP_ID, null) != null) {
                title = notation.first;
            }
            alarmIntent.putExtra("event_title", title);
            alarmIntent.putExtra("event_thumbnail", schedule.eventIconUrl);
            alarmIntent.putExtra("event_time", schedule.eventStartTime);
            alarmIntent.putExtra("md5", schedule.getSignature());
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The schedule's request code keeps each schedule's alarm separate, and
            // FLAG_UPDATE_CURRENT refreshes the extras on an existing PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getService(this, schedule.getRequestCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Cancelling first means a schedule that no longer qualifies below loses any alarm set
            // on an earlier pass.
            mAlarmManager.cancel(pendingIntent);

            // A null group or color matches everyone. Otherwise the value must equal either the
            // main or the mini preference. For example, group "B" with PREF_GROUP_ID "A" and
            // PREF_MINI_GROUP_ID "B" passes. Only ALARM_SCREEN schedules get the alarm-screen
            // call.
            if (schedule.eventAlarmState == DataProvider.ScheduleTable.ALARM_SCREEN &&
                    schedule.isActive &&
                    (schedule.group == null || schedule.group.equals(mSharedPreferences.getString(PREF_GROUP_ID, null)) || schedule.group.equals(mSharedPreferences.getString(PREF_MINI_GROUP_ID, null))) &&
                    (schedule.color == null || schedule.color.equals(mSharedPreferences.getString(PREF_COLOR_ID, null)) || schedule.color.equals(mSharedPreferences.getString(PREF_MINI_COLOR_ID, null)))) {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, schedule.eventStartTime, pendingIntent);
            }



            Intent forecastScheduleStartIntent = new Intent(ACTION_SCHEDULE_FORECAST_CHANGED);
            // Offsetting the request code keeps the start and end broadcasts from replacing each
            // other or one another's schedules. Request code 42 yields 100000042 for start and
            // 200000042 for end.
            PendingIntent forecastScheduleStartPi = PendingIntent.getBroadcast(this, 100000000 + schedule.getRequestCode(), forecastScheduleStartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.cancel(forecastScheduleStartPi);
            // The forecast start alarm uses the same group and color match but ignores the alarm
            // state, so active schedules get it even without an alarm screen.
            if (schedule.isActive &&
                    (schedule.group == null || schedule.group.equals(mSharedPreferences.getString(PREF_GROUP_ID, null)) || schedule.group.equals(mSharedPreferences.getString(PREF_MINI_GROUP_ID, null))) &&
                    (schedule.color == null || schedule.color.equals(mSharedPreferences.getString(PREF_COLOR_ID, null)) || schedule.color.equals(mSharedPreferences.getString(PREF_MINI_COLOR_ID, null)))) {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, schedule.eventStartTime, forecastScheduleStartPi);
            }
            // Point-in-time events, whose end equals their start, get no separate end broadcast.
            if (schedule.eventEndTime != schedule.eventStartTime) {
                Intent forecastScheduleEndIntent = new Intent(ACTION_SCHEDULE_FORECAST_CHANGED);
                PendingIntent forecastScheduleEndPi = PendingIntent.getBroadcast(this, 200000000 + schedule.getRequestCode(), forecastScheduleEndIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mAlarmManager.cancel(forecastScheduleEndPi);
                if (schedule.isActive &&
                        (schedule.group == null || schedule.group.equals(mSharedPreferences.getString(PREF_GROUP_ID, null)) || schedule.group.equals(mSharedPreferences.getString(PREF_MINI_GROUP_ID, null))) &&
                        (schedule.color == null || schedule.color.equals(mSharedPreferences.getString(PREF_COLOR_ID, null)) || schedule.color.equals(mSharedPreferences.getString(PREF_MINI_COLOR_ID, null)))) {
                    mAlarmManager.set(AlarmManager.RTC_WAKEUP, schedule.eventEndTime, forecastScheduleEndPi);
                }
            }
        }
        comingScheduleCursor.close();

        // Removes suspended schedules whose END_TIME is earlier than now; suspended entries that
        // have not yet ended are kept.
        getContentResolver().delete(DataProvider.SCHEDULES_CONTENT_URI
                , String.format("%s=? and %s<?", "STATUS", "END_TIME")
                , new String[]{String.valueOf(DataProvider.ScheduleTable.STATUS_SUSPENDED), String.valueOf(System.currentTimeMillis())});
    }

    /**
     * Loads a banner into the view with id ad under rootView. Any failure, such as no such view or
     * a view of another type, is printed and swallowed.
     */
    public void loadAdForMoney(View rootView) {
        try{
            AdView mAdView = (AdView) rootView.findViewById(R.id.ad);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mAdView.loadAd(adRequest);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the View overload, this has no catch, so a missing or mistyped ad view throws to the
     * caller.
     */
    public void loadAdForMoney(Activity activity) {
        AdView mAdView = (AdView) activity.findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Destroys the banner under rootView; failures, including a missing view, are printed and
     * ignored.
     */
    public void unloadAd(View rootView) {
        try {
            AdView mAdView = (AdView) rootView.findViewById(R.id.ad);
            mAdView.destroy();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
