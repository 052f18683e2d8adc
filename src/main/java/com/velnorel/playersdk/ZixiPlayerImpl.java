/*
 * connect parses the port and starts a session, which is a fresh audio track and a ZixiClient. The
 * client's callbacks create the video and audio decoders when the stream's configurations arrive,
 * then feed them frames. Decoded audio goes to the audio track, which also gives the time for
 * getCurrentPTS90Khz. Receiver and decoder callbacks run on their own threads. They reach shared
 * fields through the object's lock or through volatile reads. Session endings are handed to the
 * events handler, which disconnects and then either reconnects or tells the app. disconnect clears
 * client first, so ending notifications from an old session are recognised and dropped.
 */
package com.velnorel.playersdk;

import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.velnorel.playersdk.audio.AudioTrackWrap;
import com.velnorel.playersdk.core.ZixiClient;
import com.velnorel.playersdk.decoders.AudioDecoder;
import com.velnorel.playersdk.decoders.Decoder;
import com.velnorel.playersdk.decoders.DecoderEvents;
import com.velnorel.playersdk.decoders.DecoderInputBuffer;
import com.velnorel.playersdk.decoders.VideoDecoder;
import com.velnorel.playersdk.util.Logger;

import java.nio.ByteBuffer;

/**
 * Joins the receiver, the decoders and the audio renderer into one player. Session changes
 * (a dropped or failed stream, a decoder that can't start) are handled on the events handler.
 */
class ZixiPlayerImpl implements ZixiPlayer, ZixiClient.Listener, DecoderEvents {
	private static final String TAG = "ZixiPlayer";

	private final ZixiPlayerEvents events;
	private final Handler handler;
	private final Logger logger;
	private volatile ZixiLogEvents logCallback;

	private volatile ZixiClient client;
	private volatile VideoDecoder videoDecoder;
	private volatile AudioDecoder audioDecoder;
	private volatile AudioTrackWrap audioTrack;
	private Decoder.VideoDecoderInitParams videoParams;
	private Surface surface;
	private int displayMode = DISPLAY_MODE_FIT;
	private volatile boolean autoReconnect;

	private String host;
	private int port;
	private String streamId;
	private String password;
	private int bufferLength;

	/**
	 * Replaced with a copy on each onBitrates call. setCurrentBitrate and availableBitrates read
	 * it without the lock.
	 */
	private volatile int[] bitrates = new int[0];
	private volatile int currentBitrate = INVALID_BITRATE;
	private volatile int bitrateSwitches;

	ZixiPlayerImpl(ZixiPlayerEvents events, Handler handler) {
		this.events = events;
		this.handler = handler;
		// The callback is read again for every line, so setLogCallback can change or clear it at
		// any time; with null, lines are dropped.
		this.logger = new Logger(new ZixiLogEvents() {
			@Override
			public void logMessage(int level, String who, String what) {
				ZixiLogEvents callback = logCallback;
				if (callback != null) {
					callback.logMessage(level, who, what);
				}
			}
		});
	}

	@Override
	public void connect(String host, String port, String streamId, String password, int bufferLength) {
		// Ends any previous session and its decoders before the connection fields are overwritten.
		disconnect();
		this.host = host;
		this.streamId = streamId;
		this.password = password;
		this.bufferLength = bufferLength;
		// A port that is not a number, such as "abc", ends here with INVALID_URL delivered as
		// onDisconnected on the handler. No client is created, so connected() stays false.
		try {
			this.port = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			logger.e(TAG, "bad port " + port);
			post(ZixiError.INVALID_URL);
			return;
		}
		startSession();
	}

	private synchronized void startSession() {
		logger.i(TAG, "connecting to " + host + ":" + port + "/" + streamId);
		// Created before the client so it exists when the first configuration callbacks arrive;
		// onVideoConfig passes it to the video decoder.
		audioTrack = new AudioTrackWrap(logger);
		client = new ZixiClient(this);
		client.connect(host, port, streamId, password, bufferLength);
	}

	@Override
	public void disconnect() {
		ZixiClient c = client;
		// Cleared before the old client is disconnected, so an ending posted by that client no
		// longer matches client and is ignored.
		client = null;
		if (c != null) {
			logger.i(TAG, "disconnecting");
			c.disconnect();
		}
		VideoDecoder video;
		AudioDecoder audio;
		AudioTrackWrap track;
		// The fields are swapped out under the lock, but the terminations run outside it, because
		// they block until the decoder threads end.
		synchronized (this) {
			video = videoDecoder;
			audio = audioDecoder;
			track = audioTrack;
			videoDecoder = null;
			audioDecoder = null;
			audioTrack = null;
			videoParams = null;
		}
		if (video != null) {
			video.terminate();
		}
		if (audio != null) {
			audio.terminate();
		}
		if (track != null) {
			track.terminate();
		}
		// Until the next session reports its rates, setCurrentBitrate accepts only
		// INVALID_BITRATE. Resetting currentBitrate also keeps that session's first report from
		// counting as a switch.
		bitrates = new int[0];
		currentBitrate = INVALID_BITRATE;
	}

