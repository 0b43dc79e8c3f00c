/*
 * Shows the share and export menu for a recorded animation inside a container view, and turns each
 * button press into a conversion of the recording to AVI followed by a share step. show() inflates
 * the layout, creates the sub-views, loads the stored sharing list, builds a video/mp4 SEND intent
 * and the buttons, then registers a ViewHandler and event-bus listeners; hide() undoes all of it
 * and nulls the references. Built-in targets set currentView so the conversion listener opens that
 * sub-view when rendering ends. Third-party targets store a pendingShareAction that runs once
 * sharedFileUri is known, either from the AVI file path or from a media scan. The fields
 * currentView, pendingShareAction, shareIntent and sharedFileUri are shared between the button
 * handlers, the conversion listeners and the scan callback, so whichever values they hold when a
 * callback fires decide what happens.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.ui.event.DelayedButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ViewHandler;
import com.ixtenix.talkingfriends.activity.AnimationPlayer;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.O7ImageButton;
import com.ixtenix.talkingfriends.gui.view.FacebookHandler;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateAction;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateView;
import com.ixtenix.talkingfriends.gui.view.sharinglist.SharingListObject;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.util.MediaScannerNotifier;
import com.ixtenix.util.Util;
import com.ixtenix.video.YouTubeLogin;
import com.ixtenix.video.avi.AviCreator;
import com.ixtenix.video.avi.AviCreatorListener;
import com.ixtenix.video.avi.AviData;
import com.ixtenix.video.publish.PublishToRingtone;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Implements EventListener so that show() can register for event types -1 and -700 on the main
 * proxy's event bus; hide() removes both registrations again.
 */
public class RecorderMenuView extends RecorderViewHelper implements EventListener {

    public Activity activity;
    /**
     * Taken from the application rather than from the activity, so it is already set before show()
     * runs.
     */
    protected MainProxy mainProxy;

    PackageManager packageManager;
    ViewHandler viewHandler;
    private int containerId;
    private View mainMenuView;
    private RecorderMenuSDCardView sdCardView;
    RecorderMenuYouTubeView youTubeView;
    private RecorderMenuFacebookView facebookView;
    RecorderMenuProgressView progressView;
    RecorderMenuMailView mailView;
    RecorderMenuMMSView mmsView;
    RecorderMenuRingtoneView ringtoneView;
    RecorderMenuAfterUploadView afterUploadView;
    private AgeGateView ageGateView;
    private AviCreatorListener ringtoneCreatorListener;
    private AviCreatorListener videoCreatorListener;
    private LinearLayout buttonsLayout;
    private LinearLayout buttonsLayoutLeft;
    private LinearLayout buttonsLayoutRight;
    private ScrollView buttonsScrollView;
    /**
     * Only takes effect when isSmallScreen() is false; otherwise every button goes into the single
     * buttonsLayout.
     */
    private boolean twoColumnLayout = false;
    /**
     * Counts the buttons placed in two-column mode so that they alternate between columns;
     * setupButtons resets it to 0.
     */
    private int columnCounter;
    /**
     * Set when the animation player is started, so that the next event -1 clears the flag instead
     * of opening dialog -26.
     */
    private boolean playActivityLaunched = false;
    /**
     * Held so that cancelHoldRingtoneButtonDialog can close the hint from the ViewHandler's
     * onResume; the dialog's own listeners null it.
     */
    protected AlertDialog ringtoneHoldDialog;
    protected AlertDialog ringtoneDialog;
    private O7ImageButton galleryButton, ringtoneButton;

    /**
     * Built once per show() and reused: every third-party share action overwrites its target
     * class, EXTRA_TEXT and EXTRA_STREAM before starting it.
     */
    Intent shareIntent;
    /**
     * The sub-view chosen by the last share method; its icon labels the progress view and
     * conversion completion shows it.
     */
    RecorderViewHelper currentView;
    /**
     * Set either to a file Uri of the rendered AVI or to the Uri returned by the media scan;
     * pending share actions read it when they run.
     */
    Uri sharedFileUri;
    private LinkedList<SharingListObject> sharingList;
	MediaScannerNotifier mediaScannerNotifier;
    private UiStateManager uiStateManager;
    /**
     * Non-null only after a third-party button press and until it runs; the built-in share methods
     * clear it so that a stale action can't fire after their conversion.
     */
    Runnable pendingShareAction;

    /**
     * Only stores references; the views, the sharing list and the share intent are not created
     * until show().
     */
    public RecorderMenuView(Activity activity, int containerId, boolean twoColumnLayout) {
        this.activity = activity;
        this.containerId = containerId;
        this.twoColumnLayout = twoColumnLayout;
        this.mainProxy = TalkingFriendsApplication.getMainActivity();
        this.packageManager = activity.getPackageManager();
    }

    /**
     * Defaults to the single-column layout.
     */
    public RecorderMenuView(Activity activity, int containerId) {
        this(activity, containerId, false);
    }

