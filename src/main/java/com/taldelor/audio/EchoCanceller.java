/*
 * Echo-cancels captured frames of 160 samples through native routines and gathers two output
 * frames into one block of 320 samples. init creates the native state; onStart clears the buffers
 * and resets the native state for a new session. When hardware echo cancellation is off, playback
 * frames given to onSamples feed the far-end reference. processSamples records the hardware mode
 * and then runs process.
 */
package com.taldelor.audio;

import com.taldelor.jni.Native;

import java.util.LinkedList;

public class EchoCanceller implements AudioProcessor {

    private final Object lock = new Object();

    protected LinkedList<short[]> queue = new LinkedList<short[]>();

    /**
     * Number of voice frames already in outputBuffer; it is 0 or 1 between calls.
     */
    private int frameCount;

    /**
     * Collects two processed 160-sample frames before they are handed out
     */
    private short[] outputBuffer;
    private short[] farendBuffer;

    private int hardwareAecMode;
    public void init() {
        frameCount = 0;
        outputBuffer = new short[320 ];
        farendBuffer = new short[160 ];

        Native.ailiaoCreate(8000, 160);
        Native.ailiaoReset();
    }


    @Override
    public void onStart(){
        frameCount = 0 ;
        outputBuffer = new short[320 ];
        farendBuffer = new short[160 ];
        Native.ailiaoReset();
    }

    @Override
    public void onSamples(short[] playback){
        if(hardwareAecMode == 0) {
            // The previous contents of farendBuffer go to the native side before the new playback
            // is copied in, so the reference lags one call behind. Playback must be at most 160
            // samples long.
            Native.ailiaoBufferFarend(farendBuffer, farendBuffer.length);
            if(playback.length > 0) {
                System.arraycopy(playback, 0, farendBuffer, 0, playback.length);
            }
        }
    }

    /**
     * Processes one captured frame; returns true once 320 processed samples have been written to aecNeared.
     */
    public Boolean process(short[] neared, short[] aecNeared, short[] playbuffer, int disableAecFlag) {
        short[] output = new short[160];
        int vadflag = Native.ailiaoProcess(neared, playbuffer, output, output.length, disableAecFlag);
        // Only frames that the native call flags with 1 are kept. With flags 1, 0, 1, the third
        // call returns true with the first and third outputs.
        if (vadflag == 1) {
            System.arraycopy(output, 0, outputBuffer, frameCount * 160, output.length);
            frameCount +=1;

        }
        if (frameCount == 2 ){
            frameCount = 0;
            System.arraycopy(outputBuffer, 0, aecNeared, 0, 320);
            return true;
        }
        return false;
    }


    /**
     * Clears the pending queue
     */
    @Override
    public void onStop() {
        synchronized (lock) {
            queue.clear();
        }
    }

    @Override
    public Boolean processSamples(short[] neared, short[] aecNeared, boolean enableHardwareAecFlag) {

        // Recomputed on every call, so onSamples follows the mode of the latest processSamples
        // call.
        hardwareAecMode = 0;
        if( enableHardwareAecFlag ) {
            hardwareAecMode = 1;
        }
        // No playback buffer is passed here; the far-end reference comes only through onSamples.
        return process(neared, aecNeared, null, hardwareAecMode);
    }
}
