package com.ixtenix.gamelogic;

/**
 * Kind of state used by {@link GUIStateManager}; it remembers the state it was entered from.
 */
public abstract class GUIState extends State {
	/**
	 * Set only by the constructor; nothing shown here changes it afterwards.
	 */
	protected GUIState parentState;
	/**
	 * The state this one was last entered from. It is null when entered first, and then the
	 * exception message prints "null".
	 */
	protected GUIState previousState;
	
	public GUIState(GUIState parentState) {
		this.parentState = parentState;
	}
	
	@Deprecated
    @Override public void onEnter(Integer action, State previousState) {
		// Forwards to the GUIState overload with no action object. A previousState that is not a
		// GUIState throws ClassCastException here.
		onEnter(action, (GUIState) previousState, null);
	}
	
	/**
	 * Executes the body of the state when our Controller enters in it.
	 * 
	 * @param action action which we emit to go to this state (we enter in this state because we've emited this action)
	 * @param previousState state in which we came from
	 * @param actionObject data for above action (may be <tt>null</tt>)
	 */
    public void onEnter(Integer action, GUIState previousState, Object actionObject) {
		// Overrides must call super, or the unknown-action message names a stale previous state.
		super.onEnter(action, previousState);
		this.previousState = previousState;
	}

    @Deprecated 
    @Override public void onExit(Integer action, State newState) {
		onExit(action, (GUIState) newState, null);
	}

	/**
	 * Execute the body of the state when our Controller is leaving this state and is entering in another state.
	 * 
	 * @param action action received within this state before emitting this action
	 * @param newState state to which we go to after we leave this state
	 * @param actionObject data for above action (may be <tt>null</tt>)
	 */
    public void onExit(Integer action, GUIState newState, Object actionObject) {
	}

    /**
     * Returns the state the manager should change to from the current state.
     */
	public abstract GUIState nextState();
    
    /**
     * Throws an exception naming this state, the unknown action and the previous state.
     */
    public void throwIllegalStateExceptionUnknowAction(Integer trigger) throws IllegalStateException {
        // The message reads e.g. "Idle: unknown action = 3, previousState = Menu", using simple
        // class names.
        throw new IllegalStateException(getClass().getSimpleName() + ": unknown action = " + trigger + ", previousState = " 
                + (previousState != null ? previousState.getClass().getSimpleName() : null));
    }
    
}
