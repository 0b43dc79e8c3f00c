package com.ixtenix.funnetworks.push;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixtenix.funnetworks.util.QueueDispatcher;

import java.io.IOException;

/**
 * Registers the app with the push transport for the sender that the grid names (prefs "pnp"), and
 * unregisters it; both run on the QueueDispatcher thread and end at the observer.
 */
public class PushHandler {

    private static PushRegistrationObserver observer;

    public static void setObserver(PushRegistrationObserver observer) {
        PushHandler.observer = observer;
    }

    public static void register(final Context context) {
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
}
