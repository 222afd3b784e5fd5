/*
 * Captures microphone audio on its own thread, encodes it and sends it as UDP packets through the
 * service. The constructor picks the first recording rate with a valid buffer size, sets 20 ms
 * reads, and creates an 8 kHz native encoder, plus a resampler to 8 kHz when the rate differs. run
 * reads from the AudioEngine recorder, resamples, and hands each block to the service's shared
 * AudioProcessor; it encodes and sends only when the processor reports a ready frame. On exit it
 * stops the recorder and sends a final packet flagged as last.
 */
package com.taldelor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.taldelor.jni.Native;
import com.taldelor.service.AiLiaoService;
import com.taldelor.service.PacketStream;
import com.taldelor.set.Globals;
import com.taldelor.set.Monitor;

import java.util.LinkedList;

public class RecordingThread implements Runnable {
	private final int sampleRate_8kHz = 8000;
	/**
	 * Static, so all instances share the values set by the latest constructor.
	 */
	private static int recordRate;
	private final int encodeSampleRate;

	private final AiLiaoService service;

	private static int frameSize;

	private final long encoderHandle;
	private final long resamplerHandle;

	private final short[] readBuffer;

	private final LinkedList<byte[]> encodedQueue = new LinkedList<byte[]>();
	private final LinkedList<short[]> pendingSamples = new LinkedList<short[]>();

	private int pendingFrames;
	/**
	 * Rises by 2 per read and by 4 at the end; packet sequence numbers come from it.
	 */
	private int sampleCounter;
	private short[] frame = new short[320];
	private int packetCounter;
	private int lastSentSeq;
	private int codec;

	/**
	 * 160 samples, which is 20 ms at 8 kHz, the resampler's output.
	 */
	private final short[] resampled = new short[160];

	private byte[] encodeBuffer;
	/** 编码的尺寸 */
	private int encodedSize;

	private int recordBufferSize;
	private int channelConfig;
	private Boolean processorResult;
	/**
	 * Read from the engine singleton at construction, so later refreshAecSupport calls do not
	 * change it.
	 */
	private boolean aecEnabled = AudioEngine.getInstance().aecSupported;

	private AudioProcessor processor;

