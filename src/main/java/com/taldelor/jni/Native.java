/*
 * Declares the JNI entry points of the native library ailiao, which is loaded when the class is
 * first used. Create and init calls return a long handle; the caller passes it to every later call
 * on that object and releases it with the matching destroy. The echo-canceller and model calls
 * take no handle. Single-element int arrays carry values in both directions where the native side
 * reports a length, offset or control value.
 */
package com.taldelor.jni;

/**
 * The native audio library: Opus codec, speexdsp jitter buffer, resampler and echo canceller.
 */
public class Native {
    static {
        // If the library is missing or cannot be linked, UnsatisfiedLinkError is thrown here, and
        // later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("ailiao");
    }

    // Opus
    public static native long ailiaoEncoderCreate(int sampleRate, int channels, int application);

    public static native int ailiaoEncoderCtl(long encoder, int request, int value);

    public static native int ailiaoEncode(long encoder, short[] pcm, int frameSize, byte[] data, int maxDataBytes);

    public static native void ailiaoEncoderDestroy(long encoder);

    public static native long ailiaoDecoderCreate(int sampleRate, int channels);

    public static native int ailiaoDecodeFloat(long decoder, byte[] data, int len, float[] pcm, int frameSize, int decodeFec);

    public static native void ailiaoDecoderDestroy(long decoder);

    public static native int ailiaoPacketGetFrames(byte[] data, int len);

    public static native int ailiaoPacketGetSamplesPerFrame(byte[] data, int sampleRate);

    // speexdsp jitter buffer
    public static native long ailiao_buffer_init(int step);

    public static native void ailiao_buffer_put(long buffer, JitterBufferPacket packet);

    public static native int ailiao_buffer_get(long buffer, JitterBufferPacket packet, int span, int[] startOffset);

    public static native int ailiao_buffer_get_pointer_timestamp(long buffer);

    public static native void ailiao_buffer_tick(long buffer);

    public static native int ailiao_buffer_ctl(long buffer, int request, int[] value);

    public static native int ailiao_buffer_update_delay(long buffer, JitterBufferPacket packet, int[] startOffset);

    public static native void ailiao_buffer_destroy(long buffer);

    // speexdsp resampler
    public static native long ailiao_resampler_init(int channels, int inRate, int outRate, int quality);

    /**
     * inLen and outLen go in as the available sample counts and, as in speexdsp, come back as the
     * counts consumed and produced.
     */
    public static native int ailiao_resampler_process_int(long resampler, int channel, short[] in, int[] inLen, short[] out, int[] outLen);

    public static native void ailiao_resampler_destroy(long resampler);

    // echo canceller and preprocessor (VAD)
    public static native void ailiaoCreate(int sampleRate, int frameSize);

    public static native void ailiaoReset();

    public static native void ailiaoBufferFarend(short[] farend, int len);

    public static native int ailiaoProcess(short[] neared, short[] playback, short[] out, int len, int disableAec);

    // device models
    public static native boolean ailiaoSupportedModels(byte[] model, int len);

    public static native void ailiaoSettings(byte[] model, int len, int[] settings);
}
