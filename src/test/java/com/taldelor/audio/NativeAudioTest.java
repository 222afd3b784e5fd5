/*
 * Tests the native audio path with real signals. It checks how the echo canceller passes speech
 * and drops silence, and it sends Opus frames in the relayed packet format through
 * JitterBufferDecoder in both of its queue modes. It also checks that the decoder refuses an
 * unknown codec. A decoded tone is judged by its level and its zero crossings, so codec loss only
 * has to stay within set margins.
 */
package com.taldelor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldelor.jni.Native;
import com.taldelor.model.DelayController;
import com.taldelor.service.PacketStream;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {
    /**
     * One canceller serves the whole test, so its voice-activity state carries over from one
     * process call to the next.
     */
    private final EchoCanceller ec = new EchoCanceller();
    private final short[] block = new short[320];

    /** Feeds 160-sample frames (with silent far end, as the output thread does); returns the RMS of each block let out. */
    private double[] process(short[] pcm) {
        // There is one slot per 160-sample frame, more than can ever be let out, so 8000 samples
        // give 50 slots and the array is then cut to the blocks that actually came out.
        double[] rms = new double[pcm.length / 160];
        int n = 0;
        for (int i = 0; i + 160 <= pcm.length; i += 160) {
            // A silent far-end frame goes in before each near-end frame, so no input is removed as
            // echo.
            ec.onSamples(new short[160]);
            // The block is cleared so that a block the canceller does not write reads as silence.
            Arrays.fill(block, (short) 0);
            if (ec.processSamples(Arrays.copyOfRange(pcm, i, i + 160), block, false)) {
                rms[n++] = rms(block, 0, 320);
            }
        }
        return Arrays.copyOf(rms, n);
    }

    @Test
    public void echoCancellerLetsSpeechThroughAndDropsSilence() throws Exception {
        ec.init();
        short[] speech = Speech.get();
        // 8000 samples of silence, one second at 8 kHz, must let no block out.
        assertEquals(0, process(new short[8000]).length);
        double[] blocks = process(speech);
        // At least half of the speech's 320-sample blocks must come out.
        assertTrue(blocks.length + " blocks", blocks.length >= speech.length / 320 / 2);
        assertTrue(Arrays.stream(blocks).average().getAsDouble() > rms(speech, 0, speech.length) / 2);
        // Half a second of silence, whose output is ignored, lets the gate close before silence is
        // checked again.
        process(new short[4000]); // VAD hangover
        assertEquals(0, process(new short[8000]).length);
    }

    @Test
    public void opusVoiceComesBackThroughTheJitterBufferOrThePlainQueue() {
        opusVoiceComesBack(true);
        opusVoiceComesBack(false);
    }

    private void opusVoiceComesBack(boolean useJitterBuffer) {
        // encoded as RecordingThread encodes
        long enc = Native.ailiaoEncoderCreate(8000, 1, 2048);
        Native.ailiaoEncoderCtl(enc, 4006, 0);
        Native.ailiaoEncoderCtl(enc, 4002, 16000);
        JitterBufferDecoder dec = new JitterBufferDecoder(new DelayController(), 4, useJitterBuffer, 0);
        int n = 10;
        short[] tone = new short[320 * n];
        // This is a 440 Hz tone at amplitude 8000, so each 320-sample frame holds 17.6 cycles,
        // about 35 sign changes.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        for (int p = 0; p < n; p++) {
            byte[] data = new byte[80];
            // Each 320-sample frame must encode to exactly 80 bytes.
            assertEquals(80, Native.ailiaoEncode(enc, Arrays.copyOfRange(tone, p * 320, p * 320 + 320), 320, data, 1500));
            // Uses codec 4, with the sequence number stepping by 4 per packet and the last packet
            // flagged.
            byte[] raw = relayed(4, 4 * p, data, p == n - 1);
            assertTrue(dec.receivePacket(new PacketStream(raw), raw, d -> { }));
        }
        Native.ailiaoEncoderDestroy(enc);
        double inRms = rms(tone, 0, 320);
        int inCrossings = crossings(tone);
        for (int b = 0; b < n; b++) {
            assertTrue(dec.fillSamples(320));
            float[] f = dec.getOutput();
            short[] out = new short[320];
            for (int i = 0; i < 320; i++) out[i] = (short) (f[i] * 32767);
            if (b == 0 || b == n - 1) continue; // faded in / out
            // The level must be within a fifth of the input's and the crossings within 2, which
            // checks loudness and pitch together.
            assertEquals("block " + b, inRms, rms(out, 0, 320), inRms / 5);
            assertEquals("block " + b, inCrossings, crossings(out), 2);
        }
        assertFalse(dec.fillSamples(320)); // the last packet ended the stream
    }

    @Test
    public void unknownCodecIsRefused() {
        JitterBufferDecoder dec = new JitterBufferDecoder(new DelayController(), 4, true, 0);
        byte[] raw = relayed(2, 0, new byte[80], false);
        // With codec 2 in the header, receivePacket must return false.
        assertFalse(dec.receivePacket(new PacketStream(raw), raw, d -> { }));
    }

    /** A voice packet as the server relays it: codec << 5, speaker session, sequence, size (0x2000 on the last), data. */
    private static byte[] relayed(int codec, int seq, byte[] data, boolean last) {
        byte[] buf = new byte[128];
        // The codec sits in the top three bits, so codec 4 gives 0x80 and codec 2 gives 0x40.
        buf[0] = (byte) (codec << 5);
        PacketStream ps = new PacketStream(buf);
        // Reading the header byte moves past it, so the fields are written after it.
        ps.readByte();
        // The speaker session is 7.
        ps.writeLong(7);
        ps.writeLong(seq);
        ps.writeLong(data.length | (last ? 0x2000 : 0));
        ps.writeBytes(data);
        // The 128-byte buffer is cut to ps.size(), the bytes actually written.
        return Arrays.copyOf(buf, ps.size());
    }

    private static double rms(short[] s, int from, int to) {
        double e = 0;
        for (int i = from; i < to; i++) e += s[i] * (double) s[i];
        return Math.sqrt(e / (to - from));
    }

    private static int crossings(short[] s) {
        int z = 0;
        // Only the first 320 samples are checked, and a zero sample counts as positive.
        for (int i = 1; i < 320; i++) if ((s[i] >= 0) != (s[i - 1] >= 0)) z++;
        return z;
    }
}