	@Override
	public synchronized void setSurface(Object surfaceHolder) {
		// The holder must be a SurfaceHolder. The surface and the video configuration can arrive
		// in either order; the second one to arrive starts the codec.
		surface = ((SurfaceHolder) surfaceHolder).getSurface();
		configureVideo();
	}

	/**
	 * (Re)starts the video codec with the stream's last configuration and the current surface.
	 */
	private void configureVideo() {
		// If any of the three is missing, nothing happens. After surfaceTeardown, a new
		// configuration waits for the next setSurface.
		if (videoDecoder != null && videoParams != null && surface != null) {
			videoParams.surface = surface;
			videoDecoder.configure(videoParams);
		}
	}

	@Override
	public void surfaceTeardown() {
		VideoDecoder video;
		synchronized (this) {
			// Cleared under the lock, so a configuration arriving later won't use the destroyed
			// surface.
			surface = null;
			video = videoDecoder;
		}
		if (video != null) {
			video.teardownSurface();
		}
	}

	@Override
	public synchronized boolean setDisplayMode(int mode) {
		// Other values return false and change nothing. The stored mode is also given to a video
		// decoder created later.
		if (mode != DISPLAY_MODE_FIT && mode != DISPLAY_MODE_CROP) {
			return false;
		}
		displayMode = mode;
		if (videoDecoder != null) {
			videoDecoder.setDisplayMode(mode);
		}
		return true;
	}

	@Override
	public void release() {
		disconnect();
		// Runs after disconnect, which writes its own log lines.
		logger.terminate();
	}

	@Override
	public boolean connected() {
		ZixiClient c = client;
		return c != null && c.isConnected();
	}

	@Override
	public boolean autoReconnect() {
		return autoReconnect;
	}

	@Override
	public void setAutoReconnect(boolean enable) {
		autoReconnect = enable;
	}

	@Override
	public void setLogCallback(ZixiLogEvents callback) {
		logCallback = callback;
	}

	@Override
	public ZixiPlayerSessionStatistics getSessionInfo() {
		ZixiPlayerSessionStatistics stats = new ZixiPlayerSessionStatistics();
		ZixiClient c = client;
		if (c != null) {
			stats.networkBitrate = c.networkBitrate();
			stats.droppedPackets = c.droppedPackets();
		}
		// disconnect never resets this counter, so it counts switches across every session of this
		// player.
		stats.streamBitratesSwitch = bitrateSwitches;
		VideoDecoder video = videoDecoder;
		if (video != null) {
			stats.videoDecoderSession = video.sessionCounters();
		}
		AudioTrackWrap track = audioTrack;
		if (track != null) {
			AudioTrackWrap.AudioQueueStats queue = track.getQueueStats();
			stats.audioPlaybackQueueSizeMin = queue.min;
			stats.audioPlaybackQueueSize = queue.avg;
			stats.audioPlaybackQueueSizeMax = queue.max;
			stats.audioPlayrateFactor = track.sampleRateFactor();
		}
		return stats;
	}

	@Override
	public int currentBitrate() {
		return currentBitrate;
	}

	/**
	 * A rate from availableBitrates() asks the stream for it; INVALID_BITRATE goes back to
	 * automatic. Any other value is ignored.
	 */
	@Override
	public void setCurrentBitrate(int value) {
		ZixiClient c = client;
		if (c == null) {
			return;
		}
		// With rates {1000, 2000}, asking for 2000 is sent to the stream, while asking for 1500
		// matches nothing and is ignored unless it equals INVALID_BITRATE.
		for (int rate : bitrates) {
			if (rate == value) {
				c.setBitrate(value);
				return;
			}
		}
		if (value == INVALID_BITRATE) {
			c.setBitrate(INVALID_BITRATE);
		}
	}

	@Override
	public int[] availableBitrates() {
		// Returns a copy, so callers can't change the stored list.
		return bitrates.clone();
	}

	@Override
	public String version() {
		return ZixiPlayerSdk.version();
	}

	@Override
	public long getCurrentPTS90Khz() {
		AudioTrackWrap track = audioTrack;
		// Divides by 300, which is 27,000,000 / 90,000. For example, 2,700,000 ticks (0.1 s)
		// becomes 9,000. Returns 0 when there is no track.
		return track != null ? track.now(-1) / 300 : 0;
	}

