/*
 * Base for one UI state driven by UiStateManager, which calls onExit on the old state and onEnter
 * on the new one before passing each action to onAction. Subclasses that override onEnter or
 * onExit need to call super to keep previousState, nextState and active current.
 */
package com.ixtenix.talkingfriends.ui.state;

public abstract class UiState {

	public UiState previousState;
	protected UiState nextState;
	public boolean active = false;

	public abstract void onAction(UiAction action, Object data, UiState callerState);

	public void onEnter(UiState previousState) {
		this.previousState = previousState;
		active = true;
	}

	public void onExit(UiState nextState) {
		this.nextState = nextState;
		active = false;
	}

	/**
	 * Always throws, for use from onAction on unmatched actions; the null branch avoids calling
	 * getClass on a null action.
	 */
	public final void throwOnUnknownAction(UiAction action, UiState callerState) throws IllegalStateException {
		if (action != null) {
			throw new IllegalStateException("Unknown action = " + action.getClass().getSimpleName() + action + ", state = " + this + ", callerState = " + callerState + ", previous state = " + previousState);
		} else {
			throw new IllegalStateException("Unknown action = " + action + ", state = " + this + ", callerState = " + callerState + ", previous state = " + previousState);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
