package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;

/**
 * Opens links from the grid, the news and pushes, and starts the e-mail and message senders.
 */
public class ActionUtils {

    /**
     * An o7talkingapp:// link goes to the app's own handler, any other URI to the activity that views it.
     */
    public static void openUri(Activity activity, Uri uri) {
        openUriForResult(activity, uri, -1);
    }

    public static void openUriForResult(Activity activity, Uri uri, int requestCode) {
        if ("o7talkingapp".equals(uri.getScheme())) {
            FunNetworks.openTalkingAppLink(uri.toString());
            return;
        }
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), requestCode);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * @throws ActivityNotFoundException when no mail app is there
     */
    public static void sendViaEmail(Activity activity, String to, String subject, String body, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void sendViaVideoMessage(Activity activity, String text, Uri stream, String mimeType, String chooserTitle, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, stream);
        intent.putExtra("sms_body", text);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), requestCode);
        } catch (ActivityNotFoundException e) {
        }
    }
}
