package com.ixtenix.fftw3;

public final class NativePointerA {
	private long pointer;

	protected NativePointerA(long pointer) {
		this.pointer = pointer;
	}

	protected NativePointerA() {
		this.pointer = 0L;
	}

	protected static long pointerOf(NativePointerA pointerHandler) {
		return (pointerHandler == null) ? 0 : pointerHandler.pointer;
	}
}
