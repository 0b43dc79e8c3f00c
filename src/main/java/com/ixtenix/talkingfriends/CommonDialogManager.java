/*
 * Decides, shows and tears down the app's numbered dialogs around a MainProxy activity.
 * createDialog first asks canShowDialog, which refuses a second copy of an ID and resets the two
 * per-dialog flags. A per-ID branch then builds or keeps a dialog and sets promoDialogActive and
 * pauseAppOnShow, and showDialog applies the promo throttle, the news-view block and the soft
 * pause before displaying the dialog and recording it in shownDialogs. When a dialog ends,
 * onDialogAnswered feeds the promo helper and falls into onDialogCanceled, which decides per ID
 * whether to soft-resume and then drops the ID from shownDialogs. Some callbacks chain to further
 * IDs through MainProxy.openDialog, and launchBuy reuses two billing checks before starting a
 * purchase.
 */
package com.ixtenix.talkingfriends;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialog;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.ui.dialog.O7Dialog;
import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialog;
import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialogView;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppDialog;
import com.ixtenix.talkingfriends.gui.dialog.CommonOkDialogFactory;
import com.ixtenix.talkingfriends.gui.dialog.CommonYesNoDialogFactory;
import com.ixtenix.talkingfriends.gui.dialog.LessIntrusivePromoDialogHelper;
import com.ixtenix.talkingfriends.gui.dialog.LookAtPromoVideoDialogManager;
import com.ixtenix.talkingfriends.gui.dialog.NoInternetConnectionDialogManager;
import com.ixtenix.talkingfriends.gui.dialog.PushYesNoDialogCallback;
import com.ixtenix.talkingfriends.gui.dialog.SimpleOkDialogCallback;
import com.ixtenix.talkingfriends.gui.dialog.SimpleYesNoDialogCallback;
import com.ixtenix.talkingfriends.gui.dialog.SubscribeToNewsletterAndLookAtPromoVideoDialogManager;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.settings.BaseSettings;
import com.ixtenix.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses extend createDialog for their own IDs and fall back to this one. Every ID handled
 * here is negative, and an unknown ID throws IllegalStateException in createDialog,
 * onDialogAnswered and onDialogCanceled, so a new ID must be added to all three switches.
 */
public class CommonDialogManager {

    /**
     * Builds the newsletter and promo dialogs used by IDs -5, -4 and -3; created once in the
     * constructor from the same MainProxy.
     */
    protected SubscribeToNewsletterAndLookAtPromoVideoDialogManager subscribePromoDialogManager;

    /** Track if we should show a promo dialog or not. */
    public boolean promoDialogActive = true;

    /** Track if we should pause the app before - or resume after - dialog interaction. */
    public boolean pauseAppOnShow = true;
    /**
     * Set by onDialogCanceled for the ID being closed and read right after by
     * onDialogCanceledAfterSwitch; it is cleared at the start of every cancel, so its value never
     * carries over from an earlier dialog.
     */
    public boolean softResumeNeeded = false;

    /** This map is used to keep track of dialogs that are currently on screen. */
    public Map<Integer, Dialog> shownDialogs = new HashMap<Integer, Dialog>();

    /**
     * Product ID handed to the purchase manager by launchBuy; it must be set through
     * setInAppBillingIdUpgrade first, or launchBuy throws.
     */
    private String inAppBillingIdUpgrade = null;
    /**
     * While non-null, showDialog refuses every dialog, so a news view on screen blocks all of them
     * until setShownNewsSoftView(null) is called.
     */
    private SoftViewHelper shownNewsSoftView;
    /**
     * While null, the push subscription IDs -24, -19, -2 and -1 build nothing and leave the dialog
     * argument as it was.
     */
    public PushNotifications pushNotifications;
    /**
     * Throttles dialogs flagged promoDialogActive in showDialog, and is told in
     * onDialogAnsweredAfterSwitch when such a dialog was answered.
     */
    private LessIntrusivePromoDialogHelper lessIntrusivePromoHelper;
    /**
     * Activity used as context and dialog owner, and as the source of pause state, preferences and
     * the purchase manager.
     */
    public MainProxy mainProxy;

