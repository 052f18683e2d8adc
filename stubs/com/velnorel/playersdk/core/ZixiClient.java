/*
 * Stand-in for the stream receiver library's Java face, which can't be had. It connects over TCP
 * to the broadcaster stand-in (com.velnorel.broadcaster.Broadcaster), presents the stream id and
 * password, and hands the player the stream's configuration, frames (27 MHz timestamps) and
 * bitrates, each held for the connect call's buffer length first.
 *
 * The wire, in java.io.DataOutputStream encoding: the client sends its stream id and password
 * (writeUTF each) and reads an int status (HELLO_*). Then the server sends messages, a type byte
 * each: MSG_VIDEO_CONFIG (codec id, width, height: ints; sps, pps: int length + bytes),
 * MSG_AUDIO_CONFIG (codec id, channels, sample rate: ints; config: int length + bytes),
 * MSG_BITRATES (int count, that many ints, the current one), MSG_VIDEO_FRAME and MSG_AUDIO_FRAME
 * (long pts, int length + bytes). The client sends MSG_SET_BITRATE (int bitrate, -1 for
 * automatic). The server closes the connection at the end of the stream.
 */
package com.velnorel.playersdk.core;

import com.velnorel.playersdk.ZixiError;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class ZixiClient {
	public static final int HELLO_OK = 0;
	public static final int HELLO_UNKNOWN_STREAM = 1;
	public static final int HELLO_WRONG_PASSWORD = 2;

	public static final int MSG_VIDEO_CONFIG = 1;
	public static final int MSG_AUDIO_CONFIG = 2;
	public static final int MSG_BITRATES = 3;
	public static final int MSG_VIDEO_FRAME = 4;
	public static final int MSG_AUDIO_FRAME = 5;
	public static final int MSG_SET_BITRATE = 1;

	private static final int CONNECT_TIMEOUT_MS = 5000;

	public interface Listener {
		void onConnected();

		void onVideoConfig(int codecId, int width, int height, byte[] sps, byte[] pps);

		void onAudioConfig(int codecId, int channelCount, int sampleRate, byte[] config);

		void onBitrates(int[] bitrates, int currentBitrate);

		void onVideoFrame(long pts, byte[] data);

		void onAudioFrame(long pts, byte[] data);

		/**
		 * Last call of a session: a ZixiError code.
		 */
		void onDisconnected(int error);
	}

	private static final class Delivery {
		final long atNs;
		final Runnable action;

		Delivery(long atNs, Runnable action) {
			this.atNs = atNs;
			this.action = action;
		}
	}

	private final Listener listener;
	private final LinkedBlockingQueue<Delivery> deliveries = new LinkedBlockingQueue<>();
	private volatile boolean connected;
	private volatile boolean stopped;
	private volatile Socket socket;
	private DataOutputStream out;
	private Thread reader;
	private Thread deliverer;
	private long bufferNs;

	private long connectedAtNs;
	private long bytesReceived;
	private volatile long bitrate;
	private volatile long droppedPackets;

	public ZixiClient(Listener listener) {
		this.listener = listener;
	}

	public static String getVersion() {
		return "1.0.0 (receiver stand-in)";
	}

	public synchronized void connect(final String host, final int port, final String streamId,
									 final String password, int bufferLengthMs) {
		bufferNs = bufferLengthMs * 1000000L;
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				receive(host, port, streamId, password);
			}
		}, "ZixiClientReader");
		deliverer = new Thread(new Runnable() {
			@Override
			public void run() {
				deliver();
			}
		}, "ZixiClientDelivery");
		reader.start();
		deliverer.start();
	}

	/**
	 * Closes the connection and ends both threads; frames not yet handed on are dropped.
	 */
	public void disconnect() {
		stopped = true;
		connected = false;
		closeSocket();
		Thread[] threads;
		synchronized (this) {
			threads = new Thread[]{reader, deliverer};
		}
		for (Thread thread : threads) {
			if (thread != null && thread != Thread.currentThread()) {
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
				}
			}
		}
		droppedPackets += deliveries.size();
		deliveries.clear();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Asks the server for this bitrate; -1 lets it choose.
	 */
	public synchronized void setBitrate(int bitrate) {
		if (out != null) {
			try {
				out.writeByte(MSG_SET_BITRATE);
				out.writeInt(bitrate);
				out.flush();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Received bits per second since the connection was made.
	 */
	public long networkBitrate() {
		return bitrate;
	}

	/**
	 * Frames received but never handed on, dropped by disconnect.
	 */
	public long droppedPackets() {
		return droppedPackets;
	}

	private void receive(String host, int port, String streamId, String password) {
		int error = ZixiError.CONNECT_FAILED;
		try (Socket s = new Socket()) {
			socket = s;
			if (stopped) {
				return;
			}
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			synchronized (this) {
				out = new DataOutputStream(s.getOutputStream());
				out.writeUTF(streamId);
				out.writeUTF(password);
				out.flush();
			}
			int status = in.readInt();
			if (status == HELLO_UNKNOWN_STREAM) {
				error = ZixiError.UNKNOWN_STREAM;
			} else if (status == HELLO_WRONG_PASSWORD) {
				error = ZixiError.WRONG_PASSWORD;
			} else {
				connected = true;
				error = ZixiError.STREAM_DROPPED;
				connectedAtNs = System.nanoTime();
				hold(new Runnable() {
					@Override
					public void run() {
						listener.onConnected();
					}
				});
				while (!stopped) {
					readMessage(in);
				}
			}
		} catch (IOException e) {
			// A refused or failed connection keeps CONNECT_FAILED; after the hello it is a drop.
		} finally {
			connected = false;
			synchronized (this) {
				out = null;
			}
		}
		final int reason = error;
		deliveries.add(new Delivery(System.nanoTime(), new Runnable() {
			@Override
			public void run() {
				listener.onDisconnected(reason);
				stopped = true;
			}
		}));
	}

	private void readMessage(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		switch (type) {
			case MSG_VIDEO_CONFIG: {
				final int codecId = in.readInt();
				final int width = in.readInt();
				final int height = in.readInt();
				final byte[] sps = readBytes(in);
				final byte[] pps = readBytes(in);
				hold(new Runnable() {
					@Override
					public void run() {
						listener.onVideoConfig(codecId, width, height, sps, pps);
					}
				});
				break;
			}
			case MSG_AUDIO_CONFIG: {
				final int codecId = in.readInt();
				final int channels = in.readInt();
				final int sampleRate = in.readInt();
				final byte[] config = readBytes(in);
				hold(new Runnable() {
					@Override
					public void run() {
						listener.onAudioConfig(codecId, channels, sampleRate, config);
					}
				});
				break;
			}
			case MSG_BITRATES: {
				final int[] bitrates = new int[in.readInt()];
				for (int i = 0; i < bitrates.length; i++) {
					bitrates[i] = in.readInt();
				}
				final int current = in.readInt();
				hold(new Runnable() {
					@Override
					public void run() {
						listener.onBitrates(bitrates, current);
					}
				});
				break;
			}
			case MSG_VIDEO_FRAME:
			case MSG_AUDIO_FRAME: {
				final boolean video = type == MSG_VIDEO_FRAME;
				final long pts = in.readLong();
				final byte[] data = readBytes(in);
				hold(new Runnable() {
					@Override
					public void run() {
						if (video) {
							listener.onVideoFrame(pts, data);
						} else {
							listener.onAudioFrame(pts, data);
						}
					}
				});
				break;
			}
			default:
				throw new IOException("unknown message " + type);
		}
	}

	private byte[] readBytes(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		count(data.length + 4);
		return data;
	}

	private void count(int bytes) {
		bytesReceived += bytes;
		long elapsed = System.nanoTime() - connectedAtNs;
		if (elapsed > 0) {
			bitrate = bytesReceived * 8L * 1000000000L / elapsed;
		}
	}

	/**
	 * Hands the action on once the buffer length has passed since it arrived.
	 */
	private void hold(Runnable action) {
		deliveries.add(new Delivery(System.nanoTime() + bufferNs, action));
	}

	private void deliver() {
		try {
			while (!stopped) {
				Delivery delivery = deliveries.take();
				long waitNs = delivery.atNs - System.nanoTime();
				if (waitNs > 0) {
					Thread.sleep(waitNs / 1000000L, (int) (waitNs % 1000000L));
				}
				if (!stopped) {
					delivery.action.run();
				}
			}
		} catch (InterruptedException e) {
			// disconnect
		}
	}

	private void closeSocket() {
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
