/*
 * Static entry points for the native FFT routines: each unwraps its typed pointer arguments with
 * pointerOf into raw addresses and passes them, with the int arguments unchanged, to JFFTWJNI.
 */
package com.ixtenix.fftw3;

public class JFFTW {

	public static void forward(SWIGTYPE_p_short input, int which_effect,
			SWIGTYPE_p_short buf, SWIGTYPE_p_float result_peak_index) {
		JFFTWJNI.forward(SWIGTYPE_p_short.pointerOf(input), which_effect,
				SWIGTYPE_p_short.pointerOf(buf), SWIGTYPE_p_float.pointerOf(result_peak_index));
	}

	/**
	 * A pointer obtained from cast() on a ShortArray or FloatArray is valid only until that array
	 * is deleted or finalized.
	 */
	public static void fft(SWIGTYPE_p_short input, int nc, int i_offset, int sample_count, SWIGTYPE_p_short buf, int b_offset, SWIGTYPE_p_float out) {
		
		JFFTWJNI.fft(SWIGTYPE_p_short.pointerOf(input), nc, i_offset,
				sample_count, SWIGTYPE_p_short.pointerOf(buf), b_offset, SWIGTYPE_p_float.pointerOf(out));
	}
}
