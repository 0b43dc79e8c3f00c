/*
 * Declares the raw native functions for the FFT routines and for allocating, accessing and freeing
 * float and short buffers, all addressed by long handles; the array accessors also receive the
 * wrapper object that owns the handle.
 */
package com.ixtenix.fftw3;

public class JFFTWJNI {

	public final static native void forward(long input, int which_effect,
			long buf, long result_peak_index);

	public final static native void fft(long this1, int nc, int i_offset,
			int sample_count, long buf, int b_offset, long outbuf);

	/**
	 * Each handle from new_FloatArray or new_ShortArray must reach the matching delete function
	 * exactly once; the wrappers' delete methods enforce that.
	 */
	public final static native long new_FloatArray(int nelements);

	public final static native void delete_FloatArray(long jarg1);

	public final static native float FloatArray_getitem(long jarg1,
			FloatArray jarg1_, int jarg2);

	public final static native void FloatArray_setitem(long jarg1,
			FloatArray jarg1_, int jarg2, float jarg3);

	public final static native long FloatArray_cast(long jarg1, FloatArray jarg1_);

	public final static native long new_ShortArray(int nelements);
	
	public final static native void delete_ShortArray(long jarg1);

	public final static native void ShortArray_setitem(long jarg1, ShortArray jarg1_, int jarg2, short jarg3);

	public final static native long ShortArray_cast(long jarg1, ShortArray jarg1_);
}
