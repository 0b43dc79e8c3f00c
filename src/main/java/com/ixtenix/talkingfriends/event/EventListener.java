package com.ixtenix.talkingfriends.event;

/**
 * Receives the events fired on the {@link EventBus}; data is the event's payload or null.
 */
public interface EventListener {

	void onEvent(int eventId, Object data);
}
