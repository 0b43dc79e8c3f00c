package com.ixtenix.tomformessenger.sharing.shareto;

/**
 * Marks a flow that sends the files straight to another app, so the uploading state passes it on
 * to publishing.
 */
public interface ShareToCapableFlow {
}
