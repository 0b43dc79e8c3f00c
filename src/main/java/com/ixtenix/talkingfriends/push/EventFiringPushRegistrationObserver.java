/*
 * Turns push registration callbacks into events on an EventBus: registering posts true,
 * unregistering posts false, and errors post nothing.
 */
package com.ixtenix.talkingfriends.push;

import com.ixtenix.funnetworks.push.PushRegistrationObserver;
import com.ixtenix.talkingfriends.event.EventBus;

import org.springframework.util.Assert;

public class EventFiringPushRegistrationObserver implements PushRegistrationObserver {

	private final EventBus eventBus;

	public EventFiringPushRegistrationObserver(EventBus eventBus) {
		this.eventBus = eventBus;
		// Runs after the assignment, but a null bus still throws IllegalArgumentException from the
		// constructor.
		Assert.notNull(eventBus, "eventBus must not be null");
	}

	// Event -150 carries the current push registration state.
	@Override
	public void onRegistered(String registrationId) {
		// Only the flag is posted; the registration id is not forwarded.
		eventBus.postEvent(-150, Boolean.valueOf(true));
	}

	@Override
	public void onUnregistered() {
		eventBus.postEvent(-150, Boolean.valueOf(false));
	}

	/**
	 * Errors leave the last posted registration state unchanged.
	 */
	@Override
	public void onError(String errorCode) {
	}

}
