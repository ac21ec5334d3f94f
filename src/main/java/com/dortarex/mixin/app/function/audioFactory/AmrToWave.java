package com.dortarex.mixin.app.function.audioFactory;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Converts the WAV files AudioFactory writes (16-bit mono PCM, 8 kHz) to AMR-NB files
 * ("#!AMR\n" followed by the encoded 20 ms frames), with the platform's AMR-NB encoder.
 */
public class AmrToWave {

	private static final String AMR_HEADER = "#!AMR\n";
	/** One AMR-NB frame: 160 samples of 16 bit = 20 ms at 8 kHz. */
	private static final int FRAME_BYTES = 320;
	private static final int BIT_RATE = 12200;
	private static final long TIMEOUT_US = 10000;

	/**
	 * Encodes wavPath into amrPath.
	 *
	 * @throws IOException when the WAV is not 16-bit mono 8 kHz PCM, or on a read, write or
	 *             encoder failure
	 */
	public static void wav2amr(String wavPath, String amrPath) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(wavPath));
		OutputStream out = null;
		MediaCodec codec = null;
		try {
			long remaining = readWaveHeader(in);

			MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB,
					AudioFactory.SAMPLE_RATE, AudioFactory.CHANNELS);
			format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			out = new FileOutputStream(amrPath);
			out.write(AMR_HEADER.getBytes("US-ASCII"));

			byte[] frame = new byte[FRAME_BYTES];
			long presentationUs = 0;
			boolean inputDone = false;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			while (true) {
				if (!inputDone) {
					int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
					if (inIndex >= 0) {
						if (remaining <= 0) {
							codec.queueInputBuffer(inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							// the last, short frame is padded with silence
							int n = (int) Math.min(FRAME_BYTES, remaining);
							Arrays.fill(frame, (byte) 0);
							in.readFully(frame, 0, n);
							remaining -= n;
							ByteBuffer buffer = codec.getInputBuffer(inIndex);
							buffer.clear();
							buffer.put(frame);
							codec.queueInputBuffer(inIndex, 0, FRAME_BYTES, presentationUs, 0);
							presentationUs += 20000;
						}
					}
				}
				int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (outIndex >= 0) {
					if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
						ByteBuffer buffer = codec.getOutputBuffer(outIndex);
						byte[] encoded = new byte[info.size];
						buffer.position(info.offset);
						buffer.get(encoded);
						out.write(encoded);
					}
					codec.releaseOutputBuffer(outIndex, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						break;
					}
				}
			}
		} catch (EOFException e) {
			throw new IOException("WAV data shorter than its header says: " + wavPath);
		} catch (IllegalStateException e) {
			throw new IOException("AMR encoder failed: " + e);
		} finally {
			if (codec != null) {
				try {
					codec.stop();
				} catch (IllegalStateException e) {
					// not started
				}
				codec.release();
			}
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Checks the RIFF/WAVE header and stops at the start of the sample data.
	 *
	 * @return the length of the sample data in bytes
	 */
	private static long readWaveHeader(DataInputStream in) throws IOException {
		byte[] id = new byte[4];
		in.readFully(id);
		readLe(in, 4);
		byte[] wave = new byte[4];
		in.readFully(wave);
		if (!"RIFF".equals(new String(id, "US-ASCII")) || !"WAVE".equals(new String(wave, "US-ASCII"))) {
			throw new IOException("not a WAV file");
		}
		boolean formatOk = false;
		while (true) {
			in.readFully(id);
			long size = readLe(in, 4);
			String chunk = new String(id, "US-ASCII");
			if ("fmt ".equals(chunk)) {
				int audioFormat = (int) readLe(in, 2);
				int channels = (int) readLe(in, 2);
				long sampleRate = readLe(in, 4);
				readLe(in, 4); // byte rate
				readLe(in, 2); // block align
				int bits = (int) readLe(in, 2);
				in.skipBytes((int) size - 16);
				formatOk = audioFormat == 1 && channels == AudioFactory.CHANNELS
						&& sampleRate == AudioFactory.SAMPLE_RATE && bits == AudioFactory.BITS_PER_SAMPLE;
			} else if ("data".equals(chunk)) {
				if (!formatOk) {
					throw new IOException("WAV is not 16-bit mono 8 kHz PCM");
				}
				return size;
			} else {
				in.skipBytes((int) size);
			}
		}
	}

	private static long readLe(DataInputStream in, int bytes) throws IOException {
		long value = 0;
		for (int i = 0; i < bytes; i++) {
			value |= (long) in.readUnsignedByte() << (8 * i);
		}
		return value;
	}
}
