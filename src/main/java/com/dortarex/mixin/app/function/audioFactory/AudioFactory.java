package com.dortarex.mixin.app.function.audioFactory;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone as raw 16-bit mono PCM at 8 kHz (the AMR-NB rate) into one file.
 * Each recording appends to that file, so stopping and starting again continues it.
 * copyWaveFile turns the raw file into a WAV file.
 */
public class AudioFactory {

	static final int SAMPLE_RATE = 8000;
	static final int CHANNELS = 1;
	static final int BITS_PER_SAMPLE = 16;

	/** Sent to the handler when the microphone gives no data (e.g. the permission is refused). */
	private static final int MSG_NO_AUDIO = 300;

	private final String rawPath;
	private final Handler handler;

	private AudioRecord audioRecord;
	private Thread writer;
	private volatile boolean recording = false;

	/**
	 * @param rawPath file that receives the raw PCM
	 * @param handler gets message 300 when reading the microphone or writing the raw file fails
	 */
	public AudioFactory(String rawPath, Handler handler) {
		this.rawPath = rawPath;
		this.handler = handler;
	}

	/**
	 * Opens the microphone and starts writing; false when it could not be opened.
	 */
	public boolean startRecord() {
		if (recording) {
			return true;
		}
		stopRecord();
		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSize <= 0) {
			return false;
		}
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				releaseRecord();
				return false;
			}
			audioRecord.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecord();
			return false;
		}
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			releaseRecord();
			handler.sendEmptyMessage(MSG_NO_AUDIO);
			return true;
		}

		recording = true;
		final AudioRecord record = audioRecord;
		writer = new Thread(new Runnable() {
			@Override
			public void run() {
				writeAudio(record, bufferSize);
			}
		}, "AudioFactory");
		writer.start();
		return true;
	}

	/**
	 * Reads the microphone into the raw file until stopRecord. The file never runs ahead of the
	 * clock: a read waits until the time of the bytes already written has passed.
	 */
	private void writeAudio(AudioRecord record, int bufferSize) {
		byte[] buffer = new byte[bufferSize];
		long bytesPerSecond = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
		long started = SystemClock.elapsedRealtime();
		long written = 0;
		OutputStream out = null;
		try {
			out = new FileOutputStream(rawPath, true);
			while (recording) {
				long ahead = written - (SystemClock.elapsedRealtime() - started) * bytesPerSecond / 1000;
				if (ahead > 0) {
					try {
						Thread.sleep(ahead * 1000 / bytesPerSecond + 1);
					} catch (InterruptedException e) {
						break;
					}
					continue;
				}
				int read = record.read(buffer, 0, buffer.length);
				if (read < 0) {
					recording = false;
					handler.sendEmptyMessage(MSG_NO_AUDIO);
					break;
				}
				out.write(buffer, 0, read);
				written += read;
			}
		} catch (IOException e) {
			e.printStackTrace();
			recording = false;
			handler.sendEmptyMessage(MSG_NO_AUDIO);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stops recording and closes the microphone; the raw file is complete when this returns.
	 * Safe to call more than once.
	 */
	public void stopRecord() {
		recording = false;
		if (writer != null) {
			try {
				writer.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			writer = null;
		}
		releaseRecord();
	}

	private void releaseRecord() {
		if (audioRecord != null) {
			try {
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					audioRecord.stop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			audioRecord.release();
			audioRecord = null;
		}
	}

	/**
	 * Writes inFilename (raw PCM as recorded here) to outFilename as a WAV file.
	 */
	public void copyWaveFile(String inFilename, String outFilename) throws IOException {
		FileInputStream in = new FileInputStream(inFilename);
		OutputStream out;
		try {
			out = new FileOutputStream(outFilename);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			long dataLength = in.getChannel().size();
			writeWaveHeader(out, dataLength);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** The 44-byte RIFF/WAVE header for PCM data of the given length. */
	private static void writeWaveHeader(OutputStream out, long dataLength) throws IOException {
		long byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
		int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
		byte[] h = new byte[44];
		putAscii(h, 0, "RIFF");
		putLe(h, 4, 36 + dataLength, 4);
		putAscii(h, 8, "WAVE");
		putAscii(h, 12, "fmt ");
		putLe(h, 16, 16, 4);
		putLe(h, 20, 1, 2);
		putLe(h, 22, CHANNELS, 2);
		putLe(h, 24, SAMPLE_RATE, 4);
		putLe(h, 28, byteRate, 4);
		putLe(h, 32, blockAlign, 2);
		putLe(h, 34, BITS_PER_SAMPLE, 2);
		putAscii(h, 36, "data");
		putLe(h, 40, dataLength, 4);
		out.write(h);
	}

	private static void putAscii(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putLe(byte[] b, int at, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			b[at + i] = (byte) ((value >> (8 * i)) & 0xff);
		}
	}
}
