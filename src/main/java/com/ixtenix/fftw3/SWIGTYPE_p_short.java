/*
 * Wraps the address of a native short buffer in an opaque handle; pointerOf turns a null handle
 * into address 0.
 */
package com.ixtenix.fftw3;

public final class SWIGTYPE_p_short {
	private long pointer;

	protected SWIGTYPE_p_short(long pointer) {
		this.pointer = pointer;
	}

	protected SWIGTYPE_p_short() {
		this.pointer = 0L;
	}

	protected static long pointerOf(SWIGTYPE_p_short pointerHandler) {
		return (pointerHandler == null) ? 0 : pointerHandler.pointer;
	}
}
