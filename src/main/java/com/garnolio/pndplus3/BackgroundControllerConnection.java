package com.garnolio.pndplus3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class BackgroundControllerConnection implements ServiceConnection {

	Messenger mBackgroundControlMessenger = null;
	Message pendingMessage = null;

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {

		// A message queued before the binder arrived is sent once the connection exists, and only
		// on the first connection after it was queued; a RemoteException is only logged.
		mBackgroundControlMessenger = new Messenger(service);
		if (pendingMessage != null) {
			try {
				mBackgroundControlMessenger.send(pendingMessage);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			pendingMessage = null;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// After this, send() queues messages again instead of delivering them.
		mBackgroundControlMessenger = null;
	}

	public void send(Message message) {
		if (mBackgroundControlMessenger != null) {
			try {
				mBackgroundControlMessenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// Only one message is held; a later call replaces an earlier unsent one.
			pendingMessage = message;
		}
	}

}
