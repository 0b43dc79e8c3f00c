package com.ixtenix.fftw3;

public final class NativePointerB {
	private long pointer;

	protected NativePointerB(long pointer) {
		this.pointer = pointer;
	}

	protected NativePointerB() {
		this.pointer = 0L;
	}

	protected static long pointerOf(NativePointerB pointerHandler) {
		return (pointerHandler == null) ? 0 : pointerHandler.pointer;
	}
}
