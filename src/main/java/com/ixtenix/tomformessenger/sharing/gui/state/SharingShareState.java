/*
 * Shows the list of share targets and starts a share. BUTTON_LAST_USED_APP from the main state
 * logs a click and forwards the chosen flow to the converting state. BACK from this state, or from
 * the converting state while returnToMenu is set, goes to the main state. Otherwise it falls
 * through to rebuild and show the list. buildShareToFlows asks the package manager which
 * activities accept a video/mp4 ACTION_SEND within one package, groups them through
 * SharingListObject, and creates one DefaultShareToFlow for each group that resolved to an
 * activity.
 */
package com.ixtenix.tomformessenger.sharing.gui.state;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.tomformessenger.sharing.AbstractSharingFlow;
import com.ixtenix.tomformessenger.sharing.SharingListObject;
import com.ixtenix.tomformessenger.sharing.gui.SharingAction;
import com.ixtenix.tomformessenger.sharing.gui.SharingViewHelper;
import com.ixtenix.tomformessenger.sharing.shareto.AbstractShareToFlow;
import com.ixtenix.tomformessenger.sharing.shareto.DefaultShareToFlow;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.springframework.util.Assert;

public class SharingShareState extends UiState {
	
	private static final String TAG = SharingShareState.class.getName();
	
	private SharingViewHelper viewHelper;
	
	/**
	 * When true, a BACK relayed from the converting state returns to the main menu instead of
	 * showing the share list again.
	 */
	private boolean returnToMenu = true;
	
	@SuppressWarnings("unqualified-field-access")
	@Override
	public void onAction(UiAction action, Object actionData, UiState callerState) {
		switch((SharingAction) action) {
			case BUTTON_LAST_USED_APP:
				Assert.state(callerState == viewHelper.mainState, "Invalid caller state " + callerState);
				
				returnToMenu = true;
				
				// The flow chosen on the main view. It is logged and then forwarded unchanged.
				AbstractSharingFlow flow = (AbstractSharingFlow) actionData;
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("video", flow.getPackageName());
				params.put("character", viewHelper.main.characterManager.getCurrentCharacter().getName());
				params.put("background", viewHelper.main.backgroundManager.currentBackground.getCategory());
				Analytics.logEvent("ShareMenuClicked", params);
				
				viewHelper.stateManager.fireAction(viewHelper.convertingState, SharingAction.FORWARD, flow);
				
				return;
			case BACK:
				if (callerState == this) {
					viewHelper.stateManager.fireAction(viewHelper.mainState, action);
					return;
				}
				
				// Apart from this state's own BACK, BACK is accepted only from the converting
				// state.
				Assert.state(callerState == viewHelper.convertingState, "Invalid caller state " + callerState);
				
				if (returnToMenu) {
					viewHelper.stateManager.fireAction(viewHelper.mainState, action);
					return;
				}
				
				break;
			case CLOSE:
				Assert.state(callerState == this, "Invalid caller state " + callerState);
				
				viewHelper.stateManager.fireAction(viewHelper.mainState, action);
				
				return;
			default:
				throwOnUnknownAction(action, callerState);
		}
		// Reached only by a BACK from the converting state while returnToMenu is false.
		viewHelper.showSendShareView();
		viewHelper.sendShareView.showShareView(buildShareToFlows());

	}
	
	/**
	 * Each flow gets the activity, its event bus, the same query intent and its resolved activity.
	 * The order follows the groups returned by resolveGroups.
	 */
	public final LinkedList<AbstractShareToFlow> buildShareToFlows() {
		MainProxy activity = viewHelper.main;
		
		Intent queryIntent = new Intent(Intent.ACTION_SEND);
		queryIntent.setType("video/mp4");
		// setPackage limits the query to activities of that single package, so if the package is
		// not installed the query returns nothing and the list is empty.
		queryIntent.setPackage("com.facebook.orca");
		
		final String prefsName = "prefs";
		activity.getSharedPreferences(prefsName, MainProxy.MODE_PRIVATE);
		// Build the list of group/app pairs from the query results.
		LinkedHashMap<String, ResolveInfo> groupApps = SharingListObject.resolveGroups(SharingListObject.buildSharingList(),
				activity.getPackageManager().queryIntentActivities(queryIntent, 0));
		
		LinkedList<AbstractShareToFlow> shareToFlows = new LinkedList<AbstractShareToFlow>();
		for (Map.Entry<String, ResolveInfo> ga: groupApps.entrySet()) {
			String groupId = ga.getKey();
			ResolveInfo ri = ga.getValue();
			
			// Groups that matched no activity are skipped. For example, three groups with one
			// resolved entry give a one-element list.
			if (ri != null) {
				AbstractShareToFlow flow = new DefaultShareToFlow();
				flow.setActivity(activity);
				flow.setEventBus(activity.eventBus);
				flow.setQueryIntent(queryIntent);
				flow.setResolveInfo(ri);
				shareToFlows.add(flow);
			}
		}
		
		return shareToFlows;
	}

	public void setSharingViewHelper(SharingViewHelper viewHelper) {
		this.viewHelper = viewHelper;
	}

}
