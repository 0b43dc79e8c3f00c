package com.ixtenix.tomformessenger.gamelogic;

import com.ixtenix.gamelogic.State;

/**
 * Game state with added methods for voice detection.
 */
public abstract class TomsState extends State {
	
	/**
	 * Whether detected voice is routed to this state.
	 */
	public abstract boolean acceptsSpeech();
	
	/**
	 * Invoked when a voice signal is detected.
	 */
	public void speechDetected() {
	}
}
