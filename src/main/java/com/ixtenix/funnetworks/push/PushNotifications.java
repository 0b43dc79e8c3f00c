/*
 * Manages push-notification opt-in for an activity: it keeps the push registration fresh and
 * builds the dialog that asks the user to subscribe. Two preference files are used:
 * "<package>_preferences" holds the user's "notifications" choice, while "prefs" holds "pnp", the
 * last registration time, the "askedNotifications" marker and the repeat counter. reRegister and
 * the dialog's handlers call PushHandler to register or unregister, and every dialog answer writes
 * both files before the optional callback runs. createSubscribeDialog returns a dialog or null
 * when asking is not due, and a static flag records a prepared repeat request until
 * consumeAskPending reads it.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.ui.dialog.O7PushDialog;
import com.ixtenix.funnetworks.ui.dialog.O7PushDialogView;

public class PushNotifications {
	
	/**
	 * Static, so it is shared by every instance; set when a repeated subscribe request is prepared
	 * and cleared only by consumeAskPending.
	 */
	private static boolean askPending = false;
	
	final Activity activity;
		
	/**
	 * -1 means no icon was set; the reward is shown only with an icon and an amount above 1.
	 */
	private int rewardIconRid = -1;
	private int rewardAmount = 0;
	
	// ----------------------------------------------------------------
	
	public PushNotifications(Activity activity) {

		this.activity = activity;
	}

	// ---------------------------------------------------------------- re-register

	public void reRegister() {
		
		reRegister(activity, false);
	}
	
	public static void reRegister(Activity activity, boolean fixMessage) {

		// re-register, if enabled

		SharedPreferences preferences = activity.getSharedPreferences(
				activity.getPackageName()+"_preferences", Context.MODE_PRIVATE);

		if (Build.VERSION.SDK_INT >= 8) {

			if (	preferences.getBoolean("notifications", false) &&
					activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("pnp")) {

				// re-register only every 7+ days or fix if requested
				
				long currentTs = System.currentTimeMillis();
				long registrationTs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
						.getLong("notificationsRegistrationTs", 0);
				if (registrationTs > 0) {
					
					if ((currentTs - registrationTs >= 604800000L) || fixMessage) {  // 7 days
							
						updateNotificationRegistrationTs(activity);					
					}
				}
				else {  // no registration timestamp yet
					
					updateNotificationRegistrationTs(activity);
				}
			}
		}
	}
	
	public void updateNotificationRegistrationTs() {
		
		updateNotificationRegistrationTs(activity);
	}
	
	/**
	 * Registers first, then records the current time, which reRegister compares against to space
	 * out re-registration.
	 */
	public static void updateNotificationRegistrationTs(Activity activity) {
		
		PushHandler.register(activity);
		Editor preferencesEdit = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		preferencesEdit.putLong("notificationsRegistrationTs", System.currentTimeMillis());
		preferencesEdit.commit();
	}
	
	
	// ---------------------------------------------------------------- aks popup
	
	public final Dialog showSubscribeDialog(YesNoDialogCallback callback) {

		return showSubscribeDialogIfNeeded(true, callback, true);
	}

	/**
	 * Passes useCustomDialog as true, so the result is an O7PushDialog or null.
	 */
	public final Dialog showSubscribeDialogIfNeeded(boolean forceRequest, YesNoDialogCallback callback, boolean showDialog) {

		return createSubscribeDialog(forceRequest, callback, showDialog, true);
	}
	
	/**
	 * When showDialog is false, every eligibility check and counter update is skipped and a dialog
	 * is always built. Otherwise null is returned when asking is not due. The AlertDialog variant
	 * is created here but not shown.
	 */
	public final Dialog createSubscribeDialog(boolean forceRequest, final YesNoDialogCallback callback, boolean showDialog, boolean useCustomDialog) {
		
		final SharedPreferences prefs = activity.getSharedPreferences("prefs",Context.MODE_PRIVATE);		
		
		if (showDialog) {

			// True only when forceRequest is false; only such calls advance the repeat counter
			// below.
			boolean notificationsEnabled = !forceRequest;

			final SharedPreferences mainPref = activity.getSharedPreferences(activity.getPackageName()+"_preferences", Context.MODE_PRIVATE);
			// Tests that the key exists, not its value, so a stored false still counts as asked on
			// later calls.
			boolean asked = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("askedNotifications");
			if (notificationsEnabled && asked) {

				// reset the asked flag once the request has been repeated twice
				
				int askAgainCount = prefs.getInt("askNotificationsAgain", 0);
				
				Editor prefsEdit = prefs.edit();
				
				// The counter goes 0 to 1, then 1 to 2. On the call that finds 2, the marker is
				// written false and asked is cleared for this call, then the counter moves to 3.
				// Later calls never see 2 again, so this reset happens once.
				if (askAgainCount == 2) {
					
					prefsEdit.putBoolean("askedNotifications", false);
					asked = false;
				}
				
				prefsEdit.putInt("askNotificationsAgain", askAgainCount + 1);
				prefsEdit.commit();
			}
			// Continues only on API 8+ with "pnp" present, and only when the user has never chosen
			// or has notifications off without having been asked. For example, notifications false
			// with asked true returns null, as does notifications true.
			if (!((Build.VERSION.SDK_INT >= 8) && (!mainPref.contains("notifications") ||
					(!mainPref.getBoolean("notifications",false) && !asked))
					&& activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("pnp")))
				return null;
				
			
			// remember that a repeated request is being shown
			if (prefs.contains("askNotificationsAgain")) {
				
				askPending = true;		
			}
		}
		
		
		// ---------------------------------------------------------------- build dialog and store result in shared preferences

		Dialog alertDialog;
		
		if (useCustomDialog) {

			final SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName()+"_preferences", Context.MODE_PRIVATE);
			
			final SharedPreferences prefs4Cancel = activity.getSharedPreferences("prefs",Context.MODE_PRIVATE);

			final O7PushDialog dialog = new O7PushDialog(activity);
			alertDialog = dialog;
			
			O7PushDialogView dialogView = dialog.getDialogView();
			
			dialogView.setTitle(R.string.dialog_push_subscribe_title);
			dialogView.setMessage(R.string.dialog_push_subscribe_text);
			// The reward shows only for amounts of 2 or more with an icon set through
			// setRewardIconRID.
			if ((rewardAmount > 1) && (rewardIconRid != -1))
				dialogView.setPushRewardAmountAndIcon(rewardAmount, rewardIconRid);

			// The neutral button is the accept path: subscribe, store notifications true and mark
			// asked, then report onYes and dismiss.
			dialogView.setOnNeutralButtonListener(new O7AlertDialogView.OnNeutralButtonListener() {
				
				@Override
				public void onNeutralButton(Dialog dialog) {

					PushHandler.register(activity);

					Editor prefsEdit = preferences.edit();
					prefsEdit.putBoolean("notifications", true);
					prefsEdit.commit();
					
					Editor prefsEdit2 = prefs4Cancel.edit();
					prefsEdit2.putBoolean("askedNotifications", true);
					prefsEdit2.commit();
					
					
					if (callback != null) {
						
						callback.onYes();
					}

					dialog.dismiss();
				}
			});

			// Close declines: unregister and store notifications false, while still marking the
			// user as asked.
			dialogView.setOnCloseButtonListener(new O7AlertDialogView.OnCloseButtonListener() {
				
				@Override
				public void onCloseButton(Dialog dialog) {

					PushHandler.unregister(activity);

					Editor prefsEdit = preferences.edit();
					prefsEdit.putBoolean("notifications", false);
					prefsEdit.commit();
					
					Editor prefsEdit2 = prefs4Cancel.edit();
					prefsEdit2.putBoolean("askedNotifications", true);
					prefsEdit2.commit();
					
					if (callback != null) {
						
						callback.onNo();
					}

					dialog.dismiss();
				}
			});
			
			
			// Cancelling is treated as a refusal but reports onCancel rather than onNo, and does
			// not call dismiss itself.
			dialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface paramDialogInterface) {

					PushHandler.unregister(activity);

					Editor prefsEdit = preferences.edit();
					prefsEdit.putBoolean("notifications", false);
					prefsEdit.commit();
					
					Editor prefsEdit2 = prefs4Cancel.edit();
					prefsEdit2.putBoolean("askedNotifications", true);
					prefsEdit2.commit();
					
					if (callback != null) {

						callback.onCancel();
					}
				}
			});
			
			dialog.init();
		}
		else {
			
			final SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName()+"_preferences", Context.MODE_PRIVATE);

			final SharedPreferences prefs4Cancel = activity.getSharedPreferences("prefs",Context.MODE_PRIVATE);

			// Platform fallback whose OK and don't-allow buttons mirror the custom dialog's accept
			// and decline handlers; AlertDialog dismisses itself on button clicks.
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			
			dialog.setTitle(R.string.dialog_push_subscribe_title);
			dialog.setMessage(R.string.dialog_push_subscribe_text);
			dialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
	
						PushHandler.register(activity);
	
						Editor prefsEdit = preferences.edit();
						prefsEdit.putBoolean("notifications", true);
						prefsEdit.commit();
						
						Editor prefsEdit2 = prefs4Cancel.edit();
						prefsEdit2.putBoolean("askedNotifications", true);
						prefsEdit2.commit();
						
						if (callback != null) {
	
							callback.onYes();
						}
					}
				}
			);
	
			dialog.setNegativeButton(activity.getString(R.string.dont_allow), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
	
						PushHandler.unregister(activity);
	
						Editor prefsEdit = preferences.edit();
						prefsEdit.putBoolean("notifications", false);
						prefsEdit.commit();
						
						Editor prefsEdit2 = prefs4Cancel.edit();
						prefsEdit2.putBoolean("askedNotifications", true);
						prefsEdit2.commit();
						
						if (callback != null) {
	
							callback.onNo();
						}
					}
				}
			);
			
			dialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface paramDialogInterface) {

					PushHandler.unregister(activity);

					Editor prefsEdit = preferences.edit();
					prefsEdit.putBoolean("notifications", false);
					prefsEdit.commit();
					
					Editor prefsEdit2 = prefs4Cancel.edit();
					prefsEdit2.putBoolean("askedNotifications", true);
					prefsEdit2.commit();
					
					if (callback != null) {

						callback.onCancel();
					}
				}
			});
			
			alertDialog = dialog.create();			
		}
		
		return alertDialog;
	}
	
	/**
	 * Read-and-clear: the flag is reset before returning, so each pending request yields true
	 * once.
	 */
	public static boolean consumeAskPending() {
		
		boolean startAsk = askPending;
		askPending = false;
		return startAsk;
	}
	
	// ---------------------------------------------------------------- 
	
	public void setRewardIconRID(int rid) {
		
		// Stays -1 unless set, which keeps the reward hidden.
		rewardIconRid = rid;
	}
	
	public void setRewardAmount(int amount) {
		
		// Only values above 1 are displayed.
		rewardAmount = amount;
	}
}
