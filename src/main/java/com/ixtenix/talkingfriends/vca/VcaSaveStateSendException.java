package com.ixtenix.talkingfriends.vca;

/**
 * Sending the saved coin state to the server failed.
 */
public class VcaSaveStateSendException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VcaSaveStateSendException(Exception cause) {
        super(cause);
    }
}
