/*
 * Service that creates one of each overlay worker in onCreate and routes work to them by message
 * code. Bound clients send Messages through the Messenger's binder, and they are dispatched on the
 * main looper. Started intents with ACTION_ALARM_SCREEN hand their extras straight to the
 * alarm-screen worker. The workers are null until onCreate, which Android runs before any bind or
 * start reaches the service.
 */
package com.garnolio.pndplus3;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.garnolio.pndplus3.alarm.AlarmScreenWorker;
import com.garnolio.pndplus3.mission.MissionWorker;
import com.garnolio.pndplus3.ruler.RulerWorker;

import roboguice.service.RoboService;

/**
 * Long-lived service that owns the overlay workers. Bound clients talk to it through a Messenger
 * (see BackgroundControllerConnection); alarms reach it through startService with
 * ACTION_ALARM_SCREEN. It is a RoboService because the workers inject themselves from its
 * injector, and it must run in the app process since mission messages carry a plain object.
 */
public class BackgroundController extends RoboService {
	public static final String ACTION_ALARM_SCREEN = "ACTION_ALARM_SCREEN";

	/** obj is an AbsMission to show, or null to remove the mission strip. */
	public static final int MSG_MISSION = 2346342;
	/** Hides the ruler overlays. */
	public static final int MSG_HIDE_RULERS = 56551435;
	/** Shows the ruler overlays again. */
	public static final int MSG_SHOW_RULERS = 452342513;

	/**
	 * Package-private and set only in onCreate.
	 */
	MissionWorker mMissionWorker;
	RulerWorker mRulerWorker;
	AlarmScreenWorker mAlarmScreenWorker;

	/**
	 * Runs on the main looper, because the workers inflate views, add windows and start
	 * RoboAsyncTasks.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Unknown codes go to the Handler default, which ignores them.
			switch (msg.what) {
			case MSG_MISSION:
				mMissionWorker.handleMessage(msg);
				break;
			case MSG_HIDE_RULERS:
			case MSG_SHOW_RULERS:
				mRulerWorker.handleMessage(msg);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Created along with the service; onBind returns this one binder to every client, so all
	 * clients share one queue.
	 */
	private final Messenger mMessenger = new Messenger(mHandler);

	@Override
	public void onCreate() {
		super.onCreate();
		// One worker of each kind for the service's lifetime, so each can remove the overlays it
		// added before.
		mMissionWorker = new MissionWorker(this);
		mRulerWorker = new RulerWorker(this);
		mAlarmScreenWorker = new AlarmScreenWorker(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// AlarmScreenWorker casts obj to a Bundle, so only an alarm intent with extras is handed on.
		if (intent != null && ACTION_ALARM_SCREEN.equals(intent.getAction()) && intent.getExtras() != null) {
			// Handled at once, on the thread that runs onStartCommand, rather than queued on
			// mHandler.
			Message msg = Message.obtain();
			msg.obj = intent.getExtras();
			mAlarmScreenWorker.handleMessage(msg);
		}
		// Not restarted after its process is killed, so an alarm whose start is lost in that way
		// is not redelivered.
		return START_NOT_STICKY;
	}
}
