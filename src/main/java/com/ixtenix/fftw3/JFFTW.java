package com.ixtenix.fftw3;

public class JFFTW {

	public static void forward(NativePointerB input, int which_effect,
			NativePointerB buf, NativePointerA result_peak_index) {
		JFFTWJNI.forward(NativePointerB.pointerOf(input), which_effect,
				NativePointerB.pointerOf(buf), NativePointerA.pointerOf(result_peak_index));
	}

	public static void fft(NativePointerB input, int nc, int i_offset, int sample_count, NativePointerB buf, int b_offset, NativePointerA out) {
		
		JFFTWJNI.fft(NativePointerB.pointerOf(input), nc, i_offset,
				sample_count, NativePointerB.pointerOf(buf), b_offset, NativePointerA.pointerOf(out));
	}
}
