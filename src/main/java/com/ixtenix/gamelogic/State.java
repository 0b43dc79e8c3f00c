package com.ixtenix.gamelogic;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;

/**
 * <i>'Central'</i> abstract representation of a <i>state</i> in state machines.
 * It is <i>central</i> because it holds minimal instance data: {@link #entered} flag.
 * <p>
 * {@link #onEnter(Integer, State)} and {@link #onExit(Integer, State)} are not <tt>abstract</tt>,
 * so simple states don't have to override them.
 */
public abstract class State {
	/**
	 * Set by the base onEnter and cleared by the base onExit. stop() only exits a state while this
	 * is true.
	 */
	public boolean entered = false;

	/**
	 * Called when the machine enters this state.
	 * 
	 * @param action - value is <tt>null</tt> if no fired action was available
	 * @param previousState
	 */
	public void onEnter(Integer action, State previousState) {
        // Overrides must call super, or entered stays false and stop() skips onExit.
        Util.ensureUiThread();

        entered = true;
	}
	
	/**
	 * Called when the machine leaves this state.
	 * 
	 * @param action - <tt>null</tt> if no fired action was available
	 * @param nextState
	 */
	public void onExit(Integer action, State nextState) {
        Util.ensureUiThread();

        entered = false;
	}

	/**
	 * The default ignores the cancel. StateManager.cancelAction forwards here.
	 */
	public void cancelAction(int action) {
	}

	@Override
	public String toString() {
		// Logs and messages use the simple class name, so two instances of one class print alike.
		return getClass().getSimpleName();
	}
	
	/**
	 * 'State transition' method peculiar for this state,
	 * 
	 * it answers to the question - 'Where do I go from here?'.
	 * <p>
	 * The machine calls <tt>resolveState()</tt> with the fired <tt>action</tt> and changes to the returned state.
	 * <p>
	 * This method must <i>not</i> return <tt>null</tt>!
	 * 
	 * @param action is fired action which implies 'transition' from <i>this</i> to <i>next</i> state
	 * @return next state, must not be <tt>null</tt>
	 */
	public abstract State resolveState(int action);

	/** 
	 * @return AnimatingThread associated with this state, if any
	 */
	public abstract AnimatingThread getAnimatingThread();
	
	/**
	 * @return whether this state is active
	 */
	public abstract boolean isActive();
	
	/** 
	 * @return speech animation associated with this state, if any
	 */
	public abstract SpeechAnimation getSpeechAnimation();
}
