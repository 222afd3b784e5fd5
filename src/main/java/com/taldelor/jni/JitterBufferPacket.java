package com.taldelor.jni;

/**
 * One packet going into or out of the native jitter buffer.
 */
public class JitterBufferPacket {
    /**
     * Fields mirror speexdsp's JitterBufferPacket; only the first len bytes of data count.
     */
    public byte[] data;
    public int len;
    public int timestamp;
    public int span;
    public int sequence;
}
