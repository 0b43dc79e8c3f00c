/*
 * Owns a native short buffer through a long handle, like FloatArray: allocate with the
 * constructor, fill with setitem, hand cast() to the FFT calls, and free it once through delete or
 * the finalizer.
 */
package com.ixtenix.fftw3;

public class ShortArray {
	protected boolean ownsMemory = true;
	private long nativeHandle;

	private ShortArray(long nativeHandle, boolean ownsHandle) {
		this.nativeHandle = nativeHandle;
	}

	@Override
	protected void finalize() {
		delete();
	}

	/**
	 * Clearing ownsMemory first and zeroing the handle make repeated calls a no-op.
	 */
	public synchronized void delete() {
		if (nativeHandle != 0) {
			if (ownsMemory) {
				ownsMemory = false;
				JFFTWJNI.delete_ShortArray(nativeHandle);
			}

			nativeHandle = 0;
		}
    }

	public ShortArray(int nelements) {
		this(JFFTWJNI.new_ShortArray(nelements), true);
	}

	public void setitem(int index, short value) {
		JFFTWJNI.ShortArray_setitem(nativeHandle, this, index, value);
	}

	public final SWIGTYPE_p_short cast() {
		long cPtr = JFFTWJNI.ShortArray_cast(nativeHandle, this);
		return (cPtr == 0) ? null : new SWIGTYPE_p_short(cPtr);
	}
}
