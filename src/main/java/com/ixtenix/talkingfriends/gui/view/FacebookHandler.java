/*
 * Tracks whether a Facebook login or the publish_actions permission is awaited, using static flags
 * that both methods share. checkOrRequestSession checks the active session; if it is unusable, it
 * calls the callback at once and starts either a login, through a programmatic LoginButton click,
 * or a publish permission request, setting the matching flag. onEvent later receives session state
 * changes and calls the callback again when the awaited state arrives.
 */
package com.ixtenix.talkingfriends.gui.view;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

public class FacebookHandler {

	public static interface FacebookInterface {
		public void callback();
	}

	/**
	 * At most one of these two flags is true; each branch below sets both together.
	 */
	private static boolean loginPending = false;
	private static boolean publishPermissionPending = false;

	public static boolean checkOrRequestSession(Activity activity, FacebookInterface callback) {

		Session session = Session.getActiveSession();
		boolean sessionOK = true;
		// True only for an open session that lacks publish_actions; a null or closed session gives
		// false, which selects the login branch.
		boolean publishPermissionMissing = !(session == null || !session.isOpened() || session.getPermissions().contains("publish_actions"));
		if (session == null || !session.isOpened() || publishPermissionMissing) {
			sessionOK = false;
			callback.callback();
			if (!publishPermissionMissing) {
				loginPending = true;
				publishPermissionPending = false;
				new LoginButton(activity).performClick();
			}
			else {
				loginPending = false;
				publishPermissionPending = true;
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, "publish_actions"));
			}
		}
		else {
			loginPending = false;
			publishPermissionPending = false;
		}
		return sessionOK;
	}


	public static void onEvent(int type, Object extra, FacebookInterface callback) {
		// -700: session state changed
		if (type == -700) {
			SessionState newSession = (SessionState) extra;
			// Only states that are fully opened or fully closed are handled; states in between are
			// ignored.
			if ((newSession.isOpened() && !newSession.isClosed()) || (!newSession.isOpened() && newSession.isClosed())) {
				new StringBuilder("loginExpected: ").append(loginPending).append(", permissionExpected: ").append(publishPermissionPending);
				// The flags are not cleared here, so a later matching event calls the callback
				// again.
				if (loginPending) {
					if (newSession.isOpened()) {
						callback.callback();
					}
				}
				else if (publishPermissionPending) {
					if (Session.getActiveSession().getPermissions().contains("publish_actions")) {
						callback.callback();
					}
				}

			}
		}
	}

}
