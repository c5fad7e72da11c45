/*
 * Records 8000 Hz mono 16-bit microphone audio and posts message 1 to the handler when a block's
 * loudness exceeds 75 dB, then stops and releases the recorder. The loop and pause() both lock on
 * this object, so pause() from another thread clears the recorder and the loop returns at its next
 * check.
 */
package com.rallevel.car.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * 录音检测吹气：音量超过阈值时向 handler 发送 1，然后结束
 */
public class RecordThread extends Thread {
	private static final int SAMPLE_RATE = 8000;
	private static final double BLOW_DB = 75;// 吹气阈值（分贝）
	private Handler handler;
	private AudioRecord ar;
	private int bufferSize;

	public RecordThread(Handler handler) {
		this.handler = handler;
		bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	@Override
	public void run() {
		// The buffer size is in bytes; at two bytes per 16-bit sample, this many shorts fill it.
		short[] buffer = new short[bufferSize / 2];
		synchronized (this) {
			if (ar == null)
				return;
			ar.startRecording();
		}
		while (true) {
			int n;
			synchronized (this) {
				if (ar == null)
					return;
				n = ar.read(buffer, 0, buffer.length);
			}
			if (n < 0)
				break;
			if (n > 0 && loudness(buffer, n) > BLOW_DB) {
				handler.sendEmptyMessage(1);
				break;
			}
		}
		pause();
	}

	// 平均能量换算成分贝
	private static double loudness(short[] buffer, int n) {
		long sum = 0;
		for (int i = 0; i < n; i++) {
			sum += (long) buffer[i] * buffer[i];
		}
		// Mean square in decibels. Samples all at 10000 give 10·log10(1e8) = 80 dB, above the
		// threshold; samples at 5000 give about 74 dB, below it.
		return 10 * Math.log10((double) sum / n);
	}

	public synchronized void pause() {
		if (ar != null) {
			ar.stop();
			ar.release();
			ar = null;
		}
	}
}
