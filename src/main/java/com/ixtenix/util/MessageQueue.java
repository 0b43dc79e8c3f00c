package com.ixtenix.util;

import android.app.Activity;
import android.widget.Toast;

import com.ixtenix.talkingfriends.MsgElt;

import java.util.LinkedList;

/**
 * The bubble messages (MsgElt) waiting for the main scene: they are shown one by one while it is
 * up, between start and stop.
 */
public class MessageQueue {

	private final LinkedList<MsgElt> queue = new LinkedList<MsgElt>();

	private Activity activity;

	public synchronized void start(Activity activity) {
		this.activity = activity;
		MsgElt msg;
		while ((msg = queue.poll()) != null) {
			Toast.makeText(activity, msg.text, Toast.LENGTH_SHORT).show();
		}
	}

	public synchronized void stop() {
		activity = null;
	}

	public synchronized void clear() {
		queue.clear();
	}
}
