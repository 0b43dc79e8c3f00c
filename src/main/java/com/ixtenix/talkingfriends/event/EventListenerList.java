package com.ixtenix.talkingfriends.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventListenerList {

	private static final String TAG = EventListenerList.class.getName();

	/**
	 * Package-private so EventBus reads it directly; not thread-safe, EventBus keeps access on one
	 * thread.
	 */
	final Map<Integer, Set<EventListener>> listenersByEvent = new HashMap<Integer, Set<EventListener>>();

	
	/**
	 * Add listener for an event ID.
	 * @param eventId Event ID
	 * @param l EventListener
	 */
	public void add(int eventId, EventListener l) {
		// The set for an event id is created on the first add.
		Set<EventListener> set = listenersByEvent.get(eventId);
		if(set == null) {
			set = new HashSet<EventListener>();
			listenersByEvent.put(eventId, set);
		}

		// A listener already registered for this event is ignored, so it is notified once per
		// fire.
		if(set.add(l)) {
			new StringBuilder("Added listener ").append(l).append(" for eventId=").append(eventId);
		} else {
			new StringBuilder("Listener ").append(l).append(" for eventId=").append(eventId).append(" already exist");
		}
	}


	/**
	 * Remove listener for an event ID.
	 * @param eventId Event ID
	 * @param l EventListener
	 */
	public void remove(int eventId, EventListener l) {
		Set<EventListener> list = listenersByEvent.get(eventId);
		if(list == null) {
			new StringBuilder("Listener ").append(l).append(" for eventId=").append(eventId).append(" does not exist");
			return;
		}

		// An emptied set stays in the map; fireEvent treats it like no listeners.
		if(list.remove(l)) {
			new StringBuilder("Removed listener ").append(l).append(" for eventId=").append(eventId);
		} else {
			new StringBuilder("Listener ").append(l).append(" for eventId=").append(eventId).append(" does not exist");
		}
	}

	
	/**
	 * Clear all listeners.
	 */
	public void clear() {
		listenersByEvent.clear();
	}
	

}
