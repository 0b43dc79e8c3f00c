package com.ixtenix.talkingfriends;

import com.ixtenix.funnetworks.ui.ViewHelper;

/**
 * The view handler of a plain view helper: a back press closes the view.
 */
public class DefaultViewHandler extends ViewHandler {

	private final ViewHelper viewHelper;

	public DefaultViewHandler(ViewHelper viewHelper) {
		this.viewHelper = viewHelper;
	}

	@Override
	public void showView() {
		showView(true, true);
	}

	@Override
	public void hideView() {
		hideView(true, true);
	}

	/**
	 * @param pause soft-pause the game while the view is up
	 * @param register hear the activity's back presses and lifecycle
	 */
	public void showView(boolean pause, boolean register) {
		super.showView();
		MainProxy mainProxy = TalkingFriendsApplication.getMainActivity();
		if (pause) {
			mainProxy.softPause();
		}
		if (register) {
			mainProxy.registerViewHandler(this);
		}
	}

	/**
	 * @param resume soft-resume the game
	 * @param unregister stop hearing the activity
	 */
	public void hideView(boolean resume, boolean unregister) {
		super.hideView();
		MainProxy mainProxy = TalkingFriendsApplication.getMainActivity();
		if (resume) {
			mainProxy.softResume();
		}
		if (unregister) {
			mainProxy.unregisterViewHandler(this);
		}
	}

	@Override
	public boolean onBackPressed() {
		return viewHelper.close();
	}

	@Override
	public boolean canClose() {
		return viewHelper.close();
	}
}
