/*
 * Capture-side sample processor: per-frame processing plus start and stop hooks.
 */
package com.taldelor.audio;

public interface AudioProcessor {
	public Boolean processSamples(short[] in, short[] out, boolean aec);

	public void onSamples(short[] samples);

	public void onStart();

	public void onStop();
}
