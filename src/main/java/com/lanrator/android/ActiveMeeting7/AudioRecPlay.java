/*
 * Captures microphone audio as 8 kHz, 16-bit mono PCM on a background thread and passes each frame
 * to the activity's native capture hook. It also plays received PCM through a voice-call stream
 * track, which is created the first time playBuffer runs. Both directions post a 0–100 peak volume
 * to the activity's handler. Construction loads the saved config and pushes the echo-cancellation
 * and algorithm settings to the native side. startVoice, stopVoice, playBuffer and end are
 * synchronized on this instance, and end stops capture before releasing the track.
 */
package com.lanrator.android.ActiveMeeting7;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;

import com.lanrator.android.domain.ConfigEntity;
import com.lanrator.android.domain.ConfigService;

public class AudioRecPlay {
	/**
	 * 8000 samples/s × 2 bytes × 0.02 s = 320 bytes per frame, which is 160 samples.
	 */
	private static final int RATE = 8000, FRAME = 320;	// 20ms, 16-bit mono
	private final ActiveMeeting7Activity act;
	private ConfigEntity config;
	private AudioRecord recorder = null;
	private AudioTrack track = null;
	private Thread recThread = null;
	private volatile boolean recording = false;

	public AudioRecPlay(ActiveMeeting7Activity act) {
		this.act = act;
		setParams();
	}

	public synchronized void startVoice() {
		if (recording)
			return;
		// The buffer is at least four frames (1280 bytes), even when the platform minimum is
		// smaller.
		int size = Math.max(FRAME * 4, AudioRecord.getMinBufferSize(RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		// If the recorder fails to initialize, it is released and capture does not start;
		// recording stays false, so a later call can try again.
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			recorder.release();
			recorder = null;
			return;
		}
		recording = true;
		// Held in a final local so the thread keeps reading this recorder after stopVoice nulls
		// the field.
		final AudioRecord rec = recorder;
		recThread = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[FRAME];
				rec.startRecording();
				while (recording) {
					int n = rec.read(buf, 0, FRAME);
					// A zero or negative return from read, which is an error code, ends the
					// capture loop.
					if (n <= 0)
						break;
					act.nativeRawVoiceCaptured(buf, n);
					sendVolume("RecorderVolumeData", buf, n);
				}
			}
		});
		recThread.start();
	}

	public synchronized void stopVoice() {
		// Clearing the flag first lets the loop finish; join then waits up to one second before
		// the recorder is stopped and released.
		recording = false;
		if (recThread != null) {
			try {
				recThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recThread = null;
		}
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	public synchronized void playBuffer(byte[] data, int len) {
		// The track is built once and reused until end() releases it.
		if (track == null) {
			int size = Math.max(FRAME * 4, AudioTrack.getMinBufferSize(RATE,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			track.play();
		}
		track.write(data, 0, len);
		sendVolume("PlayVolumeData", data, len);
	}

	private static void sendVolume(String cmd, byte[] pcm, int len) {
		int peak = 0;
		// Reads little-endian 16-bit samples and skips an odd trailing byte; for example, bytes
		// 0x00,0x80 form -32768, whose absolute value 32768 maps to 100.
		for (int i = 0; i + 1 < len; i += 2)
			peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("CMD", cmd);
		// Scales the peak to a percentage: a peak of 16384 gives 16384 × 100 / 32768 = 50.
		bundle.putInt("VOLUME", peak * 100 / 32768);
		msg.setData(bundle);
		ActiveMeeting7Activity.mHandler.sendMessage(msg);
	}

	public void setParams() {
		config = ConfigService.LoadConfig(act);
		setAECEnable(config.isAECEnable);
		setAudioAlgorithm(config.audioAlgorithm);
	}

	public void setAECEnable(Boolean enable) {
		config.isAECEnable = enable;
		// FRAME / 2 = 160, the number of samples in one frame.
		act.nativeEnableAEC(enable ? 1 : 0, config.echoTime, FRAME / 2);
	}

	public void setAudioAlgorithm(int index) {
		config.audioAlgorithm = index;
		ActiveMeeting7Activity.nativeSetAudioAlgorithm(index);
	}

	public synchronized void end() {
		// Capture is stopped before the playback track is torn down.
		stopVoice();
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}
}