    /**
     * Create CommonDialogManager object.
     *
     * @param mainProxy : MainProxy object reference.
     */
    public CommonDialogManager(MainProxy mainProxy) {
        super();

        // Stored before the helpers are built, because both helpers receive this same reference.
        this.mainProxy = mainProxy;
        subscribePromoDialogManager = new SubscribeToNewsletterAndLookAtPromoVideoDialogManager(this.mainProxy);
        lessIntrusivePromoHelper = new LessIntrusivePromoDialogHelper(this.mainProxy);
    }

    /**
     * Main Dialog creation method. When creating new dialog, subclasses should override this
     * method, add new logic and fallback to super whenever ID is not recognized.
     *
     * @param id     : Dialog ID.
     * @param dialog : Custom Dialog.
     *
     * @return Created Dialog.
     */
    public Dialog createDialog(int id, Dialog dialog) {
        // canShowDialog also resets promoDialogActive and pauseAppOnShow to true, so each branch
        // below only turns off what its dialog does not need; when it refuses, nothing is built
        // and null is returned.
        if (!canShowDialog(id)) {
            return null;
        }

        switch (id) {
            case -23:
                // ID -23 builds nothing itself: the caller must pass an O7ParentalGateDialog, as
                // the -16 branch does, and that dialog's own softPause and promoActive values
                // replace the two flags.
                O7ParentalGateDialog parGateDialog = (O7ParentalGateDialog) dialog;
                // Dismissal, however it happens, is routed to onDialogCanceled(-23), which reads
                // softPause back from the entry in shownDialogs to decide on a resume.
                parGateDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        onDialogCanceled(-23);
                    }
                });

                pauseAppOnShow = parGateDialog.softPause;
                promoDialogActive = parGateDialog.promoActive;
                break;
            case -22: {
                // Only a missing SD card produces the OK dialog; otherwise the dialog argument is
                // shown unchanged with both flags left true.
                if (!BaseSettings.isSdCardAvailable()) {
                    SimpleOkDialogCallback callback = new SimpleOkDialogCallback(mainProxy, id);
                    dialog = CommonOkDialogFactory.createOkDialog(mainProxy,
                        -1,
                        R.string.sd_card_missing,
                        callback);

                    promoDialogActive = false;
                    pauseAppOnShow = false;
                }
                break;
            }
            case -25: {
                // Always built, unlike most IDs here; dismissal goes straight to
                // onDialogCanceled(-25), which does not resume.
                AgeGateDialog ageGateDialog = new AgeGateDialog(mainProxy);

                ageGateDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        onDialogCanceled(-25);
                    }
                });
                dialog = ageGateDialog;
                // Like the other IDs whose cancel does not resume, it must not pause the game.
                promoDialogActive = false;
                pauseAppOnShow = false;
                break;
            }
            case -26: {
                // In child mode no rating dialog is built and the dialog argument passes through.
                if (!TalkingFriendsApplication.isChildMode()) {
                    TalkingFriendsApplication.getSettings();
                    String rateUrl = BaseSettings.getRateThisAppUrl(mainProxy);
                    RateThisAppDialog rateDialog = new RateThisAppDialog(mainProxy, rateUrl);
                    dialog = rateDialog;
                    rateDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialog) {
                            onDialogCanceled(-26);
                        }
                    });
                    promoDialogActive = false;
                    pauseAppOnShow = false;
                }
                break;
            }

            // -21 builds nothing and shows whatever dialog the caller passed, with promo gating
            // and soft pause both on.
            case -21:
                break;

            case -24:
                // Asked only when push dialogs are enabled in settings, pushNotifications is set
                // and child mode is off; each answer, including cancel, then opens -16, the
                // first-start child-mode question.
                if (
                    TalkingFriendsApplication.getSettings().isPushDialogEnabled()
                    && pushNotifications != null
                    && !TalkingFriendsApplication.isChildMode()
                ) {
                    final MainProxy proxy = mainProxy;
                    PushYesNoDialogCallback askCallback = new PushYesNoDialogCallback(mainProxy, id) {
                        @Override public void onYes() { super.onYes(); proxy.openDialog(-16); }
                        @Override public void onNo() { super.onNo(); proxy.openDialog(-16); }
                        @Override public void onCancel() { super.onCancel(); proxy.openDialog(-16); }
                    };
                    // If this returns null, showDialog returns null as well and nothing is
                    // recorded for -24.
                    dialog = pushNotifications.showSubscribeDialogIfNeeded(false, askCallback, true);
                    promoDialogActive = false;
                }
                break;
            case -19:
                // Same conditions and the same chaining to -16 as -24, but through
                // showSubscribeDialog rather than the if-needed variant.
                if (
                    TalkingFriendsApplication.getSettings().isPushDialogEnabled()
                    && pushNotifications != null
                    && !TalkingFriendsApplication.isChildMode()
                ) {
                    final MainProxy proxy = mainProxy;
                    PushYesNoDialogCallback askCallback = new PushYesNoDialogCallback(mainProxy, -19) {
                        @Override public void onYes() { super.onYes(); proxy.openDialog(-16); }
                        @Override public void onNo() { super.onNo(); proxy.openDialog(-16); }
                        @Override public void onCancel() { super.onCancel(); proxy.openDialog(-16); }
                    };
                    dialog = pushNotifications.showSubscribeDialog(askCallback);
                    promoDialogActive = false;
                }
                break;
            case -18: {
                // Shown unconditionally; pauseAppOnShow stays true and onDialogCanceled resumes
                // for -18.
                SimpleOkDialogCallback callback = new SimpleOkDialogCallback(mainProxy, id);
                dialog = CommonOkDialogFactory.createOkDialog(mainProxy,
                    R.string.childmode_title,
                    R.string.childmode_bubble,
                    callback);
                promoDialogActive = false;
                break;
            }
            case -17: {
                MainProxy.isDebugOff();
                // The offer is skipped without network, without a purchase manager, or before its
                // inventory is loaded. A Yes then goes to launchBuy, which repeats the network and
                // inventory checks as IDs -11 and -14.
                if (!Util.isNetworkAvailable(mainProxy) || mainProxy.getPurchaseManager() == null || !mainProxy.getPurchaseManager().isInventoryLoaded()) {
                    break;
                }
                SimpleYesNoDialogCallback callback = new SimpleYesNoDialogCallback(mainProxy, id) {
                    @Override public void onYes() {
                        super.onYes();
                        launchBuy();
                    }
                };
                dialog = CommonYesNoDialogFactory.createYesNoDialog(mainProxy, R.string.childmode_title, R.string.noads_buy_dialog, callback);
                promoDialogActive = false;
                break;
            }
            case -16: {
                // The childMode key, written true or false by every answer below, marks the
                // question as asked; once it exists, in either value, this branch leaves the
                // dialog argument as it is.
                final SharedPreferences prefs = mainProxy.getSharedPreferences(mainProxy.getPreferencesName(), Context.MODE_PRIVATE);
                boolean alreadyAsked = prefs.contains("childMode");
                if (alreadyAsked) {
                    break; // Ignore showDialog request if already shown before
                }

                final MainProxy proxy = mainProxy;
                SimpleYesNoDialogCallback callback = new SimpleYesNoDialogCallback(mainProxy, id) {
                    @Override
                    public void onYes() {
                        super.onYes();

                        // Yes stores true at once, before the parental gate is passed; if the gate
                        // is not passed, the dismiss listener below overwrites it with false.
                        Analytics.logEvent("ChildMode", "firstStart", "on");

                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("childMode", true);
                        edit.commit();

                        O7ParentalGateDialog dialog = new O7ParentalGateDialog(proxy);
                        // The gate dismisses itself when input finishes; on a pass it opens the
                        // no-ads offer -17 and turns child mode on.
                        dialog.dialogView.setOnInputFinishedListener(new O7ParentalGateDialogView.OnInputFinishedListener() {
                            @Override public void onInputFinished(Dialog dialog, boolean passed) {
                                dialog.dismiss();
                                if (passed) {
                                    proxy.openDialog(-17);
                                    proxy.onChildModeToggle(true);
                                }
                            }
                        });

                        dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override public void onDismiss(DialogInterface dialog) {
                                // Anything other than Boolean.TRUE counts as a failure and reverts
                                // the stored choice, the analytics state and child mode.
                                final Boolean passed = ((O7ParentalGateDialog) dialog).dialogView.getPassed();
                                if (passed != Boolean.TRUE) {
                                    Analytics.logEvent("ChildMode", "firstStart", "off");
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putBoolean("childMode", false);
                                    edit.commit();
                                    proxy.onChildModeToggle(false);
                                }
                            }
                        });

                        dialog.setSoftPause(true); // We need to set this flag here so when parental gate is dismissed it really resumes.
                        // Shown through the -23 branch, which copies softPause into pauseAppOnShow
                        // and adds the dismiss route, so the gate pauses the app and
                        // onDialogCanceled(-23) resumes it.
                        createDialog(-23, dialog);
                        // Child mode stays off while the gate is open; only the gate's pass
                        // handler switches it on.
                        proxy.onChildModeToggle(false);
                    }
                    // No and cancel do the same work as a failed gate: log off, store false,
                    // switch child mode off.
                    @Override public void onNo() {
                        super.onNo();
                        Analytics.logEvent("ChildMode", "firstStart", "off");
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("childMode", false);
                        edit.commit();
                        proxy.onChildModeToggle(false);
                    }
                    @Override public void onCancel() {
                        super.onCancel();
                        Analytics.logEvent("ChildMode", "firstStart", "off");
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("childMode", false);
                        edit.commit();
                        proxy.onChildModeToggle(false);
                    }
                };

                // This question keeps pauseAppOnShow true, and onDialogCanceled resumes for -16.
                dialog = CommonYesNoDialogFactory.createYesNoDialog(mainProxy, R.string.childmode_title,
                        R.string.childmode_enable_dialog, callback);

                promoDialogActive = false;
                break;
            }

            case -15: // purposeful fall trough case
            case -12: // purposeful fall trough case
                // Both IDs show the dialog argument with no promo gating and no soft pause.
                promoDialogActive = false;
                pauseAppOnShow = false;
                break;

            case -14: {
                // -14 and -13 show the same billing error while the purchase inventory is not
                // loaded; -14 also skips the soft pause and is the check launchBuy uses. With the
                // inventory loaded, the dialog argument passes through, which is null when called
                // from launchBuy.
                if (!mainProxy.getPurchaseManager().isInventoryLoaded()) {
                    SimpleOkDialogCallback callback = new SimpleOkDialogCallback(mainProxy, id);
                    dialog = CommonOkDialogFactory.createOkDialog(mainProxy,
                            R.string.billing_error_title1,
                            R.string.billing_error_msg1,
                            callback);

                    promoDialogActive = false;
                    pauseAppOnShow = false;
                }
                break;
            }

            case -13: {
                // Same as -14, but the app is soft-paused and onDialogCanceled resumes it.
                if (!mainProxy.getPurchaseManager().isInventoryLoaded()) {
                    SimpleOkDialogCallback callback = new SimpleOkDialogCallback(mainProxy, id);
                    dialog = CommonOkDialogFactory.createOkDialog(mainProxy,
                            R.string.billing_error_title1,
                            R.string.billing_error_msg1,
                            callback);

                    promoDialogActive = false;
                }
                break;
            }

            case -11: {
                // -11 and -10 report missing network with billing error text; as in the -14/-13
                // pair, only the even ID pauses, and -11 is the network check in launchBuy.
                if (!Util.isNetworkAvailable(mainProxy)) {
                    SimpleOkDialogCallback callback = new SimpleOkDialogCallback(mainProxy, id);
                    dialog = CommonOkDialogFactory.createOkDialog(mainProxy,
                            R.string.billing_error_title2,
                            R.string.billing_error_msg3,
                            callback);

                    promoDialogActive = false;
                    pauseAppOnShow = false;
                }
                break;
            }

            case -10: {
                if (!Util.isNetworkAvailable(mainProxy)) {
                    SimpleOkDialogCallback callback = new SimpleOkDialogCallback(mainProxy, id);
                    dialog = CommonOkDialogFactory.createOkDialog(mainProxy,
                            R.string.billing_error_title2,
                            R.string.billing_error_msg3,
                            callback);

                    promoDialogActive = false;
                }
                break;
            }

            case -9: {
                // -9 and -8 use the generic no-internet dialog; -8 pauses and is resumed on
                // cancel, -9 does neither.
                if (!Util.isNetworkAvailable(mainProxy)) {
                    SimpleOkDialogCallback callback = new SimpleOkDialogCallback(mainProxy, id);
                    dialog = NoInternetConnectionDialogManager.createNoInternetDialog(mainProxy, callback);

                    promoDialogActive = false;
                    pauseAppOnShow = false;
                }
                break;
            }

            case -8: {
                if (!Util.isNetworkAvailable(mainProxy)) {
                    SimpleOkDialogCallback callback = new SimpleOkDialogCallback(mainProxy, id);
                    dialog = NoInternetConnectionDialogManager.createNoInternetDialog(mainProxy, callback);

                    promoDialogActive = false;
                }
                break;
            }

            case -5:
                // A blocked promo state leaves the dialog argument as is. This branch keeps
                // promoDialogActive true, so whatever it builds must still pass the less-intrusive
                // throttle in showDialog.
                if (!Engine.getInstance().promoState.blocked) {
                    final MainProxy proxy = mainProxy;
                    SimpleYesNoDialogCallback callback = new SimpleYesNoDialogCallback(proxy, id);
                    SubscribeToNewsletterAndLookAtPromoVideoDialogManager promoManager = subscribePromoDialogManager;
                    // The newsletter dialog for the knockdown trigger comes first; it is discarded
                    // in favour of the video dialog when none is due or the age check result is
                    // NOT_OLD_ENOUGH.
                    Dialog promoDialog = promoManager.getDialogIfDue("knockdown", callback);
                    // Fall back to the promo video dialog
                    if (promoDialog == null
                            || AgeGateUtil.getAgeCheckResult(promoManager.mainProxy) == AgeGateUtil.AgeCheckResult.NOT_OLD_ENOUGH) {
                        LookAtPromoVideoDialogManager videoManager = new LookAtPromoVideoDialogManager(promoManager.mainProxy);
                        // The video dialog needs, in order: a stored promo URL, child mode off,
                        // network, and the URL not yet marked watched in promoVideo unless
                        // settings.alwaysShowPromoVideoDialog forces it; failing any step leaves
                        // no dialog.
                        String promoVideoUrl = videoManager.mainProxy.getSharedPreferences("prefs", 0).getString("promoVideoUrl", null);
                        if (promoVideoUrl == null) {
                            promoDialog = null;
                        } else if (videoManager.mainProxy.getSharedPreferences(videoManager.mainProxy.getPreferencesName(), 0)
                                .getBoolean("childMode", false)) {
                            promoDialog = null;
                        } else if (!Util.isNetworkAvailable(videoManager.mainProxy)) {
                            promoDialog = null;
                        } else if (videoManager.mainProxy.getSharedPreferences("promoVideo", 0).getBoolean(promoVideoUrl, false)
                                && !videoManager.mainProxy.getPreferences()
                                .getBoolean("settings.alwaysShowPromoVideoDialog", false)) {
                            // Already watched and not forced to show again
                            promoDialog = null;
                        } else {
                            SharedPreferences promoPrefs = videoManager.mainProxy.getSharedPreferences("prefs", 0);
                            if (promoPrefs.getString("promoVideoUrl", null) == null) {
                                promoDialog = null;
                            } else {
                                // The message comes from promoVideoText, empty if unset; the
                                // button, cancel and show listeners all go to
                                // LookAtPromoVideoDialogManager, the first three with the same
                                // callback.
                                O7AlertDialog alertDialog = new O7AlertDialog(videoManager.mainProxy);
                                promoDialog = alertDialog;
                                O7AlertDialogView view = alertDialog.getDialogView();
                                view.setMessage(promoPrefs.getString("promoVideoText", ""));
                                view.setOnPositiveButtonListener(new LookAtPromoVideoDialogManager.PositiveButtonListener(videoManager, callback));
                                view.setOnNegativeButtonListener(new LookAtPromoVideoDialogManager.NegativeButtonListener(videoManager, callback));
                                alertDialog.setOnCancelListener(new LookAtPromoVideoDialogManager.CancelListener(videoManager, callback));
                                alertDialog.init();
                                alertDialog.setOnShowListener(new LookAtPromoVideoDialogManager.ShowListener(videoManager));
                            }
                        }
                    }
                    // May be null, in which case showDialog returns null.
                    dialog = promoDialog;
                }
                break;
            case -4:
                {
                    final MainProxy proxy = mainProxy;
                    SimpleYesNoDialogCallback callback = new SimpleYesNoDialogCallback(proxy, id);
                    // Built without a due check and without pause or promo gating.
                    dialog = subscribePromoDialogManager.createSubscribeDialog("offer", false, callback);
                    promoDialogActive = false;
                    pauseAppOnShow = false;
                }
                break;

            case -3:
                {
                    final MainProxy proxy = mainProxy;
                    SimpleYesNoDialogCallback callback = new SimpleYesNoDialogCallback(proxy, id);
                    // Only a dialog the newsletter manager reports as due for about is shown,
                    // otherwise null. The app is not paused here, yet onDialogCanceled still
                    // requests a resume for -3.
                    dialog = subscribePromoDialogManager.getDialogIfDue("about", callback);
                    promoDialogActive = false;
                    pauseAppOnShow = false;
                }
                break;

            case -2:
                // Unlike -1, this ignores the push-dialog setting and child mode and only needs
                // pushNotifications; it does not pause the app.
                if (pushNotifications != null) {
                    dialog = pushNotifications.showSubscribeDialogIfNeeded(true, new PushYesNoDialogCallback(mainProxy, id), false);
                    promoDialogActive = false;
                    pauseAppOnShow = false;
                }
                break;

            case -1:
                // The plain push subscription prompt, with the same conditions as -24 and -19 but
                // no chained child-mode question.
                if (
                    TalkingFriendsApplication.getSettings().isPushDialogEnabled()
                        && pushNotifications != null && !TalkingFriendsApplication.isChildMode()
                ) {
                    PushYesNoDialogCallback callback = new PushYesNoDialogCallback(mainProxy, id);
                    dialog = pushNotifications.showSubscribeDialog(callback);
                    promoDialogActive = false;
                }
                break;

            case -230: {
                // Shown unconditionally with the second billing error message, no pause and no
                // promo gating.
                SimpleOkDialogCallback callback = new SimpleOkDialogCallback(mainProxy, id);
                dialog = CommonOkDialogFactory.createOkDialog(mainProxy,
                        R.string.billing_error_title1,
                        R.string.billing_error_msg2,
                        callback);

                promoDialogActive = false;
                pauseAppOnShow = false;
                break;
            }

            // Unknown IDs throw rather than show anything, so subclasses must handle their own IDs
            // before falling back here.
            default: throw new IllegalStateException("Unknown dialog ID = " + id);
        }

        // Branches that set no dialog pass the argument on, which may be null.
        return showDialog(id, dialog);
    }

    /**
     * Check if we should show the dialog. The dialog must be created
     * only when the activity is running and not in PAUSE state.
     *
     * @param id dialog id
     *
     * @return true if the dialog can be shown
     */
    public final boolean canShowDialog(int id) {
        new StringBuilder("dialog id = ").append(id);

        boolean show = false;
        boolean isPaused = mainProxy.isPausedState();
        boolean isStarted = mainProxy.isStarted();

        // An ID already in shownDialogs is refused, so each ID is on screen at most once; a paused
        // or not-yet-started activity refuses every ID.
        if (!isPaused && isStarted && !shownDialogs.containsKey(id)) {
            // Resetting here is what makes each createDialog start with both flags true.
            promoDialogActive = true;
            pauseAppOnShow = true;
            show = true;
        }

        return show;
    }

    /**
     * Check if we can show dialog. A promo dialog is only shown
     * when the less intrusive promo dialog is due.
     */
    public final Dialog showDialog(int id, Dialog dialog) {
        if (dialog == null) {
            return null;
        }

        // Only promo-flagged dialogs are throttled. Due means forced by the application, or
        // nothing shown yet this session and at least 129600000 ms since the time stored under
        // nAnswered. For example, an answer stored 35 hours ago gives 126000000 ms, too early, so
        // null is returned; with no stored value the default 0 makes the gap the whole current
        // time.
        if (promoDialogActive && lessIntrusivePromoHelper != null) {
            LessIntrusivePromoDialogHelper helper = lessIntrusivePromoHelper;
            // Not due within 36 hours of the last answer
            boolean due = TalkingFriendsApplication.alwaysShowPromoDialogs()
                    || (helper.shownThisSession <= 0
                        && System.currentTimeMillis()
                            - helper.mainProxy.getSharedPreferences("promoDialog", 0).getLong("nAnswered", 0L) >= 129600000L);
            if (!due) {
                return null;
            }
        }

        // Checked after the promo test; a shown news view blocks any dialog.
        if (shownNewsSoftView != null) {
            return null;
        }

        // If the app is already soft-paused, the dialog is dropped instead of pausing twice;
        // otherwise this dialog takes the pause that onDialogCanceled may undo.
        if (pauseAppOnShow) {
            if (mainProxy.isAppSoftPaused()) {
                return null;
            }
            mainProxy.softPause();
        }

        dialog.setOwnerActivity(mainProxy);
        dialog.show();

        // Recorded only after show, so refused dialogs never block later requests for the same ID.
        shownDialogs.put(id, dialog);
        return dialog;
    }

    /**
     *  Called when the user answers a dialog.
     */
    public void onDialogAnswered(int id) {
        new StringBuilder("dialog id = ").append(id);

        // Every ID that createDialog shows goes through the cancel path, which also removes it
        // from shownDialogs.
        switch (id) {
            case -26:
            case -23:
            case -21:
            case -13:
            case -10:
            case -24:
            case -19:
            case -18:
            case -17:
            case -16:
            case -15:
            case -22:
            case -25:
            case -14:
            case -12:
            case -11:
            case -9:
            case -8:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case -230:
                // Every known ID takes the same path; the switch only rejects unknown ones.
                onDialogAnsweredAfterSwitch(id);
                return;

            default:
                throw new IllegalStateException("Unknown dialog ID = " + id);
        }
    }

    public void onDialogAnsweredAfterSwitch(int id) {
        // promoDialogActive holds the value left by the last createDialog call; when true the
        // helper is told, and clearing it keeps a second answer from counting again.
        if (promoDialogActive) {
            lessIntrusivePromoHelper.dialogAnswered();
        }
        promoDialogActive = false;

        // Answering always ends like a cancel, which does the resume and the removal from
        // shownDialogs.
        onDialogCanceled(id);
    }

    /**
     *  Listen for event onCancel regardless the user's choice.
     */
    public void onDialogCanceled(int id) {
        new StringBuilder("dialog id = ").append(id);

        // Cleared first so a value from an earlier dialog cannot leak into this one.
        softResumeNeeded = false;

        switch (id) {
            case -24:
            case -19:
            case -18:
            case -17:
            case -16:
            case -21:
            case -13:
            case -10:
            case -8:
            case -5:
            case -3:
            case -1: {
                softResumeNeeded = true;
                break;
            }

            case -23: {
                // Resumes only if the gate was shown with softPause set, as the -16 path does; the
                // -23 entry must still be in shownDialogs at this point.
                softResumeNeeded = ((O7Dialog) shownDialogs.get(-23)).softPause;
                break;
            }

            // These IDs never resume here; most of them were shown with pauseAppOnShow false.
            case -26:
            case -25:
            case -22:
            case -15:
            case -14:
            case -12:
            case -11:
            case -9:
            case -4:
            case -2:
            case -230: {
                break;
            }

            default:
                throw new IllegalStateException("Unknown dialog ID = " + id);
        }

        onDialogCanceledAfterSwitch(id);
    }

    /**
     * Removes dialog from list and resumes the app if needed.
     */
    public void onDialogCanceledAfterSwitch(int id) {
        if (softResumeNeeded) {
            if (mainProxy.isPausedState()) {
                mainProxy.appSoftPaused = false;
            }
            mainProxy.softResume();
        }

        // Removal happens for every ID, resumed or not, which lets createDialog show that ID
        // again.
        shownDialogs.remove(id);
    }

    public void launchBuy() {
        if (inAppBillingIdUpgrade == null) {
            throw new IllegalStateException("'inAppBillingIdUpgrade' == NULL! This value has to be set before calling launchBuy().");
        }

        Dialog d = null;
        // A returned dialog means a problem was reported and the purchase is not started; -11 (no
        // network) is tried first, and -14 (inventory not loaded) only when -11 shows nothing.
        // Both pass d, still null, so with no problem nothing is shown. A refusal by
        // canShowDialog, such as while paused, also yields null and lets the purchase go ahead.
        if ((d = createDialog(-11, d)) != null
            || (d = createDialog(-14, d)) != null) {
            // If one of this dialogs is due...
        } else {
            mainProxy.getPurchaseManager().purchase(inAppBillingIdUpgrade);
            Analytics.logEvent("UpgradeStarted");
        }
    }

    public void setInAppBillingIdUpgrade(String inAppBillingIdUpgrade) {
        this.inAppBillingIdUpgrade = inAppBillingIdUpgrade;
    }

    public void setPushNotifications(PushNotifications pushNotifications) {
        this.pushNotifications = pushNotifications;
    }

    /**
     * Pass null once the news view closes, otherwise showDialog keeps refusing every dialog.
     */
    public void setShownNewsSoftView(SoftViewHelper softView) {
        this.shownNewsSoftView = softView;
    }
}
