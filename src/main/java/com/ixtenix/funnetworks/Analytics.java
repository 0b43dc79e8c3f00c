/*
 * Routes analytics events and session start and end to FlurryAgent, doing nothing whenever
 * FunNetworks.isFlurryEnabled() is false. startSession and endSession, which callers should pair
 * for each activity, adjust a shared count of active sessions and a last-activity timestamp under
 * one lock. createSessionNotifier watches one activity from a background thread and resets that
 * timestamp once no session has been active for slightly less than the continue-session window.
 * Event parameters arrive either as a map or as alternating key and value arguments that are
 * turned into a map.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Analytics {

	private static final String tag = Analytics.class.getName();

	private static int activeSessions;
	private static Activity sessionActivity;
	private static long lastActivityMillis;
	
	private static Lock lock = new ReentrantLock();


	
	static {
		// Runs once at class load, so turning Flurry off later does not undo this; a new session
		// started within 180000 ms continues the previous one.
		if(FunNetworks.isFlurryEnabled()) {
			FlurryAgent.setContinueSessionMillis(180000);
		}
	}

	public static void startSession(Activity context, String flurryKey, boolean test) { 	
		if (FunNetworks.isFlurryEnabled()) {
			FlurryAgent.setLogEnabled(true); // For verbose Flurry Agent log on Android.

			FlurryAgent.onStartSession(context, flurryKey);

			lock.lock();
			try {
				lastActivityMillis = System.currentTimeMillis();
				// Incremented here and decremented in endSession; an unmatched call leaves the
				// count off, and the watcher thread only resets the timestamp while the count is
				// zero.
				activeSessions++;
			}
			finally {
				lock.unlock();
			}
		}
	}

	public static void endSession(Activity context) {
		if (FunNetworks.isFlurryEnabled()) {
			FlurryAgent.onEndSession(context);

			lock.lock();
			try {
				lastActivityMillis = System.currentTimeMillis();
				activeSessions--;
			}
			finally {
				lock.unlock();
			}
		}
	}

	public static void startTimedEvent(String eventID, Object ... params) {
		if(FunNetworks.isFlurryEnabled()) {
			logEvent(eventID, true, params);
		}
	}

	public static void logEvent(String eventID, Object ... params) {
		if(FunNetworks.isFlurryEnabled()) {
			logEvent(eventID, false, params);
		}
	}

	public static void logEvent(String eventID, boolean timed, Object ... params) {
		if(FunNetworks.isFlurryEnabled()) {
			Map<String, String> eventParams = null;

			// params alternate key, value: ("level", 3, "mode", null) becomes {level=3}, because a
			// pair with a null side is dropped; an odd count throws, and no params at all gives a
			// null map.
			if(params != null && params.length != 0) {
				if (params.length % 2 != 0) {
					throw new RuntimeException("Invalid flurry params.");
				}

				eventParams = new HashMap<String, String>();

				for (int i = 0; i < params.length; i += 2) {
					if (params[i] != null && params[i + 1] != null) {
						eventParams.put(params[i].toString(), params[i + 1].toString());
					}
				}
			}

			logEvent(eventID, timed, eventParams);
		}
	}

	public static void logEvent(String eventID, Map<String, String> eventParams) {
		if(FunNetworks.isFlurryEnabled()) {
			logEvent(eventID, false, eventParams);
		}
	}

	public static void logEvent(String eventID, boolean timed, Map<String, String> eventParams) {
		if(FunNetworks.isFlurryEnabled()) {
			String logs = String.format("eventID = %s, params = %s", eventID, (eventParams == null ? "" : eventParams.toString()));

			// Timed events always use the three-argument call, even with a null map; untimed
			// events choose the call by whether a map exists.
			if(timed){
				FlurryAgent.logEvent(eventID, eventParams, timed);
			}
			else {
				if (eventParams == null) {
					FlurryAgent.logEvent(eventID);
				} else {
					FlurryAgent.logEvent(eventID, eventParams);
				}
			}
		}
	}

	public static void endTimedEvent(String eventID) {
		if(FunNetworks.isFlurryEnabled()) {
			FlurryAgent.endTimedEvent(eventID);
		}
	}

	public static void createSessionNotifier(Activity context) {
		if(FunNetworks.isFlurryEnabled()) {
			lock.lock();
			try {
				sessionActivity = context;
			}
			finally {
				lock.unlock();
			}
			
			final Activity activity = context;
			new Thread(Analytics.class.getSimpleName()) {
				
				@Override
				public final void run() {
					// 180000 - 2000 = 178000 ms, two seconds inside the continue-session window
					// set in the static block.
					long sessionStopAfterXMilis = 180000 - 2000;
					while (true) {
						try {
							sleep(1000);
						}
						catch (InterruptedException e) {
							break;
						}
						// A later createSessionNotifier call replaces sessionActivity, so this
						// older watcher stops at its next tick.
						if (activity != sessionActivity) {
							break;
						}
						if (activity.isFinishing()) {
							lock.lock();
							try {
								// Cleared only if no newer activity took over in the meantime.
								if (sessionActivity == activity) {
									sessionActivity = null;
								}
							}
							finally {
								lock.unlock();
							}
							break;
						}
						lock.lock();
						try {
							// Clears the last activity time once no session has been active long enough.
							if (activeSessions == 0 && lastActivityMillis != 0) {
								if (System.currentTimeMillis() - lastActivityMillis >= sessionStopAfterXMilis) {
									lastActivityMillis = 0;
								}
							}
						}
						finally {
							lock.unlock();
						}
					}
				}
			}.start();
		}
	}

}
