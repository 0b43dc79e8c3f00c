/*
 * register and unregister only queue a task and return at once. The transport call runs on the
 * QueueDispatcher thread, and its outcome goes to the single static observer, or is dropped when
 * none is set. onReceive reads the notification switch from the app's default preferences file and
 * builds a launch intent carrying the message's extras. It then posts the notification, creating
 * its channel first on API 26 and later.
 */
package com.ixtenix.funnetworks.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.QueueDispatcher;

import java.io.IOException;

/**
 * Registers the app with the push transport for the sender that the grid names (prefs "pnp"), and
 * unregisters it; both run on the QueueDispatcher thread and end at the observer. As the receiver of
 * the transport's messages, it shows each one as notification 1232 while notifications are on.
 */
public class PushHandler extends BroadcastReceiver {

    /**
     * Shared by both tasks: whichever observer is set when a task finishes gets the outcome, not
     * the one set when the task was queued.
     */
    private static PushRegistrationObserver observer;

    public static void setObserver(PushRegistrationObserver observer) {
        PushHandler.observer = observer;
    }

    public static void register(final Context context) {
        // Read on the caller's thread before queuing, so the task uses the sender id from call
        // time. It is null when prefs holds no pnp.
        final String senderId = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("pnp", null);
        QueueDispatcher.getInstance().post(new Runnable() {
            public void run() {
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
                    if (observer != null) {
                        observer.onRegistered(registrationId);
                    }
                } catch (IOException e) {
                    if (observer != null) {
                        observer.onError(e.getMessage());
                    }
                }
            }
        });
    }

    public static void unregister(final Context context) {
        QueueDispatcher.getInstance().post(new Runnable() {
            public void run() {
                try {
                    GoogleCloudMessaging.getInstance(context).unregister();
                    if (observer != null) {
                        observer.onUnregistered();
                    }
                } catch (IOException e) {
                    if (observer != null) {
                        observer.onError(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The message's "message" is the text; its tap opens the app's launcher activity with the
     * message's "pnd", "action" and "actionTs" (a number) as extras.
     */
    @Override
    public void onReceive(Context context, Intent message) {
        // The package name plus _preferences is the file behind the default shared preferences.
        // When no notifications key is stored there, nothing is shown.
        if (!context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("notifications", false)) {
            return;
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open.putExtra("pnd", message.getStringExtra("pnd")).putExtra("action", message.getStringExtra("action"));
        String actionTs = message.getStringExtra("actionTs");
        // actionTs is added only when present, as a long. A non-numeric value makes parseLong
        // throw NumberFormatException.
        if (actionTs != null) {
            open.putExtra("actionTs", Long.parseLong(actionTs));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Creating a channel that already exists leaves just one channel with that id, so doing it
        // for each message is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "push");
        } else {
            builder = new Notification.Builder(context);
        }
        // Because the id is fixed, each message replaces the previous notification.
        // FLAG_UPDATE_CURRENT with request code 0 gives the pending intent the newest extras.
        manager.notify(1232, builder.setSmallIcon(R.drawable.icon).setContentTitle(context.getString(R.string.app_name))
                .setContentText(message.getStringExtra("message")).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
    }
}
