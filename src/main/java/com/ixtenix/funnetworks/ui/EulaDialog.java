/*
 * Blocks an activity until the user accepts a licence agreement, stored as the "accept" flag in
 * the "eula" preferences. showEulaMain shows a prompt where Yes stores the flag and No finishes
 * the activity. Two links inside the prompt open a second dialog with the full text in a WebView,
 * or, when offline, a notice whose OK finishes the activity. O7WebViewClient falls back to the
 * English text and swaps the dialog for the offline notice on load errors. configureNonCancelable
 * is applied to every one of these dialogs.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Util;

import java.util.Locale;

public class EulaDialog {


    /**
     * Does nothing once "accept" is true, so it can be called on every start. The prompt closes
     * only through its buttons or its links.
     */
    public static void showEulaMain(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("eula", Context.MODE_PRIVATE);
        boolean isEula = prefs.getBoolean("accept", false);

        if (!isEula) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            configureNonCancelable(builder);
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EulaDialog.prefChanged(prefs, true);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();



                            activity.finish();
                        }
                    });

            Activity a= activity;


            String eula = a.getString(R.string.eula_eula);
            String readMore = a.getString(R.string.eula_read_more);
            // The message is the formatted question with the EULA term inserted, then a blank
            // line, then the read-more text as its own paragraph.
            String text = String.format(a.getString(R.string.eula_do_you_accept), eula) +
                    "\n\n" +
                    (readMore);
            SpannableString s = new SpannableString(text);

            // Each link span covers the first occurrence of its text in the message.
            final int readMoreStart = text.indexOf(readMore);
            final int eulaStart = text.indexOf(eula);


            // The holder lets the span listeners, created before the dialog exists, reach the
            // dialog. It is filled right after create() and before show(), so it is set before any
            // click can arrive.
            class DialogHolder {
                AlertDialog dialog;
            }
            final DialogHolder dialogHolder = new DialogHolder();

            // Tapping the EULA term closes the prompt and opens the full text.
            s.setSpan(new ClickableSpan() {


                @Override
                public void onClick(View v) {
                    // The prompt is dismissed first, so from here on only the new dialog's buttons
                    // decide the outcome.
                    dialogHolder.dialog.dismiss();


                    final Activity a = activity;


                    if (Util.isOnline(activity)) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(activity);

                        configureNonCancelable(builder);
                        // Yes stores acceptance just as the prompt's Yes does; No finishes the
                        // activity.
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    EulaDialog.prefChanged(prefs, true);
                                    dialog.dismiss();

                                }
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (dialog != null) {
                                    dialog.dismiss();




                                    activity.finish();
                                }
                            }
                        });
                        LayoutInflater inflater = a.getLayoutInflater();
                        View eulaDialog = inflater.inflate(
                                R.layout.eula_dialog, null);
                        builder.setView(eulaDialog);
                        AlertDialog alertDialog = builder.create();

                        alertDialog.show();
                        // 2 is Configuration.ORIENTATION_LANDSCAPE. In any other orientation the
                        // dialog gets a fixed 500 dp height, while its width wraps the content.
                        if(a.getResources().getConfiguration().orientation!=2)
                            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, Util.dpToPx(activity, 500));
                        // The views are looked up after show(), once the inflated layout is
                        // attached to the dialog window.
                        TextView eulaTextView = (TextView) alertDialog.findViewById(R.id.eulaTextView);
                        eulaTextView.setText(String.format(
                                a.getString(R.string.eula_do_you_accept),
                                a.getString(R.string.eula_eula)));

                        WebView eulaWebView = (WebView) alertDialog.findViewById(R.id.eulaWebView);
                        eulaWebView.setScrollbarFadingEnabled(false);
                        eulaWebView.getSettings().setDefaultTextEncodingName("utf-8");
                        eulaWebView.setWebViewClient(new O7WebViewClient(alertDialog));
                        // Loads the text for the device language, e.g. "de" requests eula-de.txt;
                        // O7WebViewClient switches to the English file when needed.
                        eulaWebView.loadUrl(FunNetworks.resolveUrl(String.format("http://cdn.vendor.example/legal/android/eula-%s.txt", Locale.getDefault().getLanguage()), false));

                    } else {

                        // Offline, the text cannot be read, so the single button finishes the
                        // activity without storing a choice.
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(activity);

                        configureNonCancelable(builder);
                        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                if (dialog != null) {

                                    dialog.dismiss();


                                    activity.finish();
                                }
                            }
                        });
                        builder.setMessage(R.string.eula_no_internet);
                        builder.show();
                    }


                }
            }, eulaStart, eulaStart + eula.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Same flow as the span on the EULA term, attached to the read-more text.
            s.setSpan(new ClickableSpan() {


                @Override
                public void onClick(View v) {

                    dialogHolder.dialog.dismiss();


                    final Activity a = activity;


                    if (Util.isOnline(activity)) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(activity);

                        configureNonCancelable(builder);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    EulaDialog.prefChanged(prefs, true);
                                    dialog.dismiss();

                                }
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (dialog != null) {
                                    dialog.dismiss();




                                    activity.finish();
                                }
                            }
                        });
                        LayoutInflater inflater = a.getLayoutInflater();
                        View eulaDialog = inflater.inflate(
                                R.layout.eula_dialog, null);
                        builder.setView(eulaDialog);
                        AlertDialog alertDialog = builder.create();

                        alertDialog.show();
                        if(a.getResources().getConfiguration().orientation!=2)
                            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, Util.dpToPx(activity, 500));
                        TextView eulaTextView = (TextView) alertDialog.findViewById(R.id.eulaTextView);
                        eulaTextView.setText(String.format(
                                a.getString(R.string.eula_do_you_accept),
                                a.getString(R.string.eula_eula)));

                        WebView eulaWebView = (WebView) alertDialog.findViewById(R.id.eulaWebView);
                        eulaWebView.setScrollbarFadingEnabled(false);
                        eulaWebView.getSettings().setDefaultTextEncodingName("utf-8");
                        eulaWebView.setWebViewClient(new O7WebViewClient(alertDialog));
                        eulaWebView.loadUrl(FunNetworks.resolveUrl(String.format("http://cdn.vendor.example/legal/android/eula-%s.txt", Locale.getDefault().getLanguage()), false));

                    } else {

                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(activity);

                        configureNonCancelable(builder);
                        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                if (dialog != null) {

                                    dialog.dismiss();


                                    activity.finish();
                                }
                            }
                        });
                        builder.setMessage(R.string.eula_no_internet);
                        builder.show();
                    }
                }
            }, readMoreStart, readMoreStart + readMore.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // ALIGN_OPPOSITE moves the read-more line to the far edge of the dialog, the right
            // side in left-to-right languages.
            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), readMoreStart, readMoreStart + readMore.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(s);

            AlertDialog alertDialog = builder.create();
            dialogHolder.dialog= alertDialog;

            alertDialog.show();

            // The message view exists only after show(). LinkMovementMethod is what lets the
            // ClickableSpans receive taps.
            TextView tv = (TextView)alertDialog.findViewById(android.R.id.message);

            tv.setMovementMethod(LinkMovementMethod.getInstance());



        }

    }

    /**
     * Web client for the full-text dialog. It keeps that dialog so it can hide the progress bar or
     * dismiss the dialog.
     */
    private static class O7WebViewClient extends WebViewClient {

        private AlertDialog alertDialog;

        /**
         * Any load error dismisses the full-text dialog and shows the offline notice, whose OK
         * finishes the activity. The WebView's context is cast to Activity, which holds because
         * the layout was inflated with the activity's inflater.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            alertDialog.dismiss();
            final Activity ownerActivity = (Activity) view.getContext();


            AlertDialog.Builder b =
                    new AlertDialog.Builder(ownerActivity);
            configureNonCancelable(b);
            b.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface d, int which) {


                    if (d != null) {

                        d.dismiss();


                        ownerActivity.finish();
                    }
                }
            });
            b.setMessage(R.string.eula_no_internet);
            b.show();

        }

        public O7WebViewClient(AlertDialog alertDialog) {
            super();
            this.alertDialog = alertDialog;
        }

        /**
         * A finished page that has a non-empty title and is not the English file triggers a load
         * of the English file. The English file itself, or an untitled page, hides the progress
         * bar instead, so the fallback cannot loop.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            if (view.getTitle() != null
                    && !view.getTitle().equals("")
                    && !url.equals(FunNetworks.resolveUrl(String.format(
                    "http://cdn.vendor.example/legal/android/eula-%s.txt",
                    "en"), false))) {
                view.loadUrl(FunNetworks.resolveUrl(String.format(
                        "http://cdn.vendor.example/legal/android/eula-%s.txt",
                        "en"), false));
            } else {
                alertDialog.findViewById(R.id.eulaProgressBar).setVisibility(View.GONE);
            }
        }
    }




    /**
     * setCancelable(false) blocks dismissal by the back button or by touching outside. The key
     * listener also consumes the first press of the search key (repeat count 0) and passes every
     * other key to normal handling.
     */
    private static void configureNonCancelable(AlertDialog.Builder b) {
        b.setCancelable(false);
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                return
                        keyCode == KeyEvent.KEYCODE_SEARCH &&
                        event.getRepeatCount() == 0;
            }
        };
        b.setOnKeyListener(keyListener);
    }

    /**
     * commit() writes synchronously, so the flag is stored before the dialog is dismissed.
     */
    private static void prefChanged(SharedPreferences pref, boolean accept) {
        SharedPreferences.Editor acceptPref = pref.edit().putBoolean("accept", accept);
        acceptPref.commit();

    }
}
