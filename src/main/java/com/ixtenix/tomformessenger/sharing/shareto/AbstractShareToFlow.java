package com.ixtenix.tomformessenger.sharing.shareto;

import com.ixtenix.tomformessenger.sharing.AbstractSharingFlow;

/**
 * Base of the flows that hand the recorded video to another app.
 */
public abstract class AbstractShareToFlow extends AbstractSharingFlow implements ShareToCapableFlow {
}
