/*
 * Singleton that owns the device's audio routing, capture and playback objects. init stores the
 * context, takes the top QualityConfig or falls back to per-model native defaults, checks
 * echo-cancel support, turns on the speakerphone with the configured mode and frees any existing
 * devices. It must run before the getters, which build the AudioRecord and AudioTrack lazily from
 * those settings. When echo cancelling is supported, recording uses the voice-communication source
 * with an AcousticEchoCanceler on its session, and the track joins that same session. release
 * tears everything down so that the next getter call rebuilds it.
 */
package com.taldelor.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.taldelor.jni.Native;
import com.taldelor.set.Globals;
import com.taldelor.set.QualityConfig;
import com.taldelor.set.QualityConfigManager;

@TargetApi(16)
public class AudioEngine {
	private Context context;
	private AudioManager audioManager;

	/**
	 * When AEC is supported, building the track may also build the recorder, because the track
	 * needs the recorder's session id.
	 */
	public AudioTrack getAudioTrack() {
		if (audioTrack == null) {
			createAudioTrack(settings.streamType);
		}
		return audioTrack;
	}

	/**
	 * Normally already set by init; this fallback still depends on the context that init stores.
	 */
	public AudioManager getAudioManager() {
		if (audioManager == null) {
			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
		}
		return audioManager;
	}

	public AudioRecord getAudioRecord() {
		if (audioRecord == null) {
			createAudioRecord(settings.mic);
		}
		return audioRecord;
	}

	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	private AcousticEchoCanceler echoCanceler;
	/**
	 * Set by refreshAecSupport. It decides the recording source, the shared session and whether an
	 * echo canceler is attached.
	 */
	public boolean aecSupported = false;
	private QualityConfig settings;

	public enum AudioEffect {
		EchoCanceler
	}

	private static boolean isSdkSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * True only on API 16 or later, with Build.MODEL accepted by the native model check and a
	 * platform echo canceler available. The result comes from the final availability call.
	 */
	public static boolean isEchoCancelerSupported() {
		if (!isSdkSupported()) {
			return false;
		}

		byte[] phoneModel = Build.MODEL.getBytes();
		boolean supported = Native.ailiaoSupportedModels(phoneModel, phoneModel.length);

		if (!supported) {
			return false;
		}

		AcousticEchoCanceler.isAvailable();
		NoiseSuppressor.isAvailable();
		AutomaticGainControl.isAvailable();

		return AcousticEchoCanceler.isAvailable();
	}

	/**
	 * Returns false when AEC is unsupported, no recorder exists, the effect is unavailable, or a
	 * canceler was already created. release clears the canceler, so a rebuilt recorder can get a
	 * new one.
	 */
	public boolean enableEffect(AudioEffect type) {
		if (!aecSupported || audioRecord == null) {
			return false;
		}
		final int audioSession = audioRecord.getAudioSessionId();
		switch (type) {
		case EchoCanceler:
			if (AcousticEchoCanceler.isAvailable() && echoCanceler == null) {
				echoCanceler = AcousticEchoCanceler.create(audioSession);
				echoCanceler.setEnabled(true);
			} else
				return false;
			break;
		}
		return true;
	}

