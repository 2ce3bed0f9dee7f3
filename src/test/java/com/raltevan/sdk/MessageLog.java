/*
 * Collects every message sent to it on the main looper so a test can wait for a code. await drives
 * that looper itself, so messages are delivered only while a test waits.
 */
package com.raltevan.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: a Handler on the main looper that keeps every message the SDK sends it. */
public class MessageLog extends Handler {

	public final List<Message> messages = new ArrayList<Message>();

	public MessageLog() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// The looper recycles a message once handleMessage returns, so a copy is kept instead of
		// msg itself.
		Message copy = new Message();
		copy.copyFrom(msg);
		messages.add(copy);
	}

	/** Runs the main looper until a message with one of the codes arrives, and returns it. */
	public Message await(int... codes) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		// Each pass scans every message kept so far, including those from earlier awaits, and
		// returns the first match in arrival order.
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : messages) {
				for (int code : codes) {
					if (m.what == code) {
						return m;
					}
				}
			}
			Thread.sleep(20);
		}
		fail("no message " + java.util.Arrays.toString(codes) + " in " + messages);
		// fail throws AssertionError, so this return is never reached.
		return null;
	}
}
