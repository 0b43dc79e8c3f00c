/*
 * Dispatches UI actions on the UI thread to the current UiState, first switching to the caller's
 * state when it differs. The changing flag rejects an action fired from inside onExit or onEnter;
 * actions fired from onAction are allowed because the flag is cleared before onAction runs. The
 * last ten actions are recorded.
 */
package com.ixtenix.talkingfriends.ui.state;

import com.ixtenix.funnetworks.util.Util;

import java.util.LinkedList;
import java.util.List;

import org.springframework.util.Assert;

public class UiStateManager {

	public UiState state;

	private boolean changing = false;

	public void fireAction(UiAction action) {
		fireAction(state, action, null);
	}

	public void fireAction(UiAction action, Object data) {
		fireAction(state, action, data);
	}

	public void fireAction(UiState callerState, UiAction action) {
		fireAction(callerState, action, null);
	}

	/**
	 * A null callerState exits the current state and leaves none, so the action is dropped.
	 */
	public void fireAction(UiState callerState, UiAction action, Object data) {
		Util.ensureUiThread();

		// Recorded before the changing check, so a rejected action still appears in the history.
		actionHistory.add(action);

		if (state != null) {
			Assert.state(
					!changing,
					"Firing action "
							+ action
							+ " while state [" + state.getClass().getSimpleName() + "] is changing");
		} else {
			Assert.state(!changing, "Firing action " + action + " while state is changing");
		}

		changing = true;

		UiState previousState = state;

		// Example: current A, caller B gives A.onExit(B), then state becomes B, B.onEnter(A), and
		// finally B.onAction(action, data, A).
		if (callerState != state) {
			if (state != null) {
				state.onExit(callerState);
			}
			state = callerState;
			if (state != null) {
				state.onEnter(previousState);
			}
		}

		changing = false;

		// If state is null then UiAction is consumed.
		if (state != null) {
			state.onAction(action, data, previousState);
		}
	}

	// Keeps the last fired actions.
	private List<UiAction> actionHistory = new FIFOLimitedQueue<UiAction>(10);

	private class FIFOLimitedQueue<E> extends LinkedList<E> {
		private int limit;

		public FIFOLimitedQueue(int limit) {
			this.limit = limit;
		}

		@Override
		public boolean add(E o) {
			// Evicts the oldest entries so size never exceeds limit; with limit 10 the eleventh
			// add drops the first.
			while (size() + 1 > limit) {
				removeFirst();
			}

			return super.add(o);
		}
	}
}
