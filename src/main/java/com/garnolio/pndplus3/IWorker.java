/*
 * Declares one callback through which implementers process an Android Message.
 */
package com.garnolio.pndplus3;

import android.os.Message;

public interface IWorker {
	void handleMessage(Message msg);
}
