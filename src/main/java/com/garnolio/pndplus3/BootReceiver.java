/*
 * Handles each received broadcast only by logging a verbose message and showing a short toast,
 * after the Roboguice base handling runs.
 */
package com.garnolio.pndplus3;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import roboguice.receiver.RoboBroadcastReceiver;

public class BootReceiver extends RoboBroadcastReceiver {
	private static final String TAG = "BootReceiver";

	@Override
	protected void handleReceive(Context context, Intent intent) {
		super.handleReceive(context, intent);
		
		Log.v(TAG, "BootReceiver");
		
		Toast.makeText(context, "resetAlarm", Toast.LENGTH_SHORT).show();
	}

}