    /**
     * Needs rootView, sharingList, shareIntent and packageManager to be set, so it may only be
     * called from show() or from reloadButtons() while the menu is shown.
     */
    private void setupButtons() {
        // Reset so that the first button lands in the left column on every rebuild.
        columnCounter = 0;

        /* CLOSE */
        ImageView imageView = (ImageView) this.rootView.findViewById(R.id.recorderMenuButtonClose);
        // Close goes through handleBackPress, so it steps back one level (progress, sub-view, then
        // the menu) just like the back key.
        imageView.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View button, MotionEvent event) {
                super.onRelease(button, event);
                handleBackPress();
            }
        });

        /* PLAY */
        TextView textView = (TextView) this.rootView.findViewById(R.id.recorderMenuButtonPlay);
        textView.setText(textView.getText().toString().toUpperCase());
        textView.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View button, MotionEvent event) {
                super.onRelease(button, event);
                playRecordedAnimation();
            }
        });

        // only gallery and ringtone buttons are shown when the user is not old enough
        boolean buttonsHidden = AgeGateUtil.getAgeCheckResult(mainProxy) == AgeGateUtil.AgeCheckResult.NOT_OLD_ENOUGH;

        // Pairs the stored sharing entries with the activities that accept the video/mp4 SEND
        // intent. A null value marks a built-in type handled below with fixed icons; a non-null
        // value is an installed app. The LinkedHashMap keeps the order in which the entries were
        // inserted, which becomes the button order.
        LinkedHashMap<Pair<String, String>, ResolveInfo> sharingObjets = SharingListObject.matchResolveInfos(sharingList,
                this.packageManager.queryIntentActivities(shareIntent, 0));

        for (final Pair<String, String> key : sharingObjets.keySet()) {
            O7ImageButton button;

            // The GALLERY and RINGTONE comparisons ignore case, so e.g. "Gallery" still passes
            // when the user is not old enough.
            if (!buttonsHidden || key.first.equalsIgnoreCase("GALLERY") || key.first.equalsIgnoreCase("RINGTONE")) {
                final ResolveInfo info = sharingObjets.get(key);

                // Built-in button types; buttonType is final so that the touch listeners can pass
                // it to canShareTo.
                if (info == null) {
                    final String buttonType = key.first;

                    if (buttonType.equalsIgnoreCase("GALLERY")) {
                        /* GALLERY */

                        galleryButton = this.createButton(R.string.recorder_menu_button_gallery, R.drawable.recorder_menu_button_icon_gallery, new ButtonOnActionTouchListener() {
                            @Override
                            public void onRelease(View button, MotionEvent event) {
                                super.onRelease(button, event);
                                saveVideoToSDCard();
                            }
                        });
                        button = galleryButton;
                    } else if (buttonType.equalsIgnoreCase("FB")) {
                        /* FACEBOOK */
                        button = this.createButton(R.string.recorder_menu_button_facebook, R.drawable.recorder_menu_button_icon_facebook, new ButtonOnActionTouchListener() {
                            public void onRelease(View button, MotionEvent event) {
                                super.onRelease(button, event);
                                // canShareTo may open the age dialog and return false, in which
                                // case the share is not started.
                                if (canShareTo(buttonType)) {
                                    shareViaFacebook();
                                }
                            }
                        });
                    } else if (buttonType.equalsIgnoreCase("YT")) {
                        /* YOUTUBE */
                        button = this.createButton(R.string.recorder_menu_button_youtube, R.drawable.recorder_menu_button_icon_youtube, new ButtonOnActionTouchListener() {
                            public void onRelease(View button, MotionEvent event) {
                                super.onRelease(button, event);
                                if (canShareTo(buttonType)) {
                                    shareViaYouTube();
                                }
                            }
                        });
                    } else if (buttonType.equalsIgnoreCase("MMS")) {
                        /* MMS */
                        if (com.ixtenix.funnetworks.util.Util.isTelephonyAvailable(activity)) {
                            button = this.createButton(R.string.recorder_menu_button_mms, R.drawable.recorder_menu_button_icon_mms, new ButtonOnActionTouchListener() {
                                public void onRelease(View button, MotionEvent event) {
                                    super.onRelease(button, event);
                                    if (canShareTo(buttonType)) {
                                        sendViaMMS();
                                    }
                                }
                            });
                        } else {
                            button = null;
                        }
                    } else if (buttonType.equalsIgnoreCase("RINGTONE")) {
                        /* RINGTONE */
                        if (com.ixtenix.funnetworks.util.Util.isTelephonyAvailable(activity)) {
                            ringtoneButton = this.createButton(R.string.recorder_menu_button_ringtone, R.drawable.recorder_menu_button_icon_ringtone,
                                    new DelayedButtonOnActionTouchListener(3000L) {
                                        @Override
                                        public void onMaturePress(View button) {
                                            setAsRingtone();
                                        }

                                        @Override
                                        public void onPrematureRelease(View button) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setMessage(String.format(
                                                    activity.getString(R.string.recorder_menu_audio_set_as_ringtone_hold_button),
                                                    3L));
                                            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Clearing the field here keeps
                                                    // cancelHoldRingtoneButtonDialog from cancelling a
                                                    // dialog that is already closed.
                                                    ringtoneHoldDialog = null;
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                public void onCancel(DialogInterface dialog) {
                                                    ringtoneHoldDialog = null;
                                                }
                                            });
                                            ringtoneHoldDialog = builder.show();
                                        }

                                    });
                            button = ringtoneButton;
                        } else {
                            button = null;
                        }
                    } else {
                        // Built-in names not listed above produce no button.
                        button = null;
                    }

                    if (button != null) {
                        this.addButtonToLayout(button);
                    }
                } else {

                    // Third-party button: it is created without label or icon and then given the
                    // app's label and icon below.
                    button = this.createButton(0, 0, new ButtonOnActionTouchListener() {
                        @Override
                        public void onRelease(View button, MotionEvent event) {
                            super.onRelease(button, event);
                            final String target = key.first;

                            // Checked before anything is logged or converted; without a mounted
                            // card only the message is shown.
                            if (!Util.isSdCardMounted()) {
                                Util.showSdCardNeededMessage(activity);
                            } else {
                                Analytics.logEvent("ShareMenuClicked", new Object[]{"video", info.activityInfo.packageName});

                                // The share text is looked up per target name, e.g. "MAIL" or
                                // "MMS", under the "video" section.
                                final String shareText = GridManager.getText(activity, "video", target);

                                // Deferred because the file Uri only exists after conversion; the
                                // action runs from videoCreatorListener.onComplete or from the
                                // media scan callback, whichever provides sharedFileUri.
                                pendingShareAction = new Runnable() {
                                    public void run() {
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, target.equals("MAIL") || target.equals("GMAIL") ? Html
                                                .fromHtml(shareText) : shareText);
                                        shareIntent.putExtra("sms_body", shareText);

                                        // Targets the chosen activity directly, so no chooser is
                                        // shown.
                                        shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                        shareIntent.putExtra(
                                                Intent.EXTRA_STREAM,
                                                target.equals("MAIL") || target.equals("GMAIL") ? Uri.fromFile(new File(
                                                        getFilePathFromUri(mainProxy, sharedFileUri))) : sharedFileUri);

                                        activity.startActivity(shareIntent);
                                    }
                                };

                                // MMS is rendered with blank backgrounds; all other apps use
                                // convertVideo(info), which exports media. currentView is not set
                                // here because info supplies the progress icon.
                                if (canShareTo(target)) {
                                    if (target.equalsIgnoreCase("MMS")) {
                                        convertVideo(true, true, info);
                                    } else {
                                        convertVideo(info);
                                    }
                                }
                            }

                        }
                    });

                    button.init(info.loadLabel(packageManager), info.loadIcon(packageManager));
                    // The inflated background is drawn into a bitmap and set back as a new
                    // BitmapDrawable.
                    Bitmap bkg = com.ixtenix.funnetworks.util.Util.drawableToBitmap(button.getBackground());
                    button.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bkg));
                    this.addButtonToLayout(button);
                }

            }
        }
    }

    /**
     * In two-column mode on a larger screen, buttons alternate by columnCounter: the 1st, 3rd and
     * 5th go left, the 2nd and 4th go right.
     */
    private void addButtonToLayout(View button) {
        if (button != null) {
            if (!this.twoColumnLayout) {
                this.buttonsLayout.addView(button);
            } else if (this.isSmallScreen()) {
                this.buttonsLayout.addView(button);
            } else {
                if (this.columnCounter % 2 == 0) {
                    this.buttonsLayoutLeft.addView(button);
                } else {
                    this.buttonsLayoutRight.addView(button);
                }
                this.columnCounter++;
            }
        }
    }

    /**
     * The result depends on the age check: NOT_OLD_ENOUGH gives false; ASK_FOR_AGE opens the age
     * dialog and gives false; DONT_ASK_FOR_AGE gives true, except in debug mode, where it opens
     * the dialog and gives false. A result that matches no case keeps the initial true.
     */
    private boolean canShareTo(String target) {
        boolean canShare = true;
        if (!target.equalsIgnoreCase("GALLERY") || !target.equalsIgnoreCase("RINGTONE")) {
            switch (AgeGateUtil.getAgeCheckResult(mainProxy)) {
                case NOT_OLD_ENOUGH:
                    canShare = false;
                    break;
                case ASK_FOR_AGE:
                    showAgeScreeningDialog();
                    canShare = false;
                    break;
                case DONT_ASK_FOR_AGE:
                    if (mainProxy.isInDebugMode()) {
                        showAgeScreeningDialog();
                        canShare = false;
                    } else {
                        canShare = true;
                    }
                    break;
            }
        }
        return canShare;
    }

    /**
     * Inflated with no parent, so the caller has to add it to a layout; init and the listener are
     * applied before it is returned.
     */
    public final O7ImageButton createButton(int labelRes, int iconRes, ButtonOnActionTouchListener listener) {
        O7ImageButton btn = (O7ImageButton) View.inflate(this.activity, R.layout.o7_image_button, null);
        btn.init(labelRes, iconRes);
        btn.setOnTouchListener(listener);
        return btn;
    }

    /**
     * Exceptions from cancel() are swallowed and the field is cleared anyway, so the method can be
     * called repeatedly from onResume.
     */
    public void cancelHoldRingtoneButtonDialog() {
        if (this.ringtoneHoldDialog != null) {
            try {
                this.ringtoneHoldDialog.cancel();
            } catch (Throwable t) {
            }
            this.ringtoneHoldDialog = null;
        }
    }

    /**
     * Marks an external launch on the view handler and sets playActivityLaunched so that the event
     * -1 that follows the return is not turned into dialog -26.
     */
    public void playRecordedAnimation() {
        this.viewHandler.setFlagExternalAppLaunched();
        this.playActivityLaunched = true;
        this.activity.startActivity(new Intent(this.activity, AnimationPlayer.class));
    }

    /**
     * exportMedia is true; after conversion, onComplete shows sdCardView because
     * pendingShareAction was cleared.
     */
    public void saveVideoToSDCard() {
        pendingShareAction = null;

        if (!Util.isSdCardMounted()) {
            Util.showSdCardNeededMessage(activity);
        } else {
            Analytics.logEvent("ShareMenuClicked", new Object[]{"video", "library"});
            this.currentView = this.sdCardView;
            this.convertVideo(true);
        }
    }

    /**
     * Same flow as the gallery export, with mailView as the sub-view shown on completion.
     */
    public void sendViaMail() {
        pendingShareAction = null;

        if (!Util.isSdCardMounted()) {
            Util.showSdCardNeededMessage(activity);
        } else {
            Analytics.logEvent("ShareMenuClicked", new Object[]{"video", "email"});
            this.currentView = this.mailView;
            this.convertVideo(true);
        }
    }

    /**
     * Proceeds only when openDialog(-9) returns null. There is no SD-card check, and
     * convertVideo() renders without exporting media.
     */
    public void shareViaFacebook() {
        pendingShareAction = null;

        if (this.mainProxy.openDialog(-9) == null) {
            Analytics.logEvent("ShareMenuClicked", new Object[]{"video", "facebook"});
            this.currentView = this.facebookView;
            this.convertVideo();
        }
    }

    /**
     * Same gate and flow as Facebook, ending on youTubeView.
     */
    public void shareViaYouTube() {
        pendingShareAction = null;

        if (this.mainProxy.openDialog(-9) == null) {
            Analytics.logEvent("ShareMenuClicked", new Object[]{"video", "youtube"});
            this.currentView = this.youTubeView;
            this.convertVideo();
        }
    }

    /**
     * MMS
     */
    public void sendViaMMS() {
        pendingShareAction = null;

        if (!Util.isSdCardMounted()) {
            Util.showSdCardNeededMessage(activity);
        } else {
            Analytics.logEvent("ShareMenuClicked", new Object[]{"video", "mms"});
            this.currentView = this.mmsView;
            this.convertVideo(true, true);
        }
    }

    /**
     * Called from the ViewHandler's onResume; like the hold hint, it ignores failures from
     * cancel() and always clears the field.
     */
    public void cancelSetAsRingtoneDialog() {
        if (this.ringtoneDialog != null) {
            try {
                this.ringtoneDialog.cancel();
            } catch (Throwable t) {
            }
            this.ringtoneDialog = null;
        }
    }

    /* RINGTONE */
    public void setAsRingtone() {
        pendingShareAction = null;

        if (!Util.isSdCardMounted()) {
            Util.showSdCardNeededMessage(activity);
        } else {
            Analytics.logEvent("ShareMenuClicked", new Object[]{"video", "ringtone"});

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.recorder_menu_audio_set_as_ringtone_question));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ringtoneDialog = null;
                    Engine.getInstance().recorder.stopSoundPlayback();
                    convertToRingtone();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ringtoneDialog = null;
                    Engine.getInstance().recorder.stopSoundPlayback();
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    ringtoneDialog = null;
                    Engine.getInstance().recorder.stopSoundPlayback();
                }
            });

            // The dialog is stored before playback starts, so the cancel path can stop the sound.
            this.ringtoneDialog = builder.show();
            Engine.getInstance().recorder.playbackSound(activity);
        }
    }

    /**
     * Returns true only when the menu isn't visible, which leaves the back press to the caller.
     * Otherwise it backs out one level: from the progress view (cancelling an upload if one is
     * running), from an open sub-view, or from the main list by closing the menu, and returns
     * false.
     */
    public final boolean handleBackPress() {
        boolean backHandled = false;

        if (this.visible) {
            boolean sub = false;
            if (this.currentView != null) {
                if (this.currentView instanceof RecorderMenuYouTubeView) {
                    if (youTubeView.isUploading()) {
                        sub = true;
                    }
                } else if (this.currentView instanceof RecorderMenuFacebookView) {
                    if (facebookView.isUploading())
                        sub = true;
                }
            }

            // Any running conversion is quit unless the YouTube or Facebook view is uploading, so
            // a back press during upload does not touch the renderer.
            if (sub == false)
                AviCreator.quitConverting();

            // While progress is shown during an upload, the upload is stopped and its sub-view
            // returns; in every other progress case the menu goes back to the button list.
            if (this.progressView.visible) {
                if (this.currentView != null) {
                    if (this.currentView instanceof RecorderMenuYouTubeView) {
                        if (youTubeView.isUploading()) {
                            // quit upload if it is uploading
                            YouTubeLogin.quitUpload();

                            this.progressView.hideView();
                            youTubeView.showView();
                            return false;
                        }
                    } else if (this.currentView instanceof RecorderMenuFacebookView) {
                        if (facebookView.isUploading()) {
                            // quit upload if it is uploading
                            RecorderMenuFacebookView.quitUpload();

                            this.progressView.hideView();
                            facebookView.showView();
                            return false;
                        }
                    }
                }

                this.progressView.hideView();
                this.showMainMenuView();

            } else if (this.currentView != null && this.currentView.visible) {

                // A sub-view is open: the keyboard is hidden first because sub-views can hold text
                // input.
                com.ixtenix.funnetworks.util.Util.hideSoftKeyboard(this.activity, this.isTabletLayout());
                this.currentView.hideView();

                // When youTubeView.justLoginAndSubscribe is set, the whole menu closes instead of
                // returning to the button list.
                if (this.youTubeView.justLoginAndSubscribe == null) {
                    this.showMainMenuView();
                } else {
                    if (this.visible)
                        this.hideView();
                }
            } else if (this.visible) {
                this.hideView();
            } else {
                backHandled = true;
            }
        } else {
            backHandled = true;
        }
        return backHandled;
    }

    /**
     * CONVERT VIDEO
     */
    public void convertVideo(ResolveInfo info) {
        // Used for third-party apps: exports media without blank backgrounds and takes the
        // progress icon from info.
        convertVideo(true, false, info);
    }

    public void convertVideo() {
        // Used by Facebook and YouTube: no media export, so the progress icon comes from
        // currentView.
        convertVideo(false, false, null);
    }

    public void convertVideo(final boolean exportMedia) {
        convertVideo(exportMedia, false, null);
    }

    public void convertVideo(final boolean exportMedia, final boolean blankBackgrounds) {
        convertVideo(exportMedia, blankBackgrounds, null);
    }

    /**
     * The listener is created on the first call and reused afterwards. It reads currentView and
     * pendingShareAction when its callbacks fire, so the values set by the last share method
     * decide the outcome. Without info, currentView must already be set, because its icon is used
     * for the progress view.
     */
    public void convertVideo(final boolean exportMedia, final boolean blankBackgrounds, final ResolveInfo info) {
        if (this.videoCreatorListener == null) {
            this.videoCreatorListener = new AviCreatorListener() {
                @Override
                public void onProgressInit(final double totalValue) {
                    if (progressView != null) {
                        progressView.showView();
                    }
                }

                @Override
                public void onProgressUpdate(final double delta) {
                    if (progressView != null) {
                        progressView.setProgress(delta);
                    }
                }

                @Override
                public void onComplete(AviData d) {
                    // The result is stored application-wide so that the sub-views and later shares
                    // can reach it.
                    TalkingFriendsApplication.getInstance().setAviData(d);

                    // For a third-party share the sub-view is closed and cleared, so the check
                    // further down returns to the button list after the app is launched.
                    if (pendingShareAction != null && currentView != null) {
                        currentView.hideView();
                        currentView = null;
                    }

                    if (d != null) {

                        final String aviPath = d.path;

                        // A file under external storage is handed to the media scanner, and the
                        // pending action then runs from onScanCompleted with the scanned Uri. Any
                        // other path is shared as a file Uri straight away.
                        if (aviPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            mediaScannerNotifier.setPath(new File(aviPath));
                            mediaScannerNotifier.startMediaScan();
                        } else {
                            sharedFileUri = Uri.fromFile(new File(aviPath));

                            if (shareIntent != null) {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, sharedFileUri);
                                if (pendingShareAction != null) {
                                    pendingShareAction.run();
                                    pendingShareAction = null;
                                }
                            }

                        }

                    } else if (pendingShareAction != null && shareIntent != null && sharedFileUri != null) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, sharedFileUri);
                        pendingShareAction.run();
                        pendingShareAction = null;
                    }

                    progressView.hideView();

                    // showView reports whether the sub-view opened; if it didn't, or there is
                    // none, the button list comes back.
                    if (currentView == null || !currentView.showView()) {
                        showMainMenuView();
                    }

                }

                @Override
                public void onQuit() {
                    // Quitting the conversion also stops the shared video processor.
                    Engine.getInstance().recorder.videoProcessor.stopProcessing();
                }

                // Both OK and back on the failure dialog hide the progress and any sub-view and
                // return to the button list.
                @Override
                public void onError(Throwable t) {
                    new StringBuilder("RecorderMenuView: AviCreatorListener: onError(): Throwable = ").append(t.getLocalizedMessage());

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.recorder_menu_converting_video_failed_title));
                    builder.setMessage(activity.getString(R.string.recorder_menu_converting_video_failed_text));
                    builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            progressView.hideView();
                            hideCurrentView();
                            showMainMenuView();
                            dialog.dismiss();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            progressView.hideView();
                            hideCurrentView();
                            showMainMenuView();
                        }
                    });
                    builder.show();
                }
            };
        }

        this.progressView.setProgressText(R.string.recorder_menu_converting_video);

        if (info != null) {
            // App icon for third-party shares; the sub-view's icon otherwise.
            this.progressView.progressIcon.setImageDrawable(info.loadIcon(this.packageManager));
        } else {
            this.progressView.setProgressIcon(this.currentView.getIcon());
        }

        this.hideMainMenuView();

        // These flags on the shared processor must be set before needsRendering and renderAvi;
        // audioOnly is reset because convertToRingtone sets it to true.
        Engine.getInstance().recorder.videoProcessor.blankBackgrounds = blankBackgrounds;
        Engine.getInstance().recorder.videoProcessor.audioOnly = false;
        Engine.getInstance().recorder.videoProcessor.exportMedia = exportMedia;

        // When the processor reports that nothing needs rendering, the existing AviData is passed
        // to onComplete synchronously.
        if (Engine.getInstance().recorder.videoProcessor.needsRendering())
            AviCreator.renderAvi(exportMedia, this.videoCreatorListener, blankBackgrounds);
        else
            videoCreatorListener.onComplete(Engine.getInstance().recorder.getAviData());

    }

    /**
     * Audio-only counterpart of convertVideo. Its listener defines no onProgressInit, so the
     * progress view is shown explicitly before rendering. A failure to set the ringtone is routed
     * to onError and returns early, so the ringtone view only opens on success.
     */
    public void convertToRingtone() {
        if (ringtoneCreatorListener == null) {
            ringtoneCreatorListener = new AviCreatorListener() {
                @Override
                public void onProgressUpdate(final double delta) {
                    progressView.setProgress(delta);
                }

                @Override
                public void onComplete(AviData d) {
                    TalkingFriendsApplication.getInstance().setAviData(d);

                    try {
                        PublishToRingtone.getInstance().setAsRingtone(activity);
                    } catch (Exception e) {
                        onError(e);
                        return;
                    }

                    progressView.hideView();
                    ringtoneView.showView();
                }

                @Override
                public void onError(Throwable t) {
                    new StringBuilder("RecorderMenuView.AudioCreatorListener.onError(): Throwable = ").append(t.getLocalizedMessage());
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.recorder_menu_converting_audio_failed_title));
                    builder.setMessage(activity.getString(R.string.recorder_menu_converting_audio_failed_text));
                    builder.setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            progressView.hideView();
                            showMainMenuView();
                            dialog.dismiss();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            progressView.hideView();
                            showMainMenuView();
                        }
                    });
                    builder.show();
                }

                @Override
                public void onQuit() {
                    Engine.getInstance().recorder.videoProcessor.stopProcessing();
                }
            };
        }

        // currentView is set first because its icon labels the progress view.
        this.currentView = this.ringtoneView;
        this.progressView.setProgressText(R.string.recorder_menu_converting_audio);
        this.progressView.setProgressIcon(this.currentView.getIcon());
        this.hideMainMenuView();
        this.progressView.showView();

        // Set before needsRendering so that the check covers the audio-only output.
        Engine.getInstance().recorder.videoProcessor.audioOnly = true;
        if (Engine.getInstance().recorder.videoProcessor.needsRendering())
            AviCreator.renderAvi(true, this.ringtoneCreatorListener, false, true);
        else
            ringtoneCreatorListener.onComplete(Engine.getInstance().recorder.getAviData());
    }

    /**
     * Returns false without doing anything when the container already has children, so a second
     * call can't inflate a second copy. The steps are ordered by dependency: layout, sub-views
     * (which take this and read rootView), sharing list, scan notifier, share intent, then the
     * buttons that need the list and the intent, and finally the view handler and event
     * registration.
     */
    @Override
    protected final boolean show() {

        if (((ViewGroup) this.activity.findViewById(this.containerId)).getChildCount() > 0) {
            return false;
        }

        uiStateManager = new UiStateManager();

        ViewGroup container = (ViewGroup) this.activity.findViewById(this.containerId);
        this.rootView = this.activity.getLayoutInflater().inflate(R.layout.recorder_menu, container);

        this.mainMenuView = this.rootView.findViewById(R.id.recorderMenuMainMenu);

        /* SCROLL */
        this.buttonsScrollView = (ScrollView) this.rootView.findViewById(R.id.recorderMenuButtonsScrollView);
        // Looked up through the activity because the layout has just been inflated into its
        // container.
        this.buttonsLayout = (LinearLayout) this.activity.findViewById(R.id.recorderMenuButtonsLinearLayout);
        this.buttonsLayoutLeft = (LinearLayout) this.activity.findViewById(R.id.recorderMenuButtonsLinearLayoutLeft);
        this.buttonsLayoutRight = (LinearLayout) this.activity.findViewById(R.id.recorderMenuButtonsLinearLayoutRight);

        // Two columns: the outer layout turns horizontal and the two column layouts are made
        // visible.
        if (this.twoColumnLayout && !this.isSmallScreen()) {
            this.buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            this.buttonsLayoutLeft.setVisibility(View.VISIBLE);
            this.buttonsLayoutRight.setVisibility(View.VISIBLE);
        }

        this.progressView = new RecorderMenuProgressView(this);
        this.sdCardView = new RecorderMenuSDCardView(this);
        this.mailView = new RecorderMenuMailView(this);
        this.youTubeView = new RecorderMenuYouTubeView(this);
        this.facebookView = new RecorderMenuFacebookView(this);
        this.mmsView = new RecorderMenuMMSView(this);
        this.ringtoneView = new RecorderMenuRingtoneView(this);

        // The order and set of share targets come from the private "prefs" preferences.
        this.sharingList = SharingListObject.loadVideoShareList(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE));

		// After a scan, the returned Uri becomes sharedFileUri and any pending third-party share
		// runs with it.
		this.mediaScannerNotifier = new MediaScannerNotifier(activity,null) {
			@Override
			public void onScanCompleted(java.lang.String path, android.net.Uri uri) {

                super.onScanCompleted(path, uri);

                sharedFileUri = uri;

                if (shareIntent != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, sharedFileUri);

                    if (pendingShareAction != null) {
                        pendingShareAction.run();
                        pendingShareAction = null;
                    }
                }
            }
		};
        
        final String subject = GridManager.getText(activity, "video", "MAILSUBJECT");
        final String textMessage = GridManager.getText(activity, "video", "default");

        // Base intent for every third-party share; the subject, title and default text are filled
        // once here and overwritten per target later. FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes
        // the launched share activity when the task is reset.
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TITLE, textMessage);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
        shareIntent.putExtra("sms_body", textMessage);
        shareIntent.setType("video/mp4");
        
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        this.setupButtons();

        // Connects the menu to the main proxy's lifecycle: it registers itself in showView,
        // unregisters and resumes the main proxy in hideView, and forwards back presses to
        // handleBackPress.
        this.viewHandler = new ViewHandler() {
            @Override
            public final boolean onResume() {
                boolean backHandled = false;
                // Open ringtone dialogs are closed on every resume, whether or not this is a
                // repeat.
                cancelHoldRingtoneButtonDialog();
                cancelSetAsRingtoneDialog();

                if (this.dismissing) {
                    backHandled = true;
                } else {
                    // After the first resume, further resumes do nothing until showView resets the
                    // flag.
                    this.dismissing = true;

                    // Coming back during conversion or upload backs out of the progress view,
                    // using the same rules as the back key.
                    if (progressView.visible) {
                        handleBackPress();
                    }

                    if (youTubeView.visible) {
                        youTubeView.hideView();
                        showMainMenuView();
                        if (youTubeView.alertDialog != null && youTubeView.alertDialog.isShowing()) {
                            youTubeView.alertDialog.dismiss();
                        }
                        if (youTubeView.justLoginAndSubscribe != null) {
                            RecorderMenuView.this.hideView();
                        }
                    }
                }
                return backHandled;
            }

            @Override
            public void showView() {
                super.showView();
                mainProxy.registerViewHandler(this);
                this.hardResumeNeeded = false;
                this.dismissing = false;
            }

            @Override
            public void hideView() {
                super.hideView();
                MainProxy.isLegacyMode();

                // hardResumeNeeded is set by onPause, so a pause while the menu was open leads to
                // a hard resume of the main proxy; otherwise a soft resume is enough.
                if (this.hardResumeNeeded) {
                    mainProxy.hardResume();
                } else {
                    mainProxy.softResume();
                }

                mainProxy.unregisterViewHandler(this);
            }

            @Override
            public final boolean onPause() {
                com.ixtenix.funnetworks.util.Util.hideSoftKeyboard(activity, isTabletLayout());
                MainProxy.isLegacyMode();
                this.hardResumeNeeded = true;
                return false;
            }

            @Override
            public final boolean isVisible() {
                return RecorderMenuView.this.visible;
            }

            @Override
            public final boolean onMessage(int msg) {
                // Message 7 closes mmsView and message 1 closes mailView, each returning to the
                // button list; the handler always returns false.
                if (msg == 7) {
                    mmsView.hideView();
                    showMainMenuView();

                } else if (msg == 1) {
                    mailView.hideView();
                    showMainMenuView();
                }

                return false;
            }

            @Override
            public final boolean onBackPressed() {
                return handleBackPress();
            }
        };

        // A view set through setCurrentView before show() is hidden so the menu always opens on
        // the button list.
        if (this.currentView != null) {
            this.currentView.hideView();
        }
        this.showMainMenuView();

        this.rootView.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);

        // The handler has to be registered before the main proxy is soft-paused, so its later
        // resume goes through hideView.
        this.viewHandler.showView();
        this.mainProxy.softPause();
        this.mainProxy.onRecorderMenuShown();

        this.mainProxy.eventBus.addListener(-1, this);
        this.mainProxy.eventBus.addListener(-700, this);

        return true;
    }

    /**
     * Tears down what show() built and nulls every view reference, so after hide() any method that
     * touches the views fails until show() runs again. Conversion is quit before the handler
     * resumes the main proxy.
     */
    @Override
    public boolean hide() {
        this.rootView.setVisibility(View.GONE);
        AviCreator.quitConverting();
        com.ixtenix.funnetworks.util.Util.hideSoftKeyboard(this.activity, this.isTabletLayout());

        this.viewHandler.hideView();

        ViewGroup container = (ViewGroup) this.activity.findViewById(this.containerId);

        this.rootView.setOnTouchListener(null);
        container.setOnTouchListener(null);

        this.rootView.findViewById(R.id.recorderMenuButtonClose).setOnTouchListener(null);
        this.rootView.findViewById(R.id.recorderMenuButtonPlay).setOnTouchListener(null);

        container.setVisibility(View.GONE);

        // Emptying the container lets the child-count check in the next show() pass.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        this.rootView = null;
        this.mainMenuView = null;
        this.buttonsScrollView = null;
        this.buttonsLayout = null;
        this.buttonsLayoutLeft = null;
        this.buttonsLayoutRight = null;

        this.progressView = null;
        this.sdCardView = null;
        this.mailView = null;
        this.youTubeView = null;
        this.facebookView = null;
        this.mmsView = null;
        this.ringtoneView = null;

        this.galleryButton = null;
        if (ringtoneButton != null) {
            ringtoneButton.setOnTouchListener(null);
            this.ringtoneButton = null;
        }

        this.currentView = null;

        this.ageGateView = null;
        this.mediaScannerNotifier = null;
        // Dropping the pending action keeps a late scan or conversion callback from launching a
        // share after the menu has closed.
        this.pendingShareAction = null;
        this.viewHandler = null;

        this.mainProxy.eventBus.removeListener(-1, this);
        this.mainProxy.eventBus.removeListener(-700, this);

        return true;
    }

    /**
     * Scrolls back to the top each time, so the list opens at its first button.
     */
    public void showMainMenuView() {
        this.buttonsScrollView.scrollTo(0, 0);
        this.mainMenuView.setVisibility(View.VISIBLE);
        this.mainMenuView.requestLayout();
    }

    public void hideMainMenuView() {
        this.mainMenuView.setVisibility(View.GONE);
    }

    public void showCurrentView() {
        if (this.currentView != null)
            this.currentView.showView();
    }

    public void hideCurrentView() {
        if (this.currentView != null)
            this.currentView.hideView();
    }

    /**
     * NOT_OLD_ENOUGH switches the dialog to the not-available view and rebuilds the buttons, so
     * only gallery and ringtone remain; any other result dismisses it. Gallery and ringtone
     * pressed inside the dialog start those actions, then the dialog closes.
     */
    public void showAgeScreeningDialog() {
        final AgeGateDialog dialog = new AgeGateDialog(this.activity);

        dialog.setOnResultListener(new AgeGateDialog.OnResultListener() {
            @Override
            public void onResultListener(AgeGateUtil.AgeCheckResult ageCheck, AgeGateDialog ageGateDialog) {
                switch (ageCheck) {
                    case NOT_OLD_ENOUGH:
                        ageGateDialog.ageGateView.showVideoNotAvailableView();
                        reloadButtons();
                        break;
                    default:
                        ageGateDialog.dismiss();
                        break;
                }
            }
        });

        dialog.setOnSharingButtonPressedListener(new AgeGateDialog.OnSharingButtonPressedListener() {
            @Override
            public void onSharingButtonPressedListener(AgeGateAction action, AgeGateDialog age) {
                switch (action) {
                    case BUTTON_GALLERY:
                        saveVideoToSDCard();
                        break;
                    case BUTTON_RINGTONE:
                        setAsRingtone();
                        break;
                    default:
                        break;
                }
                age.dismiss();
            }
        });
        dialog.show();
    }

    public void reloadButtons() {
        // In two-column mode on a larger screen the buttons sit in the column layouts, so only
        // those are cleared; the outer layout is cleared only when it holds the buttons itself.
        if (buttonsLayout != null && (!twoColumnLayout || isSmallScreen())) {
            this.buttonsLayout.removeAllViews();
        }
        if (buttonsLayoutLeft != null)
            buttonsLayoutLeft.removeAllViews();
        if (buttonsLayoutRight != null)
            buttonsLayoutRight.removeAllViews();
        this.setupButtons();
    }

    public void setAfterUploadView(RecorderMenuAfterUploadView view) {
        this.afterUploadView = view;
    }

    public void setCurrentView(RecorderViewHelper v) {
        this.currentView = v;
    }

    public final MainProxy getMainProxy() {
        return this.mainProxy;
    }

    /**
     * Event -1 opens dialog -26 unless the player was just launched, in which case the flag is
     * consumed instead. Any event is also passed to FacebookHandler while the Facebook or
     * after-upload view is current.
     */
    @Override
    public void onEvent(int eventType, Object data) {

        if (eventType == -1) {
            if (!this.playActivityLaunched) {
                // no dialog while the Facebook view is shown
                if (this.currentView == null || !(this.currentView instanceof RecorderMenuFacebookView) || this.currentView.visible == false) {
                    this.mainProxy.openDialog(-26);
                }
            } else {
                this.playActivityLaunched = false;
            }
        }

        if (this.currentView != null && this.currentView instanceof RecorderMenuFacebookView) {
            FacebookHandler.onEvent(eventType, data, new FacebookHandler.FacebookInterface() {
                @Override
                public void callback() {
                    hideMainMenuView();
                    // Finishes as a conversion would, by reusing the existing AviData;
                    // videoCreatorListener exists only after convertVideo has run once.
                    videoCreatorListener.onComplete(Engine.getInstance().recorder.getAviData());
                }
            });
        }

        if (this.currentView != null && this.currentView instanceof RecorderMenuAfterUploadView) {
            FacebookHandler.onEvent(eventType, data, new FacebookHandler.FacebookInterface() {
                @Override
                public void callback() {
                    ((RecorderMenuAfterUploadView) currentView).publishToFacebookWall();
                }
            });
        }
    }

    /**
     * Small screens, plus normal screens with density up to 1.5, count as small. For example, a
     * normal screen at density 1.5 is small, while one at 2.0 is not and can use two columns.
     */
    private boolean isSmallScreen() {
        return (((this.activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) || (((this.activity
                .getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) && (this.activity
                .getResources().getDisplayMetrics().density <= 1.5)));
    }

    /**
     * Lets callers outside this class set or clear the flag that suppresses the next dialog -26.
     */
    public void setPlayActivityLaunched(boolean playActivityLaunched) {
        this.playActivityLaunched = playActivityLaunched;
    }

    /**
     * Reads the DATA column of the first row; a file Uri is its own path. getColumnIndexOrThrow
     * throws when the column is missing. The cursor is closed in every case.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        
    	Cursor cursor = null;
        try {

            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }    
}