	/**
	 * Used only for failures that happen before a client exists, so there is no session to check.
	 */
	private void post(final int error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				events.onDisconnected(error);
			}
		});
	}

	// Receiver callbacks, on the receiver's delivery thread.

	@Override
	public void onConnected() {
		logger.i(TAG, "connected");
		handler.post(new Runnable() {
			@Override
			public void run() {
				events.onConnected();
			}
		});
	}

	@Override
	public void onVideoConfig(int codecId, int width, int height, byte[] sps, byte[] pps) {
		synchronized (this) {
			// Created once per session. Later configurations only rebuild videoParams and
			// configure the same decoder again.
			if (videoDecoder == null) {
				videoDecoder = new VideoDecoder(logger, this, audioTrack, displayMode);
				videoDecoder.setDisplayMode(displayMode);
			}
			videoParams = new Decoder.VideoDecoderInitParams();
			videoParams.codecId = codecId;
			videoParams.width = width;
			videoParams.height = height;
			videoParams.sps = sps;
			videoParams.pps = pps;
			configureVideo();
		}
		// Codec 3 is named HEVC and codec 2 is named MPEG-2; every other id is reported as H.264.
		final String codec = codecId == 3 ? "HEVC" : codecId == 2 ? "MPEG-2" : "H.264";
		handler.post(new Runnable() {
			@Override
			public void run() {
				events.onVideoTrackInfo(codec, width, height);
			}
		});
	}

	@Override
	public void onAudioConfig(final int codecId, final int channelCount, final int sampleRate, byte[] config) {
		Decoder.AudioDecoderInitParams params = new Decoder.AudioDecoderInitParams();
		params.codecId = codecId;
		params.channelCount = channelCount;
		params.sampleRate = sampleRate;
		params.config = config;
		synchronized (this) {
			// Created once per session and reconfigured on every audio configuration.
			if (audioDecoder == null) {
				audioDecoder = new AudioDecoder(logger, this);
			}
			audioDecoder.configure(params);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Codec 2 is named AC-3; every other id is reported as AAC.
				events.onAudioTrackInfo(codecId == 2 ? "AC-3" : "AAC", channelCount, sampleRate);
			}
		});
	}

	@Override
	public void onBitrates(final int[] rates, final int current) {
		// A switch counts only when a rate was already known and the new one differs. For example,
		// INVALID to 5000 adds nothing, 5000 to 3000 adds one, and 3000 to 3000 adds nothing.
		if (currentBitrate != INVALID_BITRATE && current != currentBitrate) {
			bitrateSwitches++;
		}
		// The stored list is a copy, while the app's callback receives the receiver's own array.
		bitrates = rates.clone();
		currentBitrate = current;
		handler.post(new Runnable() {
			@Override
			public void run() {
				events.onBitratesChanged(rates, current);
			}
		});
	}

	@Override
	public void onVideoFrame(long pts, byte[] data) {
		VideoDecoder video = videoDecoder;
		if (video != null) {
			// ByteBuffer.wrap shares the frame's array without copying it. Frames that arrive
			// before a decoder exists are dropped.
			video.queueInput(new DecoderInputBuffer(pts, ByteBuffer.wrap(data), data.length));
		}
	}

	@Override
	public void onAudioFrame(long pts, byte[] data) {
		AudioDecoder audio = audioDecoder;
		if (audio != null) {
			audio.queueInput(new DecoderInputBuffer(pts, ByteBuffer.wrap(data), data.length));
		}
	}

	@Override
	public void onDisconnected(final int error) {
		// The client is captured now and compared on the handler. If a disconnect or a new connect
		// happened in between, this event belongs to a dead session and is dropped.
		final ZixiClient ended = client;
		logger.e(TAG, "stream ended: " + ZixiError.toLogString(error));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (ended == null || ended != client) {
					return;
				}
				disconnect();
				// Only STREAM_DROPPED with auto reconnect restarts, reusing the stored host, port,
				// id, password and buffer length. Every other error reaches the app.
				if (error == ZixiError.STREAM_DROPPED && autoReconnect) {
					logger.i(TAG, "reconnecting");
					startSession();
				} else {
					events.onDisconnected(error);
				}
			}
		});
	}

	// Decoder callbacks, on the decoders' threads.

	@Override
	public void onDecoderInitialized(Decoder decoder, String mime, int width, int height) {
		logger.i(TAG, "decoder started: " + mime);
	}

	@Override
	public void onDecoderInitFailed(Decoder decoder, String mime) {
		logger.e(TAG, "decoder failed to start: " + mime);
		// Same staleness check as onDisconnected, so a decoder from an ended session can't end the
		// current one.
		final ZixiClient session = client;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (session != null && session == client) {
					disconnect();
					events.onDisconnected(ZixiError.DECODER_FAILED);
				}
			}
		});
	}

	@Override
	public void onOutputFormatChanged(Decoder decoder, String mime, int widthOrSampleRate, int heightOrChannelCount) {
		AudioTrackWrap track = audioTrack;
		// Only audio changes reach the track. It is given the channel count, then the sample rate,
		// then 16.
		if (decoder instanceof AudioDecoder && track != null) {
			track.initialize(null, heightOrChannelCount, widthOrSampleRate, 16);
		}
	}

	@Override
	public void onFirstFrame(Decoder decoder) {
		logger.logMessage(Log.INFO, TAG, "first frame of " + decoder.mimeType());
	}

	@Override
	public void onFrameDecoded(Decoder decoder, ByteBuffer buffer, long pts, int offset, int size) {
		// Per DecoderEvents, the buffer goes back to the codec once this returns, so the track
		// must use or copy it inside handleBuffer.
		AudioTrackWrap track = audioTrack;
		if (track != null) {
			track.handleBuffer(buffer, pts, offset, size);
		}
	}

	@Override
	public void onDecoderReleased(Decoder decoder) {
		logger.i(TAG, "decoder released: " + decoder.mimeType());
	}
}
