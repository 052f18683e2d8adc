/*
 * Stand-in for the broadcaster server that the stream receiver library talks to, which can't be
 * had. It serves one stream on a loopback port, in ZixiClient's wire format: H.264 Annex-B
 * elementary streams, one per bitrate, and an AAC ADTS stream, stamped with 27 MHz timestamps and
 * paced in real time. It refuses an unknown stream id or a wrong password, switches bitrate at the
 * next key frame of the file asked for, and closes the connection at the end of the video.
 *
 * java -cp target/classes com.velnorel.broadcaster.Broadcaster --port 2088 --stream clip
 *     --password secret --video 400000=high.h264 --video 200000=low.h264 --audio tone.aac
 */
package com.velnorel.broadcaster;

import com.velnorel.playersdk.core.ZixiClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Broadcaster {
	private static final long TICKS_PER_SECOND = 27000000L;
	private static final int CODEC_ID_H264 = 1;
	private static final int CODEC_ID_AAC = 5;
	private static final int AAC_FRAME_SAMPLES = 1024;
	private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350};

	private final String streamId;
	private final String password;
	private final int[] bitrates;
	private final VideoTrack[] videos;
	private final AudioTrack audio;
	private ServerSocket server;

	public Broadcaster(String streamId, String password, int[] bitrates, File[] videoFiles, File audioFile)
			throws IOException {
		this.streamId = streamId;
		this.password = password;
		this.bitrates = bitrates;
		videos = new VideoTrack[videoFiles.length];
		for (int i = 0; i < videoFiles.length; i++) {
			videos[i] = new VideoTrack(Files.readAllBytes(videoFiles[i].toPath()));
		}
		audio = audioFile == null ? null : new AudioTrack(Files.readAllBytes(audioFile.toPath()));
	}

	public static void main(String[] args) throws IOException {
		int port = 0;
		String stream = null;
		String pass = "";
		List<Integer> rates = new ArrayList<>();
		List<File> files = new ArrayList<>();
		File audioFile = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
				case "--port":
					port = Integer.parseInt(value);
					break;
				case "--stream":
					stream = value;
					break;
				case "--password":
					pass = value;
					break;
				case "--video":
					int eq = value.indexOf('=');
					rates.add(Integer.parseInt(value.substring(0, eq)));
					files.add(new File(value.substring(eq + 1)));
					break;
				case "--audio":
					audioFile = new File(value);
					break;
				default:
					throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (stream == null || files.isEmpty()) {
			System.err.println("usage: --port N --stream ID [--password P] --video BITRATE=FILE... [--audio FILE]");
			System.exit(2);
		}
		int[] bitrateArray = rates.stream().mapToInt(Integer::intValue).toArray();
		Broadcaster broadcaster = new Broadcaster(stream, pass, bitrateArray, files.toArray(new File[0]), audioFile);
		System.out.println("Serving stream " + stream + " on 127.0.0.1:" + broadcaster.start(port));
	}

	/**
	 * Listens on the loopback address (0 picks a free port) and returns the port.
	 */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, "BroadcasterSession").start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "BroadcasterAccept");
		acceptor.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private int highestBitrateIndex() {
		int best = 0;
		for (int i = 1; i < bitrates.length; i++) {
			if (bitrates[i] > bitrates[best]) {
				best = i;
			}
		}
		return best;
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setTcpNoDelay(true);
			final DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			String askedStream = in.readUTF();
			String askedPassword = in.readUTF();
			if (!streamId.equals(askedStream)) {
				out.writeInt(ZixiClient.HELLO_UNKNOWN_STREAM);
			} else if (!password.equals(askedPassword)) {
				out.writeInt(ZixiClient.HELLO_WRONG_PASSWORD);
			} else {
				out.writeInt(ZixiClient.HELLO_OK);
				stream(in, out);
			}
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private void stream(final DataInputStream in, DataOutputStream out) throws IOException {
		final int[] requested = {highestBitrateIndex()};
		Thread control = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (in.readUnsignedByte() == ZixiClient.MSG_SET_BITRATE) {
						int rate = in.readInt();
						int index = rate == -1 ? highestBitrateIndex() : indexOf(rate);
						if (index >= 0) {
							requested[0] = index;
						}
					}
				} catch (IOException e) {
					// connection closed
				}
			}
		}, "BroadcasterControl");
		control.setDaemon(true);
		control.start();

		int current = requested[0];
		VideoTrack video = videos[current];
		out.writeByte(ZixiClient.MSG_VIDEO_CONFIG);
		out.writeInt(CODEC_ID_H264);
		out.writeInt(video.width);
		out.writeInt(video.height);
		writeBytes(out, video.sps);
		writeBytes(out, video.pps);
		if (audio != null) {
			out.writeByte(ZixiClient.MSG_AUDIO_CONFIG);
			out.writeInt(CODEC_ID_AAC);
			out.writeInt(audio.channels);
			out.writeInt(audio.sampleRate);
			writeBytes(out, audio.config);
		}
		writeBitrates(out, current);
		out.flush();

		long startNs = System.nanoTime();
		int videoIndex = 0;
		int audioIndex = 0;
		while (videoIndex < videos[current].frames.size()) {
			long videoPts = videoIndex * TICKS_PER_SECOND * videos[current].fpsDen / videos[current].fpsNum;
			long audioPts = audio == null || audioIndex >= audio.frames.size() ? Long.MAX_VALUE
					: audioIndex * AAC_FRAME_SAMPLES * TICKS_PER_SECOND / audio.sampleRate;
			long pts = Math.min(videoPts, audioPts);
			long waitNs = startNs + pts * 1000 / 27 - System.nanoTime();
			if (waitNs > 0) {
				try {
					Thread.sleep(waitNs / 1000000L, (int) (waitNs % 1000000L));
				} catch (InterruptedException e) {
					return;
				}
			}
			if (audioPts <= videoPts) {
				out.writeByte(ZixiClient.MSG_AUDIO_FRAME);
				out.writeLong(audioPts);
				writeBytes(out, audio.frames.get(audioIndex++));
			} else {
				int target = requested[0];
				byte[] frame = videos[current].frames.get(videoIndex).data;
				if (target != current && videoIndex < videos[target].frames.size()
						&& videos[target].frames.get(videoIndex).key) {
					// The new file's parameter sets travel in-band with its first key frame.
					current = target;
					VideoTrack next = videos[current];
					frame = concat(next.sps, next.pps, next.frames.get(videoIndex).data);
					writeBitrates(out, current);
				}
				out.writeByte(ZixiClient.MSG_VIDEO_FRAME);
				out.writeLong(videoPts);
				writeBytes(out, frame);
				videoIndex++;
			}
			out.flush();
		}
	}

	private int indexOf(int bitrate) {
		for (int i = 0; i < bitrates.length; i++) {
			if (bitrates[i] == bitrate) {
				return i;
			}
		}
		return -1;
	}

	private void writeBitrates(DataOutputStream out, int current) throws IOException {
		out.writeByte(ZixiClient.MSG_BITRATES);
		out.writeInt(bitrates.length);
		for (int rate : bitrates) {
			out.writeInt(rate);
		}
		out.writeInt(bitrates[current]);
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			all.write(part, 0, part.length);
		}
		return all.toByteArray();
	}

	private static final class VideoFrame {
		final byte[] data;
		final boolean key;

		VideoFrame(byte[] data, boolean key) {
			this.data = data;
			this.key = key;
		}
	}

	/**
	 * An H.264 Annex-B elementary stream split into access units, with its parameter sets
	 * (start code included), picture size and frame rate (25 when the SPS gives none).
	 */
	private static final class VideoTrack {
		final List<VideoFrame> frames = new ArrayList<>();
		byte[] sps;
		byte[] pps;
		int width;
		int height;
		long fpsNum = 25;
		long fpsDen = 1;

		VideoTrack(byte[] file) throws IOException {
			List<int[]> nals = new ArrayList<>();
			int start = -1;
			for (int i = 0; i + 2 < file.length; i++) {
				if (file[i] == 0 && file[i + 1] == 0 && file[i + 2] == 1) {
					int begin = i > 0 && file[i - 1] == 0 ? i - 1 : i;
					if (start >= 0) {
						nals.add(new int[]{start, begin});
					}
					start = begin;
					i += 2;
				}
			}
			if (start >= 0) {
				nals.add(new int[]{start, file.length});
			}

			ByteArrayOutputStream unit = new ByteArrayOutputStream();
			boolean unitHasSlice = false;
			boolean unitIsKey = false;
			for (int[] nal : nals) {
				int header = nal[0] + (file[nal[0] + 2] == 1 ? 3 : 4);
				int type = file[header] & 0x1F;
				boolean slice = type == 1 || type == 5;
				boolean firstSliceOfPicture = slice && header + 1 < nal[1] && (file[header + 1] & 0x80) != 0;
				if (unitHasSlice && (!slice || firstSliceOfPicture)) {
					frames.add(new VideoFrame(unit.toByteArray(), unitIsKey));
					unit.reset();
					unitHasSlice = false;
					unitIsKey = false;
				}
				byte[] bytes = Arrays.copyOfRange(file, nal[0], nal[1]);
				if (type == 7 && sps == null) {
					sps = bytes;
					parseSps(Arrays.copyOfRange(file, header + 1, nal[1]));
				} else if (type == 8 && pps == null) {
					pps = bytes;
				}
				unit.write(bytes, 0, bytes.length);
				unitHasSlice |= slice;
				unitIsKey |= type == 5;
			}
			if (unitHasSlice) {
				frames.add(new VideoFrame(unit.toByteArray(), unitIsKey));
			}
			if (sps == null || pps == null) {
				throw new IOException("no SPS/PPS in the H.264 stream");
			}
		}

		private void parseSps(byte[] rbspWithEmulation) {
			BitReader r = new BitReader(rbspWithEmulation);
			int profile = r.bits(8);
			r.bits(16);
			r.ue();
			int chromaFormat = 1;
			if (Arrays.asList(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profile)) {
				chromaFormat = r.ue();
				if (chromaFormat == 3) {
					r.bits(1);
				}
				r.ue();
				r.ue();
				r.bits(1);
				if (r.bits(1) == 1) {
					for (int i = 0; i < (chromaFormat == 3 ? 12 : 8); i++) {
						if (r.bits(1) == 1) {
							int last = 8;
							int next = 8;
							for (int j = 0; j < (i < 6 ? 16 : 64); j++) {
								if (next != 0) {
									next = (last + r.se() + 256) % 256;
								}
								last = next == 0 ? last : next;
							}
						}
					}
				}
			}
			r.ue();
			int pocType = r.ue();
			if (pocType == 0) {
				r.ue();
			} else if (pocType == 1) {
				r.bits(1);
				r.se();
				r.se();
				int cycle = r.ue();
				for (int i = 0; i < cycle; i++) {
					r.se();
				}
			}
			r.ue();
			r.bits(1);
			int widthMbs = r.ue() + 1;
			int heightMaps = r.ue() + 1;
			int frameMbsOnly = r.bits(1);
			if (frameMbsOnly == 0) {
				r.bits(1);
			}
			r.bits(1);
			int cropUnitX = chromaFormat == 1 || chromaFormat == 2 ? 2 : 1;
			int cropUnitY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
			width = widthMbs * 16;
			height = (2 - frameMbsOnly) * heightMaps * 16;
			if (r.bits(1) == 1) {
				width -= cropUnitX * (r.ue() + r.ue());
				height -= cropUnitY * (r.ue() + r.ue());
			}
			if (r.bits(1) == 1) {
				if (r.bits(1) == 1 && r.bits(8) == 255) {
					r.bits(32);
				}
				if (r.bits(1) == 1) {
					r.bits(1);
				}
				if (r.bits(1) == 1) {
					r.bits(4);
					if (r.bits(1) == 1) {
						r.bits(24);
					}
				}
				if (r.bits(1) == 1) {
					r.ue();
					r.ue();
				}
				if (r.bits(1) == 1) {
					long unitsInTick = r.bits(32) & 0xFFFFFFFFL;
					long timeScale = r.bits(32) & 0xFFFFFFFFL;
					if (unitsInTick > 0 && timeScale > 0) {
						fpsNum = timeScale;
						fpsDen = 2 * unitsInTick;
					}
				}
			}
		}
	}

	/**
	 * Reads bits and Exp-Golomb codes from a NAL payload, skipping emulation prevention bytes.
	 */
	private static final class BitReader {
		private final byte[] data;
		private int bytePos;
		private int bitPos;
		private int zeros;

		BitReader(byte[] nal) {
			ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
			for (byte b : nal) {
				if (zeros >= 2 && b == 3) {
					zeros = 0;
					continue;
				}
				zeros = b == 0 ? zeros + 1 : 0;
				rbsp.write(b);
			}
			data = rbsp.toByteArray();
		}

		int bits(int n) {
			int value = 0;
			for (int i = 0; i < n; i++) {
				int bit = bytePos < data.length ? (data[bytePos] >> (7 - bitPos)) & 1 : 0;
				value = (value << 1) | bit;
				if (++bitPos == 8) {
					bitPos = 0;
					bytePos++;
				}
			}
			return value;
		}

		int ue() {
			int leadingZeros = 0;
			while (bits(1) == 0 && leadingZeros < 32) {
				leadingZeros++;
			}
			return (int) ((1L << leadingZeros) - 1 + (leadingZeros == 0 ? 0 : bits(leadingZeros) & 0xFFFFFFFFL));
		}

		int se() {
			int code = ue();
			return (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
		}
	}

	/**
	 * An AAC ADTS stream split into raw frames, with the AudioSpecificConfig built from its first
	 * header.
	 */
	private static final class AudioTrack {
		final List<byte[]> frames = new ArrayList<>();
		int sampleRate;
		int channels;
		byte[] config;

		AudioTrack(byte[] file) throws IOException {
			int pos = 0;
			while (pos + 7 <= file.length) {
				if ((file[pos] & 0xFF) != 0xFF || (file[pos + 1] & 0xF0) != 0xF0) {
					throw new IOException("no ADTS sync word at " + pos);
				}
				int headerLength = (file[pos + 1] & 1) == 1 ? 7 : 9;
				int frameLength = ((file[pos + 3] & 0x03) << 11) | ((file[pos + 4] & 0xFF) << 3) | ((file[pos + 5] & 0xE0) >> 5);
				if (config == null) {
					int objectType = ((file[pos + 2] & 0xC0) >> 6) + 1;
					int rateIndex = (file[pos + 2] & 0x3C) >> 2;
					channels = ((file[pos + 2] & 0x01) << 2) | ((file[pos + 3] & 0xC0) >> 6);
					sampleRate = ADTS_SAMPLE_RATES[rateIndex];
					config = new byte[]{(byte) ((objectType << 3) | (rateIndex >> 1)),
							(byte) (((rateIndex & 1) << 7) | (channels << 3))};
				}
				frames.add(Arrays.copyOfRange(file, pos + headerLength, Math.min(file.length, pos + frameLength)));
				pos += frameLength;
			}
		}
	}
}
