/*
 * Shows a child-mode panel inside a container and keeps its switch in step with the stored
 * "childMode" flag. onShow inflates the layout only into an empty container and closes the panel
 * on any touch that reaches the container. It sends each user change of the switch through a
 * parental gate dialog: a passed gate flips and commits the flag and notifies mainProxy, and every
 * dismissal resets the switch to the stored value. onHide undoes the container setup and drops the
 * view handler, so it relies on an earlier onShow.
 */
package com.ixtenix.talkingfriends.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.ixtenix.funnetworks.ui.ViewHelper;
import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialog;
import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialogView;
import com.ixtenix.talkingfriends.DefaultViewHandler;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.Switch;

public class ChildModeOffView extends ViewHelper {

	/**
	 * Id of the ViewGroup looked up again on each show and hide; the layout is inflated into it
	 * and removed from it.
	 */
	private int containerId;
	protected MainProxy mainProxy;
	
	/**
	 * Created in onShow and set to null in onHide; a hide without an earlier show would
	 * dereference null.
	 */
	private DefaultViewHandler viewHandler;
	
	Switch checkbox;
	
	public ChildModeOffView(MainProxy mainProxy, int containerId) {
		this.mainProxy = mainProxy;
		this.containerId = containerId;
	}
	
	@Override
	protected final boolean onShow() {
		// The handler is created and shown before the container check, so it is set up even when
		// onShow returns false.
		viewHandler = new DefaultViewHandler(this);
		viewHandler.showView(false, false);
		
		ViewGroup container = (ViewGroup) this.mainProxy.findViewById(containerId);
		// Children already present mean the panel is up; returning false leaves it untouched.
		if (container.getChildCount() > 0) {
			return false;
		}

		this.mainProxy.getLayoutInflater().inflate(R.layout.child_mode_off, container);
		TalkingFriendsApplication.getMainActivity();
		MainProxy.isDebugOff();
		// Any touch that reaches the container closes the panel, and returning true consumes the
		// event.
		container.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				ChildModeOffView.this.close();
				return true;
			}
		});
		SharedPreferences appPrefs = this.mainProxy.getSharedPreferences(this.mainProxy.getPreferencesName(), Context.MODE_PRIVATE);

		checkbox = (Switch) mainProxy.findViewById(R.id.childModeOffCheckbox);
		// The switch gets its initial state before the listener is attached, so this setChecked
		// does not open the gate; an unset flag reads as false.
		checkbox.setChecked(appPrefs.getBoolean("childMode", false));
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The switch put back to the stored flag (after a failed or cancelled gate) asks
				// nothing.
				if (isChecked == mainProxy.getAppPrefs().getBoolean("childMode", false)) {
					return;
				}
				O7ParentalGateDialog dialog = new O7ParentalGateDialog(mainProxy);
				dialog.dialogView.setOnInputFinishedListener(new O7ParentalGateDialogView.OnInputFinishedListener() {
					
					public void onInputFinished( Dialog dialog, boolean success) {
						if (success) {
							SharedPreferences appPrefs = mainProxy.getAppPrefs();
							// The new value is the negated stored flag, not isChecked; for
							// example, a stored false becomes true.
							boolean newChildMode = !appPrefs.getBoolean("childMode", false);
							SharedPreferences.Editor edit = appPrefs.edit();
							edit.putBoolean("childMode", newChildMode);
							// commit writes synchronously, so the dismiss listener that runs after
							// dismiss() below reads the new value.
							edit.commit();

							// Turning child mode off closes the panel before mainProxy is
							// notified; turning it on leaves the panel open.
							if (!newChildMode) {
								ChildModeOffView.this.close();
							}
							mainProxy.onChildModeToggle(newChildMode);
						}
						// Dismissal happens on both outcomes, which always triggers the dismiss
						// listener that resyncs the switch.
						dialog.dismiss();
					}
				});
				dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface dialog) {
						SharedPreferences appPrefs = mainProxy.getAppPrefs();
						boolean newChildMode = appPrefs.getBoolean("childMode", false);
						// This runs on every dismissal, including a failed or cancelled gate. It
						// resets the switch to the stored flag, so a toggle the gate did not
						// approve is undone on screen without asking again.
						checkbox.setChecked(newChildMode);
					}
				});
				// -23 is the parental gate dialog id
				mainProxy.showDialogWith(-23, dialog);
			}
		});
			
		container.setVisibility(View.VISIBLE);
		return true;
}

	@Override
	protected final boolean onHide() {
		ViewGroup container = (ViewGroup) this.mainProxy.findViewById(containerId);
		// Removing the listener stops later touches on the shared container from calling close().
		container.setOnTouchListener(null);
		container.setVisibility(View.GONE);
		if (container.getChildCount() > 0) {
			container.removeAllViews();
		}
		viewHandler.hideView(false, false);
		viewHandler = null;
		return true;
	}
}
