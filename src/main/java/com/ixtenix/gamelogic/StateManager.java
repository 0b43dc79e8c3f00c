package com.ixtenix.gamelogic;

import com.ixtenix.funnetworks.util.Util;

import org.springframework.util.Assert;

/**
 * Simple state machine, which holds instance data: {@link #currentState} and {@link #blocked} flag.
 * <p>
 * The current state is set with {@link #setCurrentState(State)} and entered with <tt>start()</tt>;
 * fired actions are resolved by the current state into the next state.
 * <p>
 * A shared instance is available through {@link #getInstance()}.
 */
public class StateManager {
	private static final String className = StateManager.class.getName();
	
    /**
     * Created on first use with no locking. Call getInstance from one thread only.
     */
    private static StateManager instance;
    
    /**
     * Null until setCurrentState runs. start, fireAction and cancelAction dereference it, so set
     * it first.
     */
    protected State currentState;
	
	/**
	 * Package-private so GUIStateManager reads it directly.
	 */
	boolean blocked = false;

	public static StateManager getInstance() {
		if (instance == null) {
			instance = new StateManager();
		}
		return instance;
	}
	
	/**
	 * Enters the first state of this state machine with <i>'invalid'/'nothing-happened-yet'</i> action = -1.
	 */
	public void start() {
	    start(-1);
	}
	
	public void start(int action) {
		// Enters with previousState null, then fires the same action. That lets the first state
		// move on at once, e.g. through resolveState(-1).
		currentState.onEnter(action, null);
		fireAction(action);
	}

	public void stop() {
		Util.ensureUiThread();

		// Skips a state never entered or already left. Action and next state are passed as null,
		// and currentState stays set.
		if (currentState != null && currentState.entered) {
			currentState.onExit(null, null);
		}
	}
	
	/**
	 * May throw {@link IllegalStateException} depending on the actual implementation of {@link State#resolveState(int)}.
	 * 
	 * @throws IllegalStateException
	 */
	public void fireAction(int action) {
		Util.ensureUiThread();

		new StringBuilder("Action ").append(action).append(" fired - blocked=").append(blocked);

		// While blocked, the action is dropped, not queued.
		if (!blocked) {
            State nextState = currentState.resolveState(action);

            // Throws IllegalArgumentException if resolveState returned null.
            Assert.notNull(nextState);

            // The same state means no exit and no enter.
            if (nextState != currentState) {
                changeState(action, nextState);
            }
		}
	}
	
	public void cancelAction(int action) {
		Util.ensureUiThread();

		currentState.cancelAction(action);
	}
	
	public void changeState(State newState) {
	    changeState(null, newState);
	}
	
	/**
	 * Leaves the current state and enters 'newState'; a <tt>null</tt> action means no action was fired.
	 * 
	 * @param newState
	 */
	public void changeState(Integer action, State newState) {
		Util.ensureUiThread();
		new StringBuilder("Changing state from ").append(currentState).append(" to ").append(newState)
				.append(", action = ").append(action);

		if (currentState != null) {
		    currentState.onExit(action, newState);
		}

		State previousState = currentState;
		// Assigned before onEnter, so getCurrentState() inside onEnter returns newState.
		currentState = newState;
		
		newState.onEnter(action, previousState);
	}
	
	/**
	 * Ignores all fired actions.
	 */
	public void block() {
		Util.ensureUiThread();

		blocked = true;
	}
	
	/**
	 * Un-ignores all fired actions.
	 */
	public void unblock() {
		Util.ensureUiThread();

		blocked = false;
	}

	public void setCurrentState(State currentState) {
		this.currentState = currentState;
	}
	
	public State getCurrentState() {
		return currentState;
	}
	
	/**
	 * @return always <tt>true</tt>
	 */
	public final boolean isReady() {
		if (currentState == null) {
		}
		
		return true;	
	}
	
}