	public RecordingThread(AiLiaoService ailiaoService, int codec) {
		this.service = ailiaoService;
		this.codec = codec;
		packetCounter = 0;
		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

		this.channelConfig = channelConfig;
		this.encodeSampleRate = 16000;
		processorResult = false;
		this.processor = AiLiaoService.m_ec;
		// 2 * 16000 / 400 = 80 bytes; sendPacket always writes the whole array.
		this.encodeBuffer = new byte[2 * this.encodeSampleRate / 400];

		for (int sampleRate : new int[] { 8000, 16000, 44100, 48000 }) {
			this.recordBufferSize = AudioRecord.getMinBufferSize(sampleRate,
					channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			if (this.recordBufferSize > 0) {
				recordRate = sampleRate;
				break;
			}
		}
		// If every rate fails, the last negative size remains and construction aborts.
		if (this.recordBufferSize < 0) {
			throw new RuntimeException("No recording sample rate found");
		}
		// 20 ms per read: 8000 Hz gives 160 samples, and 16000 Hz gives 320.
		frameSize = recordRate / 50;
		readBuffer = new short[frameSize];

		encoderHandle = Native.ailiaoEncoderCreate(sampleRate_8kHz, 1, 2048);
		Native.ailiaoEncoderCtl(encoderHandle, 4006, 0);
		Native.ailiaoEncoderCtl(encoderHandle, 4002, this.encodeSampleRate);

		// resample to 8 kHz when recording at another rate
		if (recordRate != sampleRate_8kHz) {
			resamplerHandle = Native
					.ailiao_resampler_init(1, recordRate,
							sampleRate_8kHz, 3);
		} else {
			resamplerHandle = 0;
		}

		if (null != processor) {
			// Uses the same lock as the processSamples calls in run.
			synchronized (processor) {
				processor.onStart();
			}
		}
	}

	@Override
	public final void run() {
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		pendingFrames = 0;
		sampleCounter = 0;
		try {
			// Returns at once if the recorder failed to initialise; the finally block still sends
			// a last packet.
			if (AudioEngine.getInstance().getAudioRecord()
					.getState() != AudioRecord.STATE_INITIALIZED) {
				return;
			}

			Globals.logInfo(this, "start recording:");
			AudioEngine.getInstance().getAudioRecord().startRecording();
			while (!Thread.interrupted()) {
				// read audio
				int count = AudioEngine.getInstance().getAudioRecord()
						.read(readBuffer, 0, frameSize);

				if (count == AudioRecord.ERROR_INVALID_OPERATION) {
					throw new RuntimeException("" + count);
				} else if (count == AudioRecord.ERROR_BAD_VALUE) {
					throw new RuntimeException("" + count);
				}

				// resample audio
				short[] recordedShort = readBuffer;
				sampleCounter += 2;

				if (resamplerHandle != 0) {
					recordedShort = resampled;
					int[] inb = { readBuffer.length };
					int[] outb = { recordedShort.length };
					// The resampler writes into resampled. inb and outb pass the input and output
					// lengths.
					Native.ailiao_resampler_process_int(resamplerHandle, 0,
							readBuffer, inb, recordedShort, outb);
				}
				if (processor != null) {
					synchronized (processor) {
						processorResult = processor.processSamples(
								recordedShort, frame, aecEnabled);
					}
				}

				// Without a processor, processorResult stays false, so nothing is encoded.
				if (!this.processorResult) {
					continue;
				}
				// encode it
				this.encodedSize = Native.ailiaoEncode(encoderHandle, frame, 320,
						encodeBuffer, 1500);

				// send it
				if (this.encodedSize > 0) {
					this.sendPacket(false);
				}
			}

		} catch (Throwable t) {
			Globals.logError(this, "Recording error: " + t.toString());
		} finally {
			if (AudioEngine.getInstance().getAudioRecord() != null) {
				try {
					AudioEngine.getInstance().getAudioRecord().stop();
				} catch (Exception e) {
					Globals.logError(this,
							"stop Recording error: " + e.toString());
				}
			}

			// The counter also advances before the final packet.
			sampleCounter += 4;
			this.sendPacket(true);
		}
	}

	private void sendPacket(boolean lastPacket) {
		int numFrames = pendingFrames;

		pendingFrames = 0;

		// The sequence lags the counter by 4: after three reads the counter is 6, so startSeq is
		// 2.
		int startSeq = sampleCounter - 4;

		byte[] outputBuffer = new byte[1024];

		PacketStream stream = new PacketStream(outputBuffer);
		// The codec id goes in the top three bits, matching the >> 5 & 7 parse in
		// JitterBufferDecoder.
		int firstByte = this.service.getCodec() << 5;

		firstByte &= 0xff;
		outputBuffer[0] = (byte) firstByte;
		stream.rewind();
		stream.readByte(); // step over the header byte written above

		// the final packet repeats the sequence of the last one sent
		if (lastPacket) {
			startSeq = lastSentSeq;
		}
		stream.writeLong(startSeq);

		// The length field is the full encodeBuffer size, not encodedSize; bit 8192 marks the last
		// packet.
		long header = encodeBuffer.length;

		if (lastPacket) {
			header |= 8192;
		}
		stream.writeLong(header);

		stream.writeBytes(encodeBuffer);

		this.service.sendUdpMessage(outputBuffer, stream.size());

		// Running total of bytes sent; the first call stores the packet size.
		Object old = Monitor.get("monitor.single_voice_data_send").getValue();
		long value = 0L;
		if (old == null) {
			value = stream.size();
		} else {
			value = (Long) old + stream.size();
		}

		Monitor.get("monitor.single_voice_data_send").setValue(value);

		// The final packet reuses this counter value as its sequence.
		this.lastSentSeq = sampleCounter;
	}

	@Override
	protected final void finalize() {
		// The resampler exists only when the recording rate was not 8 kHz.
		if (resamplerHandle != 0) {
			Native.ailiao_resampler_destroy(resamplerHandle);
		}
		Native.ailiaoEncoderDestroy(this.encoderHandle);
	}
}
