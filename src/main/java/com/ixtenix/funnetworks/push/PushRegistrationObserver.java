package com.ixtenix.funnetworks.push;

/**
 * Told by PushHandler how a push registration or unregistration ended.
 */
public interface PushRegistrationObserver {

    void onRegistered(String registrationId);

    void onUnregistered();

    void onError(String errorCode);
}
