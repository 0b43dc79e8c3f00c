package com.ixtenix.util;

/**
 * Progress of an upload: setMax gives the total, done the amount sent so far, both in the same
 * units.
 */
public interface ProgressCallback {
	void done(float bytes);

	void setMax(float max);
}
