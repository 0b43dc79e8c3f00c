/*
 * Decides whether a newsletter subscription prompt is due and builds it. getDialogIfDue checks
 * stored preferences, then calls createSubscribeDialog, whose button and cancel handlers pass
 * through an age check and end in handleSubscribeResult. That method logs the answer, opens an
 * email composer on a yes, and can record the prompt count and time in the "newsletter"
 * preferences. getDialogIfDue reads that record on its next call, so the prompt stops after two
 * recorded answers.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialog;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView.OnNegativeButtonListener;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView.OnPositiveButtonListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog.OnResultListener;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil.AgeCheckDebug;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil.AgeCheckResult;
import com.ixtenix.util.Util;

import org.springframework.util.Assert;

public class SubscribeToNewsletterAndLookAtPromoVideoDialogManager {
    private static final String className = SubscribeToNewsletterAndLookAtPromoVideoDialogManager.class.getName();

    /**
     * 24 * 2 * 60 * 60 * 1000 = 172,800,000 ms (48 hours); the int product fits before it is
     * widened to long.
     */
    private static final long minimumTimespanBetweenDialogs = 24 * 2 * 60 * 60 * 1000;

    public final MainProxy mainProxy;

    public SubscribeToNewsletterAndLookAtPromoVideoDialogManager(MainProxy mainProxy) {
        this.mainProxy = mainProxy;
    }

    /**
     * Returns null when no prompt is due, otherwise an unshown dialog built with updatePreferences
     * true, so its answer counts toward the limits checked here.
     */
    public final Dialog getDialogIfDue(String dialogCause, YesNoDialogCallback callback) {
        Assert.isTrue(true);
        Assert.isTrue(minimumTimespanBetweenDialogs > 0);

        SharedPreferences prefs = mainProxy.getSharedPreferences("prefs", 0);
        SharedPreferences uiPrefs = mainProxy.getSharedPreferences(mainProxy.getPreferencesName(), 0);
        // Child mode is read from the preferences file named by mainProxy, not from "prefs".
        if (uiPrefs.getBoolean("childMode", false)) {
            return null;
        }

        if (!prefs.contains("subscriptionEmail")) {
            return null;
        }

        // The subscribed flag is a string, and a missing key reads as "false".
        if (prefs.getString("subscribed", "false").equals("true")) {
            return null;
        }

        SharedPreferences subscribeInfo = mainProxy.getSharedPreferences("newsletter", 0);
        // Once two answers have been recorded, this method never offers the prompt again.
        if (subscribeInfo.getInt("nAsked", 0) >= 2) {
            return null;
        }
        // lastAsked defaults to 0, so the first check passes; if the last prompt was at t and now
        // is t + 47 hours, the result is null.
        if (System.currentTimeMillis() - subscribeInfo.getLong("lastAsked", 0L) < minimumTimespanBetweenDialogs) {
            return null;
        }
        return createSubscribeDialog(dialogCause, true, callback);
    }

    /**
     * Returns null without a stored email or when the age check already reports too young;
     * otherwise it builds the dialog but does not show it. With updatePreferences false, the
     * answer is logged but does not use up the prompt limit.
     */
    public final Dialog createSubscribeDialog(final String dialogCause, final boolean updatePreferences, final YesNoDialogCallback callback) {
        SharedPreferences prefs = mainProxy.getSharedPreferences("prefs", 0);
        if (!prefs.contains("subscriptionEmail")) {
            return null;
        }

        if (AgeGateUtil.checkAge(mainProxy) == AgeCheckResult.NOT_OLD_ENOUGH) {
            return null;
        }


        O7AlertDialog alertDialog = new O7AlertDialog(mainProxy);
        final O7AlertDialogView dialogView = alertDialog.getDialogView();

        // Stored as lastAsked for negative and cancel answers, so the recorded time is when the
        // dialog was built, not when it was answered.
        final long startTime = System.currentTimeMillis();

        dialogView.setTitle(R.string.subscribe_dialog_title);
        dialogView.setMessage(R.string.subscribe_dialog);
        dialogView.setOnPositiveButtonListener(new OnPositiveButtonListener() {

            @Override
            public void onPositiveButton(Dialog dialog) {
                dialog.dismiss();

                // Sets the debug flag before the check below so that checkAge sees it.
                if (mainProxy.isInDebugMode()) {
                    AgeGateUtil.ageCheckDebug = AgeCheckDebug.ONCE;
                }
                //get age from agecheck
                AgeCheckResult ageCheckResult = AgeGateUtil.checkAge(mainProxy);
                // ASK_FOR_AGE defers the outcome to a gate dialog, NOT_OLD_ENOUGH records a
                // refusal, and every other result counts as a yes.
                switch (ageCheckResult) {
                    case ASK_FOR_AGE: {
                        AgeGateDialog ageGate = new AgeGateDialog(mainProxy);
                        ageGate.setOnResultListener(new OnResultListener() {
                            @Override
                            public void onResultListener(AgeCheckResult result, final AgeGateDialog ageGateDialog) {
                                //action based on result
                                final long startTime = System.currentTimeMillis();
                                switch (result) {
                                    case IS_OLD_ENOUGH:
                                    case DONT_ASK_FOR_AGE: {
                                        handleSubscribeResult(true, startTime, dialogCause, updatePreferences);
                                        if (callback != null)
                                            callback.onYes();
                                        break;
                                    }
                                    case NOT_OLD_ENOUGH:
                                    default:
                                        // The cause is prefixed with "ageGate", so a cause of
                                        // "menu" logs "no ageGate menu".
                                        handleSubscribeResult(false, startTime, "ageGate" + (dialogCause == null ? "" : (" " +  dialogCause)), updatePreferences);
                                        if (callback != null)
                                            callback.onNo();
                                        // This event is fired only on this gate path, not on the
                                        // direct refusal at the NOT_OLD_ENOUGH case below.
                                        mainProxy.eventBus.fireEvent(-600);
                                        break;
                                }
                                ageGateDialog.dismiss();
                            }
                        });
                        // Reports onCancel to the callback when the gate is dismissed; the result
                        // handler above dismisses the gate itself after it calls onYes or onNo.
                        ageGate.addOnDismissListener(new OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (callback != null)
                                    callback.onCancel();
                            }
                        });

                        ageGate.show();
                        break;
                    }
                    case NOT_OLD_ENOUGH:
                        handleSubscribeResult(false, startTime, "ageGate" + (dialogCause == null ? "" : (" " +  dialogCause)), updatePreferences);
                        if (callback != null)
                            callback.onNo();
                        break;
                    // Covers IS_OLD_ENOUGH, DONT_ASK_FOR_AGE and any other result that needs no
                    // gate.
                    default: {
                        handleSubscribeResult(true, startTime, dialogCause, updatePreferences);
                        if (callback != null)
                            callback.onYes();
                        break;
                    }
                }
            }
        });

        // A negative answer is recorded as a refusal before the dialog closes.
        dialogView.setOnNegativeButtonListener(new OnNegativeButtonListener() {
            @Override
            public void onNegativeButton(Dialog dialog) {
                handleSubscribeResult(false, startTime, dialogCause, updatePreferences);
                if (callback != null)
                    callback.onNo();
                dialog.dismiss();
            }
        });

        // A cancelled dialog is logged and counted as a refusal, but the callback gets onCancel
        // rather than onNo.
        alertDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handleSubscribeResult(false, startTime, dialogCause, updatePreferences);
                if (callback != null)
                    callback.onCancel();
            }
        });

        // The dialog is initialised here, and the caller is left to show it.
        alertDialog.init();

        return alertDialog;
    }

    /**
     * On a yes, it composes an email to the stored address whose body is the subscribe_body text
     * formatted with a settings link built from the link base and the encoded prefix plus device
     * info.
     */
    protected final void handleSubscribeResult(boolean subcribe, long startTime, final String dialogCause, boolean updatePreferences) {
        if (subcribe) {
            SharedPreferences prefs = mainProxy.getSharedPreferences("prefs", 0);
            Analytics.logEvent("SubscribeToNewsletter", "subscribeMenu", "subscribe" + (dialogCause == null ? "" : (" " +  dialogCause)));
            String subscriptionEmail = prefs.getString("subscriptionEmail", "");
            String title = mainProxy.getString(R.string.subscribe_title);
            String settings = TalkingFriendsApplication.settingsLinkBase + Util.encode(TalkingFriendsApplication.settingsDataPrefix
                    + Util.getDeviceInfo(mainProxy, false));
            String body = String.format(mainProxy.getString(R.string.subscribe_body), settings);

            // If no activity can handle the email, the exception is swallowed and the prompt
            // record below is still updated.
            try {
                ActionUtils.sendViaEmail(mainProxy, subscriptionEmail, title, body, 9);
            } catch (ActivityNotFoundException e) {

            }
        } else {
            Analytics.logEvent("SubscribeToNewsletter", "subscribeMenu", "no" + (dialogCause == null ? "" : (" " +  dialogCause)));
        }

        // Read-modify-write of nAsked, so 1 becomes 2 and getDialogIfDue stops offering; commit
        // writes synchronously before returning.
        if (updatePreferences) {
            SharedPreferences subscribeInfo = mainProxy.getSharedPreferences("newsletter", 0);
            int asked = subscribeInfo.getInt("nAsked", 0);
            Editor editor = subscribeInfo.edit();
            editor.putInt("nAsked", asked + 1);
            editor.putLong("lastAsked", startTime);
            editor.commit();
        }
    }
}
