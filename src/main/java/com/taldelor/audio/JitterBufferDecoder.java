/*
 * Turns received voice packets into a continuous stream of float PCM. receivePacket checks the
 * codec bits and the frame length, then stores the whole raw packet in a native jitter buffer or,
 * when that is off, in a plain queue. fillSamples later pulls packets out, re-parses the encoded
 * frame, decodes it with the native decoder and appends the PCM to outBuffer, which getOutput
 * exposes. One lock guards every native buffer call, so that receiving and filling can run on
 * different threads. Silence, loss concealment, fades and an adaptive target delay bridge gaps,
 * and the alive flag reports the end of the stream.
 */
package com.taldelor.audio;

import com.taldelor.jni.JitterBufferPacket;
import com.taldelor.jni.Native;
import com.taldelor.service.PacketStream;
import com.taldelor.set.Globals;
import com.taldelor.model.DelayController;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JitterBufferDecoder {
	public interface PacketReadyListener {
		public void onPacketReady(JitterBufferDecoder decoder);
	}

	/**
	 * Native handles freed in finalize; jitterBufferHandle is 0 when useJitterBuffer is false.
	 */
	private final long decoderHandle;
	private final long jitterBufferHandle;
	private final boolean useJitterBuffer;

	private final Object lock;

	private final DelayController delayController;
	final int codec;
	/**
	 * Pool of reusable byte arrays for frame reads in jitter-buffer mode. takePendingFrame hands
	 * one out and receivePacket puts it back.
	 */
	private final Queue<byte[]> pendingFrames = new ConcurrentLinkedQueue<byte[]>();

	private final int[] bufferInfo;

	/**
	 * Used only without the jitter buffer; null otherwise.
	 */
	private final Queue<JitterBufferPacket> packetQueue;

	public JitterBufferDecoder(DelayController delayController, int codec,
			boolean useJitterBuffer, int fecflag) {
		this.delayController = delayController;
		this.codec = codec;
		this.useJitterBuffer = useJitterBuffer;
		// The field initializer sets frameSize to 160 before this body runs, so it becomes 960
		// samples. outBuffer and pcmBuffer below are sized from it.
		frameSize *= 6;
		int sampleRate = 8000;
		decoderHandle = Native.ailiaoDecoderCreate(sampleRate, 1);

		if (useJitterBuffer) {
			lock = new Object();
			bufferInfo = new int[1];
			packetQueue = null;
			// The step of 80 matches receivePacket's timestamp of 80 per sequence number and the
			// 80 passed to buffer_get.
			jitterBufferHandle = Native.ailiao_buffer_init(80);
			int[] tmp = { 800 };
			Native.ailiao_buffer_ctl(jitterBufferHandle, 0, tmp);
		} else {
			packetQueue = new ConcurrentLinkedQueue<JitterBufferPacket>();
			// handle 0: the native buffer calls below do nothing and find no packet
			jitterBufferHandle = 0;
			lock = new Object();
			bufferInfo = null;
		}

		outBuffer = new float[frameSize * 2];
		pcmBuffer = new float[frameSize];

		// The fade tables cover only the first 160 samples of a decoded frame. fadeIn rises from 0
		// toward 1, and fadeOut is the same curve reversed.
		fadeIn = new float[160];
		fadeOut = new float[160];

		// pi / 320: a quarter sine period over 160 samples
		float fadeStep = 0.009817477F;

		for (int i = 0; i < 160; i++) {
			fadeIn[i] = (float) Math.sin(i * fadeStep);
			fadeOut[160 - i - 1] = fadeIn[i];
		}

		Globals.logInfo(this, "Created");
	}

	/**
	 * Rewinds and skips the header byte and the first long, leaving the stream at the sequence
	 * field.
	 */
	private void readPacketHeader(PacketStream ps) {
		ps.rewind();
		ps.readByte();
		ps.readLong();
	}

	/**
	 * Also skips the sequence, leaving the stream at the frame-header long. It is used on raw
	 * packets pulled back out of the buffer.
	 */
	private void readBufferedHeader(PacketStream ps) {
		this.readPacketHeader(ps);
		ps.readLong();
	}

	public boolean receivePacket(PacketStream ps, byte[] raw,
			PacketReadyListener listener) {
		// The top three bits of the first byte carry the codec id, as RecordingThread writes it
		// with codec << 5. Only ids 0, 3 and 4 are accepted.
		int codecId = ps.readByte() >> 5 & 7;

		if (codecId != 0 && codecId != 3 && codecId != 4) {
			return false;
		}

		this.readPacketHeader(ps);

		long seq = ps.readLong();

		int frames = 0;
		int total = 0;
		byte[] tmpBuffer;
		if (useJitterBuffer) {
			tmpBuffer = this.takePendingFrame();
		} else {
			tmpBuffer = null; // read to frame each time
		}
		long frame = ps.readLong();
		// The low 13 bits of the frame header give the encoded size. Bit 8192 is the last-packet
		// flag, which fillSamples reads.
		int size = (int) (frame & 0x1fff);

		if (size > 0) {
			byte[] frameData = tmpBuffer;

			// In jitter-buffer mode the pooled array is reused if it is large enough; otherwise a
			// right-sized array is made.
			if (!useJitterBuffer || frameData.length < size) {
				frameData = new byte[size];
			}

			ps.readBytes(frameData, size);

			frames = Native.ailiaoPacketGetFrames(frameData, size);
			total = frames
					* Native.ailiaoPacketGetSamplesPerFrame(frameData, 8000);

			// Packets whose sample count is not a multiple of 320 are rejected. For example, 2
			// frames of 160 samples pass, but 3 do not.
			if (total % 320 != 0) {
				return false;
			}

			if (ps.isValid()) {
				JitterBufferPacket jp = new JitterBufferPacket();
				// The whole raw packet is stored, not the parsed frame; fillSamples parses it
				// again with readBufferedHeader.
				jp.data = raw;
				jp.len = raw.length;
				// The cast binds to seq before the multiply, so sequence 3 gives timestamp 240.
				jp.timestamp = (int) seq * 80;

				if (useJitterBuffer) {
					jp.span = total;
					jp.sequence = 0;
					synchronized (lock) {
						Native.ailiao_buffer_put(jitterBufferHandle, jp);
					}
				} else {
					jp.span = total;
					packetQueue.add(jp);
				}

				listener.onPacketReady(this);
			}
		}

		// The pooled array goes back even when the size was 0.
		if (this.useJitterBuffer) {
			this.addPendingFrame(tmpBuffer);
		}

		return true;
	}

	public void addPendingFrame(byte[] buffer) {
		pendingFrames.add(buffer);
	}

	public DelayController getDelayController() {
		return this.delayController;
	}

	/**
	 * Grows the array to exactly sz, keeping its contents.
	 */
	private void ensureOutCapacity(int sz) {
		if (sz > outBuffer.length) {
			outBuffer = Arrays.copyOf(outBuffer, sz);
		}
	}

	/**
	 * Once false, fillSamples outputs only silence.
	 */
	private boolean alive = true;

	private boolean lastPacket = false;
	/**
	 * outPos counts valid samples in outBuffer. readPos is how many of them the caller took last
	 * time; the next fillSamples drops those.
	 */
	private int outPos;
	private int readPos = 0;
	private float[] outBuffer;
	private float[] pcmBuffer;
	private float[] fadeOut;
	private float[] fadeIn;
	float[] tempBuffer = new float[320];

	private int frameSize = 160;
	private int[] availableCount = new int[1];
	/**
	 * Counts consecutive silent or missed iterations; a successful read resets it.
	 */
	private int mCurrentDecodeCount = 0;
	/**
	 * Encoded frames already parsed but not yet decoded.
	 */
	private Queue<byte[]> mReadyPacketQueue = new ConcurrentLinkedQueue<byte[]>();

	// Drops the samples consumed by the previous call and decodes until
	// numSamples are buffered; returns the alive state from before the call.
	public boolean fillSamples(int numSamples) {
		// For example, with outPos 480 and readPos 320, the last 160 samples move to the front and
		// outPos becomes 160.
		for (int i = readPos; i < outPos; ++i) {
			outBuffer[i - readPos] = outBuffer[i];
		}
		outPos -= readPos;
		readPos = numSamples;
		// If enough samples are left over, nothing is decoded and alive stays as it is.
		if (outPos >= numSamples) {
			return alive;
		}

		// End-of-stream decisions made during this call collect here and reach alive only at the
		// end.
		boolean _alive = alive;

		while (outPos < numSamples) {
			this.ensureOutCapacity(outPos + frameSize);

			// Default output per iteration, used for silence and for decode failures.
			int count = 160;
			if (alive) {
				this.availableCount[0] = 0;
				int ts = 0;
				synchronized (lock) {
					ts = Native.ailiao_buffer_get_pointer_timestamp(jitterBufferHandle);
					Native.ailiao_buffer_ctl(jitterBufferHandle, 3,
							this.availableCount);
				}
				// In queue mode, the next queued packet's timestamp and the queue size replace the
				// native values.
				if (!useJitterBuffer && !packetQueue.isEmpty()) {
					// the plain queue's clock is the timestamp of its next packet
					ts = packetQueue.peek().timestamp;
					this.availableCount[0] = packetQueue.size();
				}

				float available = this.availableCount[0];
				// A timestamp of 0 is treated as the buffer not having started. While fewer than
				// ceil(delay) packets are available, 160 zeros are emitted up to 19 consecutive
				// times; after that, a read is attempted anyway.
				if (ts == 0) {
					if (available < Math.ceil(this.delayController.getDelay())) {
						// not enough packets buffered yet, output silence
						this.mCurrentDecodeCount += 1; // count for
														// auto-breaking if
														// it is in absence
														// of network for a
														// long time
						if (this.mCurrentDecodeCount < 20) {
							Arrays.fill(pcmBuffer, 0.0f);
							System.arraycopy(pcmBuffer, 0, outBuffer,
									outPos, count);
							outPos += count;
							continue;
						}
					}
				}
				if (mReadyPacketQueue.isEmpty()) {
					// take the next packet from the jitter buffer
					JitterBufferPacket packet = new JitterBufferPacket();
					// A 1024-byte target for the native read; in queue mode the polled packet
					// replaces it.
					packet.data = new byte[1024];
					packet.len = 1024;
					packet.timestamp = 0;
					packet.span = 0;
					packet.sequence = 0;
					int res = 0;
					synchronized (lock) {
						res = Native.ailiao_buffer_get(jitterBufferHandle,
								packet, 80, bufferInfo);
					}
					if (!useJitterBuffer && !packetQueue.isEmpty()) {
						packet = packetQueue.poll();
						res = 0;
					}
					if (res == 0) { // successfully read
						// Copies exactly len bytes, so the stream sees only this packet.
						byte[] tmp = new byte[packet.len];
						System.arraycopy(packet.data, 0, tmp, 0, packet.len);
						PacketStream ps = new PacketStream(tmp);

						this.mCurrentDecodeCount = 0; // reset the
														// auto-break counter
						this.readBufferedHeader(ps);
						lastPacket = false;
						long val = ps.readLong();
						int total = (int) (val & 0x1fff);
						// is last packet if bit is true
						this.lastPacket = (val & 8192) > 0;
						byte[] encoded = ps.readBytes(total);
						mReadyPacketQueue.add(encoded);

						// The target delay rises straight to the buffered count, otherwise it
						// decays by 1% per packet. For example, delay 4 with 2 available becomes
						// 3.96.
						if (available >= this.delayController.getDelay()) {
							this.delayController.setDelay(available);
						} else {
							this.delayController
									.setDelay(this.delayController.getDelay() * 0.99f);
						}
					} else {
						synchronized (lock) {
							Native.ailiao_buffer_update_delay(
									jitterBufferHandle, null, null);
						}
						// More than 20 consecutive misses end the stream, which triggers the
						// fade-out below.
						this.mCurrentDecodeCount += 1;
						if (this.mCurrentDecodeCount > 20) {
							_alive = false;
						}
					}
				}

				try {
					if (!mReadyPacketQueue.isEmpty()) {
						byte[] frameData = mReadyPacketQueue.poll();
						count = Native.ailiaoDecodeFloat(decoderHandle,
								frameData, frameData.length, pcmBuffer,
								frameSize, 0);

						if (mReadyPacketQueue.isEmpty()) {
							synchronized (lock) {
								Native.ailiao_buffer_update_delay(
										jitterBufferHandle, null, new int[1]);
							}
						}

						// A frame flagged as last ends the stream once it is decoded.
						if (mReadyPacketQueue.isEmpty() && lastPacket) {
							_alive = false;
						}

					} else {
						// nothing to decode, let the decoder conceal the loss
						count = Native.ailiaoDecodeFloat(decoderHandle,
								null, 0, pcmBuffer, 160, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On a decode exception, 160 samples of pcmBuffer are output as they stand.
					count = 160;
				}

				// Fades touch only the first 160 samples. The frame that ends the stream fades
				// out, and a frame decoded while the timestamp is 0 fades in.
				if (!_alive) { // fading out
					for (int i = 0; i < 160; ++i) {
						pcmBuffer[i] *= fadeOut[i];
					}
				} else if (ts == 0) { // fade in
					for (int i = 0; i < 160; ++i) {
						pcmBuffer[i] *= fadeIn[i];
					}
				}
				synchronized (lock) {
					// The buffer advances one tick per 160 decoded samples, so a 320-sample decode
					// gives two ticks.
					for (int i = count / 160; i > 0; --i) {
						Native.ailiao_buffer_tick(jitterBufferHandle);
					}
				}
			} else {
				Arrays.fill(pcmBuffer, 0.0f);
			}

			// A zero count appends nothing, and the loop tries again.
			if (count != 0) {
				System.arraycopy(pcmBuffer, 0, outBuffer, outPos, count);
				outPos += count;
			}
		}

		// Returns the state from before this call, so the call that detects the end still returns
		// true and the next one returns false.
		boolean res = alive;
		alive = _alive;
		return res;
	}

	public float[] getOutput() {
		return this.outBuffer;
	}

	private byte[] takePendingFrame() {
		byte[] frame = pendingFrames.poll();

		if (frame == null) {
			// Makes a 512-byte array when the pool is empty.
			frame = new byte[512];
		}

		return frame;
	}

	@Override
	protected final void finalize() {
		// With no jitter buffer, the buffer handle passed here is 0.
		Native.ailiaoDecoderDestroy(decoderHandle);
		Native.ailiao_buffer_destroy(jitterBufferHandle);
	}
}
