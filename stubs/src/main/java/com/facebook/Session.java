/*
 * Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt): no session ever opens, so
 * there is no active session.
 */
package com.facebook;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = Arrays.asList(permissions);
		}
	}

	private SessionState state = SessionState.CREATED;

	public static Session getActiveSession() {
		// Always null here, even after a log-in attempt; the real SDK returns the session last set
		// as active.
		return null;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return Collections.emptyList();
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}
}
