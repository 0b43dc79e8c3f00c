/*
 * Owns a native float buffer through a long handle: the public constructor allocates it, getItem
 * and setitem access single elements, cast exposes it as a typed pointer for the FFT calls, and
 * delete or the finalizer frees it.
 */
package com.ixtenix.fftw3;

public class FloatArray {
	protected boolean ownsMemory = true;
	private long nativeHandle;

	private FloatArray(long nativeHandle, boolean ownsHandle) {
		this.nativeHandle = nativeHandle;
	}

	@Override
	protected void finalize() {
		delete();
	}

	/**
	 * Synchronized and repeatable: clearing ownsMemory before the free and zeroing the handle
	 * after it make a second delete, or a finalize after an explicit delete, do nothing.
	 */
	public synchronized void delete() {
		if (nativeHandle != 0) {
			if (ownsMemory) {
				ownsMemory = false;
				JFFTWJNI.delete_FloatArray(nativeHandle);
			}

			nativeHandle = 0;
		}
    }

	public FloatArray(int nelements) {
		this(JFFTWJNI.new_FloatArray(nelements), true);
	}

	public final float getItem(int index) {
		// Passing this with the handle keeps the wrapper reachable during the native call, so its
		// finalizer cannot free the buffer mid-access.
		return JFFTWJNI.FloatArray_getitem(nativeHandle, this, index);
	}

	public void setitem(int index, float value) {
		JFFTWJNI.FloatArray_setitem(nativeHandle, this, index, value);
	}

	public final SWIGTYPE_p_float cast() {
		long cPtr = JFFTWJNI.FloatArray_cast(nativeHandle, this);
		return (cPtr == 0) ? null : new SWIGTYPE_p_float(cPtr);
	}
}
