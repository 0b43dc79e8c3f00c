package com.ixtenix.gamelogic;

import com.ixtenix.funnetworks.util.Util;

import org.springframework.util.Assert;

/**
 * The next state comes from the current state's nextState(), not from resolveState(action). The
 * action number and object are only handed on to onExit and onEnter.
 */
public class GUIStateManager extends StateManager {
	/**
	 * Set while an action is being fired.
	 * Firing a new action before the old one has finished throws an {@link IllegalStateException}.
	 */
	private boolean firing = false;
	
	/**
	 * Returns the current state; it is always a {@link GUIState} in this manager.
	 */
    @Override public final State getCurrentState() {
		// If setCurrentState was given a state that is not a GUIState, this throws
		// ClassCastException.
		return (GUIState) currentState;
	}
	
	@Override public void fireAction(int action) {
	    fireAction(action, null);
	}
	
	public void fireAction(int action, Object actionObject) {
        // Must be called on the UI thread.
        Util.ensureUiThread();
        
        new StringBuilder("Action ").append(action).append(" fired - blocked = ").append(blocked);

        // While blocked, the action is dropped, not queued.
        if (!blocked) {
            // If an onExit or onEnter fires an action during a change, it gets here with firing
            // still true.
            if (firing) {
                throw new IllegalStateException("Firing a NEW action " + action + " in state '" + (GUIState) currentState 
                        + "' while the old action firing hasn't finished yet.");
            }
            firing = true;
            try {
            
            // the current state decides which state comes next
            GUIState nextState = ((GUIState) currentState).nextState();
            // Spring's Assert throws IllegalArgumentException if nextState() returns null.
            Assert.notNull(nextState);
            // When the same state is returned, neither onExit nor onEnter runs.
            if (nextState != currentState) {
                changeState(action, nextState, actionObject);
            }
            
            } finally {
                firing = false;
            }
        }
    
	}

	/**
	 * Leaves the current state and enters 'newState'.
	 * 
	 * @param action action that caused the change (may be <tt>null</tt>)
	 * @param newState
	 * @param actionObject data for above action (may be <tt>null</tt>)
	 */
	public void changeState(Integer action, GUIState newState, Object actionObject) {
		Util.ensureUiThread();
		
		new StringBuilder("Changing state from ").append(currentState).append(" to ").append(newState)
				.append(", action = ").append(action).append(", actionObject = ").append(actionObject);

		// On the first change the current state is null, so only onEnter runs, with previousState
		// null.
		if (currentState != null) {
		    ((GUIState) currentState).onExit(action, newState, actionObject);
		}

		GUIState previousState = (GUIState) currentState;
		// Assigned before onEnter, so getCurrentState() inside onEnter already returns newState.
		currentState = newState;
		
		newState.onEnter(action, previousState, actionObject);
	}

	/**
     * Changes to 'newState' without an action object.
     * 
     * @param action action that caused the change (may be <tt>null</tt>)
     * @param newState
     */
    @Override
    @Deprecated
    public void changeState(Integer action, State newState) {
        // The deprecated overloads cast. A state that is not a GUIState throws ClassCastException.
        changeState(action, (GUIState) newState, null);
    }

    @Override
    @Deprecated
    public void changeState(State newState) {
        changeState(null, (GUIState) newState, null);
    }
	
}