	/**
	 * Stops and frees the effect, recorder and track and clears their fields, so the lazy getters
	 * build new ones. Passing true also drops the singleton.
	 */
	public void release(boolean destroy) {
		// The effect is disabled and released before the recorder whose session it is attached to.
		if (aecSupported && echoCanceler != null) {
			echoCanceler.setEnabled(false);
			echoCanceler.release();
			echoCanceler = null;
		}
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
		if (audioTrack != null) {
			// The track is flushed before stop, so audio still queued is discarded rather than
			// played.
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
		// After destroy, getInstance builds a fresh engine, which needs init again.
		if (destroy) {
			instance = null;
		}
	}

	private static AudioEngine instance;

	public static synchronized AudioEngine getInstance() {
		if (instance == null) {
			instance = new AudioEngine();
		}
		return instance;
	}

	public void init(Context ctx) {
		context = ctx;
		audioManager = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);

		settings = QualityConfigManager.getInstance().getTopConfig();

		if (settings == null) {
			byte[] phoneModel = Build.MODEL.getBytes();
			int[] ailiaoSettings = new int[3];
			// The native call fills three ints, used below in order as audio mode, stream type and
			// mic source.
			Native.ailiaoSettings(phoneModel, phoneModel.length, ailiaoSettings);
			settings = new QualityConfig();
			settings.audioType = ailiaoSettings[0];
			settings.streamType = ailiaoSettings[1];
			settings.mic = ailiaoSettings[2];
		}

		// set thread priority
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// AEC support is refreshed before any device is built, because both builders read
		// aecSupported.
		refreshAecSupport();
		enableSpeakerphone(0.8f);
		// Frees devices built under earlier settings, so the getters rebuild them with the new
		// config.
		release(false);
	}

	private void applyAudioMode() {
		if (audioManager == null) {
			return;
		}
		// A configured mode equal to AudioManager.ERROR leaves the current mode unchanged.
		if (settings.audioType != AudioManager.ERROR) {
			audioManager.setMode(settings.audioType);
		}
	}

	/**
	 * Returns false only when no AudioManager has been obtained yet.
	 */
	public boolean enableSpeakerphone(float volume) {
		if (this.audioManager == null) {
			return false;
		}
		audioManager.setSpeakerphoneOn(true);
		applyAudioMode();

		return true;
	}

	public void createAudioRecord(int mic) {
		int minBufferSize = 0;
		// Takes the first listed rate with a positive minimum buffer and doubles that buffer. For
		// example, a minimum of 640 at 8000 Hz gives 1280 bytes.
		for (int sampleRate : new int[] { 8000, 11025, 16000, 22050, 44100 }) {
			minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (minBufferSize > 0) {
				recordSampleRate = sampleRate;
				recordBufferSize = minBufferSize * 2;
				break;
			}
		}
		int micSource = mic;
		// With AEC, the configured mic is ignored in favour of the voice-communication source.
		if (aecSupported) {
			micSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}
		audioRecord = new AudioRecord(micSource, recordSampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				recordBufferSize);

		// Logs only when this call created a new echo canceler.
		if (enableEffect(AudioEffect.EchoCanceler)) {
			Globals.logInfo(this,
					"init aec audio effects " + echoCanceler.getEnabled());
		}
	}

	public void createAudioTrack(int streamType) {
		int minBufferSize = 0;

		for (int sampleRate : new int[] { 8000, 11025, 16000, 22050, 44100 }) {
			minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (minBufferSize > 0) {
				trackSampleRate = sampleRate;
				int bufferSize = minBufferSize * 2;
				// The doubled buffer is rounded up to a multiple of 320. A minimum of 700 gives
				// 1400, then ceil(4.375) = 5, so 1600.
				trackBufferSize = (int) Math.ceil(bufferSize / 320.0) * 320;
				break;
			}
		}

		// With AEC, playback shares the recorder's audio session, so the recorder is built first
		// if needed.
		if (aecSupported) {
			if (audioRecord == null) {
				createAudioRecord(settings.mic);
			}
			audioTrack = new AudioTrack(streamType, trackSampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					trackBufferSize, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
		} else {
			audioTrack = new AudioTrack(streamType, trackSampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					trackBufferSize, AudioTrack.MODE_STREAM);
		}
	}

	public boolean refreshAecSupport() {
		aecSupported = isEchoCancelerSupported();
		return aecSupported;
	}

	/**
	 * These stay 0 until a builder finds a rate; if no rate qualifies, the earlier values remain.
	 */
	private int recordSampleRate = 0;
	private int trackSampleRate = 0;

	int recordBufferSize = 0;
	int trackBufferSize = 0;
}
