/*
 * Runs the sharing menu as a soft view placed over the rendering surface, driven by a
 * UiStateManager whose five states all receive this helper. showInternal hides the surface and
 * inflates three views into a ViewFlipper. It then picks a default flow, restores the saved
 * last-used app, and enters the main state. hideInternal reverses this: it fires CLOSE, stops any
 * recording processing and conversion still running, saves the last-used app's package and drops
 * the views. Event -1 on the main event bus is handled only while the menu is shown.
 */
package com.ixtenix.tomformessenger.sharing.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessenger.sharing.AbstractSharingFlow;
import com.ixtenix.tomformessenger.sharing.gui.state.SharingConvertingState;
import com.ixtenix.tomformessenger.sharing.gui.state.SharingMainState;
import com.ixtenix.tomformessenger.sharing.gui.state.SharingPublishingState;
import com.ixtenix.tomformessenger.sharing.gui.state.SharingShareState;
import com.ixtenix.tomformessenger.sharing.gui.state.SharingUploadingState;
import com.ixtenix.tomformessenger.sharing.gui.view.SharingMainView;
import com.ixtenix.tomformessenger.sharing.gui.view.SharingProgressView;
import com.ixtenix.tomformessenger.sharing.gui.view.SharingSendShareView;
import com.ixtenix.tomformessenger.sharing.shareto.AbstractShareToFlow;
import com.ixtenix.tomformessengerfree.R;
import com.ixtenix.video.avi.AviCreator;

import java.util.LinkedList;

public class SharingViewHelper extends AbstractSoftViewHelper implements
		EventListener {

	public Main main;

	/**
	 * Parent view that the inflated menu is added to on show and removed from on hide.
	 */
	private ViewGroup container;
	public SharingMainView mainView;
	public SharingSendShareView sendShareView;
	public SharingProgressView progressView;
	/**
	 * Its children are indexed 0 main, 1 send-share and 2 progress, and each one is cast to
	 * ActivateListener.
	 */
	private ViewFlipper viewFlipper;
	private View contentView;

	/**
	 * Last used flow.
	 */
	public AbstractSharingFlow lastUsedFlow;

	/*
	 * State manager
	 */
	public UiStateManager stateManager;

	/*
	 * States
	 */
	public SharingMainState mainState;
	/**
	 * Also builds the list of available share-to flows, which default selection and restore both
	 * read.
	 */
	public SharingShareState shareState;
	public SharingConvertingState convertingState;
	public SharingUploadingState uploadingState;
	public SharingPublishingState publishingState;
	
	/*
	 * Share intent
	 */
	private Intent shareIntent;

	/**
	 * States and the state manager are created once per helper, while the views exist only between
	 * show and hide.
	 */
	public SharingViewHelper(Main main, ViewGroup container) {
		this.main = main;
		this.container = container;
		/*
		 * Init state machine
		 */
		stateManager = new UiStateManager();
		mainState = new SharingMainState();
		shareState = new SharingShareState();
		convertingState = new SharingConvertingState();
		uploadingState = new SharingUploadingState();
		publishingState = new SharingPublishingState();
		/*
		 * Provide states with access to this class.
		 */
		mainState.setSharingViewHelper(this);
		shareState.setSharingViewHelper(this);
		convertingState.setSharingViewHelper(this);
		uploadingState.setSharingViewHelper(this);
		publishingState.setSharingViewHelper(this);

		/*
		 * Set share intent
		 */
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
	}

	@Override
	protected final boolean isCancelable() {
		return true;
	}

	@Override
	protected final void showInternal() {
		TalkingFriendsApplication.getSurface().setVisibility(View.GONE);
		LayoutInflater inflater = main.getLayoutInflater();
		// Inflated with no parent and attached to the container only after all setup below is
		// done.
		contentView = inflater.inflate(R.layout.sharing_menu, null);
		// Content view may wrap the view flipper
		if (contentView instanceof RelativeLayout) {
			// The layout root is either a RelativeLayout wrapping the flipper or the flipper
			// itself.
			viewFlipper = (ViewFlipper) contentView
					.findViewById(R.id.sharingMenuMainViewFlipper);
		} else {
			viewFlipper = (ViewFlipper) contentView;
		}

		/*
		 * Get views from content view.
		 */
		mainView = (SharingMainView) contentView
				.findViewById(R.id.sharingMenuMainInclude);
		sendShareView = (SharingSendShareView) contentView
				.findViewById(R.id.sharingMenuSendShareInclude);
		progressView = (SharingProgressView) contentView
				.findViewById(R.id.sharingMenuProgressInclude);

		/*
		 * Bind views to state manager.
		 */
		mainView.setMainProxy(main);
		mainView.setStateManager(stateManager);
		sendShareView.setStateManager(stateManager);
		progressView.setStateManager(stateManager);

		/*
		 * Initialize views and select the default sharing flow.
		 */
		mainView.init();
		// The first available flow becomes the default; the restore step below replaces it only
		// when the saved package matches a built flow.
		selectDefaultFlow();
		sendShareView.init();
		progressView.init();

		/*
		 * Restore last used app (if any)
		 */
		SharedPreferences prefs = main.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		String lastUsedAppValue = prefs.getString("sharingLastUsedApp", null);
		if (lastUsedAppValue != null) {
			// share:com.facebook.katana
			String packageName = lastUsedAppValue.split(":")[1];

			// Flows are rebuilt and compared to the saved package without regard to case; with no
			// match, the default chosen above stays.
			LinkedList<AbstractShareToFlow> flows = shareState
					.buildShareToFlows();
			for (AbstractShareToFlow f : flows) {
				if (packageName
						.equalsIgnoreCase(f.resolveInfo.activityInfo.packageName)) {
					setLastUsedFlow(f);
					break;
				}
			}
		}
		
		/*
		 * Start off with main view
		 */
		stateManager.fireAction(mainState, SharingAction.FORWARD);

		// The menu becomes visible only after the main state has been entered.
		container.addView(contentView);
		container.setVisibility(View.VISIBLE);

		/*
		 * Register event listeners
		 */
		main.eventBus.addListener(-1, this);
	}

	@Override
	protected final void hideInternal() {
		TalkingFriendsApplication.getSurface().setVisibility(View.VISIBLE);
		container.setVisibility(View.GONE);

		// CLOSE is fired while the views still exist; they are cleared further down.
		stateManager.fireAction((UiState)null, SharingAction.CLOSE);
		
		// Closing in the middle of processing ends both the recorder's processing and the AVI
		// conversion.
		if (Engine.getInstance().recorder.processing) {
			Engine.getInstance().recorder.stopProcessing();
			AviCreator.quitConverting();
		}

		// A flow for package com.facebook.katana is stored as share:com.facebook.katana, the same
		// form showInternal splits to read it back.
		if (lastUsedFlow != null) {
			// Save last used app
			SharedPreferences prefs = main.getSharedPreferences("prefs",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();

			// share:com.facebook.katana
			String lastUsedAppValue = "share:"
					+ lastUsedFlow.resolveInfo.activityInfo.packageName;
			e.putString("sharingLastUsedApp", lastUsedAppValue);
			// commit writes the preference synchronously before the views are torn down.
			e.commit();
		}
		
		// Cleared so the next show picks a flow again from the default and the saved preference.
		lastUsedFlow = null;

		mainView = null;
		sendShareView = null;
		progressView = null;

		container.removeView(contentView);
		contentView = null;

		// Mirrors the registration in showInternal, so event -1 no longer reaches onEvent once
		// mainView is null.
		main.eventBus.removeListener(-1, this);
	}

	@Override
	public void onEvent(int eventId, Object params) {
		switch (eventId) {
		case -1:
			// A last-used flow restored from preferences is kept. The first available flow is
			// selected only when no flow is set.
			if (lastUsedFlow == null) {
				selectDefaultFlow();
			}
			// Passes null when no share-to flows exist.
			mainView.showLastUsedAppButton(lastUsedFlow);
			break;

		default:
			// Only -1 is registered, so any other id is unexpected here.
			throw new IllegalArgumentException(
					"Unknown eventId=" + eventId);
		}

	}

	private void selectDefaultFlow() {
		// Sets the first share-to flow, or null when none can be built.
		if (!shareState.buildShareToFlows()
				.isEmpty()) {
			setLastUsedFlow(shareState.buildShareToFlows().getFirst());
		} else {
			setLastUsedFlow(null);
		}
	}
	
	@Override
	protected final boolean closeInternal() {
		// Returns true after routing the close through the state machine; cancelInternal does the
		// same without a result.
		stateManager.fireAction(SharingAction.CLOSE);
		return true;
	}

	@Override
	protected final void cancelInternal() {
		stateManager.fireAction(SharingAction.CLOSE);
	}

	public void close() {
		((ActivateListener) viewFlipper.getCurrentView()).onDeactivate();
		main.checkAndCloseSoftView(1);
	}

	public void showMainView() {
		showView(0);
	}

	public void showSendShareView() {
		showView(1);
	}

	public void showProgressView() {
		showView(2);
	}

	private void showView(int viewIndex) {
		// Does nothing when the view is already shown, so onDeactivate and onActivate run once per
		// real switch, old view first.
		if (viewFlipper.getDisplayedChild() != viewIndex) {
			((ActivateListener) viewFlipper.getCurrentView()).onDeactivate();
			viewFlipper.setDisplayedChild(viewIndex);
			((ActivateListener) viewFlipper.getCurrentView()).onActivate();
		}
	}

	public void showError(String message, Throwable throwable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(main);
		builder.setMessage(message);
		// Pressing OK and dismissing the dialog both fire AFTER_ERROR, so the state machine leaves
		// the error in the same way.
		builder.setNeutralButton(
				com.ixtenix.ads.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stateManager
								.fireAction(SharingAction.AFTER_ERROR);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stateManager.fireAction(SharingAction.AFTER_ERROR);
			}
		});
		builder.show();
	}

	/**
	 * Set last used flow.
	 * 
	 * @param lastUsedFlow
	 */
	public void setLastUsedFlow(AbstractSharingFlow lastUsedFlow) {
		this.lastUsedFlow = lastUsedFlow;
	}



	public final EventBus getEventBus() {
		return main.eventBus;
	}


}
