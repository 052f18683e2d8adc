/*
 * Plays decoded 16-bit PCM audio through an Android AudioTrack on a dedicated handler thread and
 * exposes the playback position as a stream clock. The decoder side pushes buffers with
 * handleBuffer into a concurrent queue. On the handler thread, each work message pulls one buffer,
 * registers its pts and sample range with SmartAudioRendererQueue, writes it to the track and
 * reposts itself. initialize posts a message that builds the track and starts this loop; terminate
 * posts a stop message and blocks until the handler thread has released the track. Once per second
 * the backlog steers playback speed (API 23+) or buffer dropping (older levels).
 */
package com.velnorel.playersdk.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.decoders.StreamClock;
import com.velnorel.playersdk.util.C;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handle Audio playback by using a native SDK audio track.
 */

public class AudioTrackWrap implements StreamClock {

	/**
	 * The platform minimum buffer size is multiplied by this, then clamped between the two
	 * durations below in getBufferSize.
	 */
	private static final int BUFFER_MULTIPLICATION_FACTOR = 4;
	private static final long MAX_BUFFER_DURATION_US = 750000; // 750ms
	private static final long MIN_BUFFER_DURATION_US = 250000; // 250ms
	/**
	 * Weight of the newest window minimum in the exponential moving average kept by
	 * checkPlaySpeed.
	 */
	private static final float PLAYBACK_SPEED_AVERAGE_ALPHA_FACTOR = 0.5f;
	/**
	 * Upper clamp for the speed factor; handleWorkFirst also seeds the applied factor with it so
	 * the first request of 1.0 differs enough to be applied.
	 */
	private static final float MAX_PLAYBACK_SPEED_ADJUST_FACTOR = 1.5f;
	private static final long PLAYSPEED_ADJUST_TIMEOUT_MS = 1 * 1000;

	private AudioTrack mAudioTrack;

	/**
	 * Pushed is bumped on the caller thread and pulled on the handler thread; their difference is
	 * the number of copied buffers not yet written to the track.
	 */
	private volatile long mTotalPacketsPushed = 0;
	private volatile long mTotalPacketsPulled = 0;
	private final AtomicLong mDecoderToRendererQueueDepth = new AtomicLong(0);

	/**
	 * Hands copied buffers from the decoder thread to the playback thread without locking.
	 */
	private Queue<PlaybackBuffer> mPlaybackBuffer;

	/**
	 * mPtsLock keeps the track, sample counter and pts queue consistent between position readers
	 * and the handler thread; terminate waits on mStopLock until handleTerminate notifies it.
	 */
	private Object mPtsLock = new Object();
	private Object mStopLock = new Object();

	private SmartAudioRendererQueue mSmartAudioRendererQueue;

	private AudioTrackWrapHandler mAudioHandler;
	private HandlerThread mAudioPlaybackThread;
	private ZixiLogEvents mLogEvents;

	/**
	 * Null means no track is configured, which makes position reads return -1.
	 */
	private AudioTrackInitParams mActiveAudioParams;
	/**
	 * -1 means a new session id is generated when a track is built; any other value is passed to
	 * the new track.
	 */
	private int mActiveAudioSessionId;
	/**
	 * mQueueMin/mQueueMax feed getQueueStats, while mRunningAvgMin/mRunningAvgMax cover only the
	 * current one-second window of checkQueueLevel.
	 */
	private int mQueueMin;
	private int mRunningAvgMin;
	private int mRunningAvgMax;
	private int mQueueMax;
	private long mRunningAvgCheckPoint;
	/**
	 * Frames written since play started; each buffer's start and end sample positions come from
	 * it.
	 */
	private long mPlaySampleCounter;
	/**
	 * Factor last applied to the track, compared against new requests to skip tiny changes;
	 * mSpeedPlayFactor is the factor last requested.
	 */
	private float mAudioTrackPlaybackFactor;
	/**
	 * -1 marks that no average exists yet, so the next window minimum is taken as is.
	 */
	private float mRunningWeightAverage;
	private float mSpeedPlayFactor;
	private long mLastSpeedPlayTs;

	public AudioTrackWrap(ZixiLogEvents logEvents) {
		mLogEvents = logEvents;

		mSmartAudioRendererQueue = new SmartAudioRendererQueue(
			logEvents);
		mPlaybackBuffer = new ConcurrentLinkedQueue<PlaybackBuffer>();

		// Thread and handler are created under the same lock that initialize uses to recreate them
		// after terminate.
		synchronized (this) {
			mAudioPlaybackThread = new HandlerThread("AudioPlayback");
			mAudioPlaybackThread.start();

			mAudioHandler = new AudioTrackWrapHandler(this, mAudioPlaybackThread.getLooper());
			mActiveAudioParams = null;
		}

		mActiveAudioSessionId = -1;
		mRunningWeightAverage = -1f;
	}

	/**
	 * Blocks the caller until the track is stopped and released on the handler thread, then shuts
	 * down and joins that thread; a second call does nothing because the handler is then null.
	 */
	public void terminate() {

		synchronized (mStopLock) {
			if (mAudioHandler != null) {

				logMessage(Log.DEBUG,"terminating");
				// The message is posted while mStopLock is held, so handleTerminate cannot notify
				// before this thread waits: wait releases the lock, and handleTerminate needs it
				// to notify.
				mAudioHandler.terminate();

				try {
					mStopLock.wait();
				} catch (InterruptedException e) {
				}

				C.terminateHandlerThread(mAudioPlaybackThread);

				try {
					mAudioPlaybackThread.join();
				} catch (InterruptedException e) {
				}

				// Cleared so that a later initialize builds a fresh thread and handler.
				mAudioPlaybackThread = null;
				mAudioHandler = null;

				logMessage(Log.DEBUG,"terminating - done");
			}
		}
	}

	/**
	 * Maps the track's playback head, in frames played, to a stream position through the renderer
	 * queue; the flag does not affect the result.
	 */
	long getCurrentPositionUs(boolean isNextAudioFrame) {

		synchronized (mPtsLock) {

			if (mAudioTrack == null || mSmartAudioRendererQueue == null || mActiveAudioParams == null) {
				return -1;
			}
			return mSmartAudioRendererQueue.now(mAudioTrack.getPlaybackHeadPosition());
		}
	}

	public int getQueueSize() {
		return (int) mSmartAudioRendererQueue.count();
	}

	/**
	 * Older levels never change track speed, so they always report 1.
	 */
	public float sampleRateFactor() {
		if (mActiveAudioParams != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return mSpeedPlayFactor;
		}
		return 1;
	}

	public int sampleRate() {
		if (mActiveAudioParams == null) {
			return 0;
		}

		return mActiveAudioParams.sampleRate;
	}

	public void setAudioPlayrateFactor(float factor) {
		if (mAudioHandler != null) {
			mAudioHandler.setAudioPlayrateFactor(factor);
		}
	}

	/**
	 * The timestamp argument is not used; the clock is the audio track's current position.
	 */
	@Override
	public long now(long tsNs) {
		return getCurrentPositionUs(false);
	}

	/**
	 * mQueueMin and mQueueMax are seeded to the extreme ints in handleWorkFirst, so the first call
	 * after a track starts sets both to the current size; the middle value is the current size,
	 * not an average.
	 */
	public AudioQueueStats getQueueStats() {

		int size = getQueueSize();

		if (mQueueMin > size) {
			mQueueMin = size;
		}

		if (mQueueMax < size) {
			mQueueMax = size;
		}

		return AudioQueueStats.create(mQueueMin, size, mQueueMax);
	}

	/**
	 * codecOptions is not used; the track itself is built later on the handler thread, after the
	 * posted message runs.
	 */
	public void initialize(String codecOptions, int numberOfChannels, int sampleRate, final int bitsPerSample) {

		synchronized (this) {
			if (mAudioPlaybackThread == null) {
				mAudioPlaybackThread = new HandlerThread("AudioPlayback");
				mAudioPlaybackThread.start();
				mAudioHandler = new AudioTrackWrapHandler(this, mAudioPlaybackThread.getLooper());
				mActiveAudioParams = null;
			}
		}

		mAudioHandler.initialize(numberOfChannels, sampleRate, bitsPerSample);
	}

	/**
	 * Copies the bytes at offset..offset+size out at once, so the caller may reuse the ByteBuffer
	 * after return; its position is left at offset+size. Always returns true.
	 */
	public boolean handleBuffer(ByteBuffer byteBuffer,
	                            Long pts,
	                            int offset,
	                            int size) {

		mTotalPacketsPushed++;
		mDecoderToRendererQueueDepth.incrementAndGet();

		mPlaybackBuffer.add(new PlaybackBuffer(
			byteBuffer,
			offset,
			size,
			pts));

		return true;
	}

	/**
	 * Speed changes of 0.005 or less are ignored to avoid calling setPlaybackParams for jitter:
	 * with 1.00 applied, 1.004 is skipped and 1.01 is applied. The requested factor is recorded
	 * even when no track exists.
	 */
	private void handleSetAudioPlayrateFactor(float factor) {

		if (mAudioTrack != null) {
			final float deltaFactor = Math.abs(factor - mAudioTrackPlaybackFactor);

			if (deltaFactor > 0.005f) {
				mAudioTrackPlaybackFactor = factor;
				logMessage(Log.DEBUG,"handleSetAudioPlayrate factor " + String.format("%.02f", factor));
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					PlaybackParams playbackParams = new PlaybackParams().setSpeed(factor);
					mAudioTrack.setPlaybackParams(playbackParams);
				}
			}
		} else {
			logMessage(Log.DEBUG,"handleSetAudioPlayrate not playing!");
		}

		mSpeedPlayFactor = factor;
	}

	private void logMessage(int level, String msg){
		if (mLogEvents != null) {
			mLogEvents.logMessage(level, "AudioRenderer", msg);
		}
	}

	/**
	 * Below API 23, queued buffers are dropped, counted as pulled and taken off the depth, so that
	 * push minus pull stays consistent. On newer levels, speed control drains the backlog instead.
	 */
	private void handleReset() {

		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			clearPlaybackBuffer();
		}
	}

	/**
	 * Drops the oldest queued buffer, if there is one; it counts as pulled and comes off the depth.
	 */
	private boolean dropPlaybackBuffer() {
		if (mPlaybackBuffer.poll() == null) {
			return false;
		}
		mTotalPacketsPulled++;
		mDecoderToRendererQueueDepth.decrementAndGet();
		return true;
	}

	/**
	 * Drops buffers one by one, so one that the caller thread adds meanwhile is counted too.
	 */
	private void clearPlaybackBuffer() {
		while (dropPlaybackBuffer()) {
		}
	}

	/**
	 * Runs once a new track exists: resets statistics, records the session id, starts playback and
	 * forces speed 1.0 before entering the work loop.
	 */
	private void handleWorkFirst() {

		logMessage(Log.INFO,"handleWorkFirst");
		mRunningWeightAverage = -1;
		mQueueMin = Integer.MAX_VALUE;
		mQueueMax = Integer.MIN_VALUE;

		mActiveAudioSessionId = mAudioTrack.getAudioSessionId();

		mLastSpeedPlayTs = System.currentTimeMillis();
		mPlaySampleCounter = 0;
		mAudioTrack.play();
		// Seeding 1.5 makes the delta to 1.0 equal 0.5, above the threshold, so the track's speed
		// is always set explicitly.
		mAudioTrackPlaybackFactor = MAX_PLAYBACK_SPEED_ADJUST_FACTOR;
		handleSetAudioPlayrateFactor(1.0f);
		handleWork(true);
	}

	/**
	 * Pulls at most one buffer per message and reposts itself whether or not one was available, so
	 * the loop runs until terminate removes pending work messages.
	 */
	private void handleWork(boolean isFirstWork) {

		if (!mPlaybackBuffer.isEmpty()) {

			PlaybackBuffer playbackBuffer = mPlaybackBuffer.poll();

			mTotalPacketsPulled++;
			mDecoderToRendererQueueDepth.decrementAndGet();

			long count;

			synchronized (mPtsLock) {
				// The track is always opened as 16-bit PCM.
				int pcmFrameSize = getPcmFrameSize(AudioFormat.ENCODING_PCM_16BIT, mActiveAudioParams.channelCount);
				// Frames = bytes / (2 × channels): 3840 bytes of stereo give 960 frames, so at
				// 48000 Hz the pts covers samples [counter, counter+960), which is 20 ms.
				int numberOfSamplesInBuffer = (playbackBuffer.buffer.length / pcmFrameSize);
				long endPositionInSamples = mPlaySampleCounter + numberOfSamplesInBuffer;

				mSmartAudioRendererQueue.addPts(playbackBuffer.pts,
					mPlaySampleCounter,
					endPositionInSamples,
					mActiveAudioParams.sampleRate);

				mPlaySampleCounter = endPositionInSamples;
				count = mSmartAudioRendererQueue.count();
			}

			logMessage(Log.DEBUG,"Play buffer [" + playbackBuffer.pts + "] -> " + count + "|" + mDecoderToRendererQueueDepth + " vs " + (mTotalPacketsPushed - mTotalPacketsPulled) + "|");

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The blocking write waits until the track accepts all the data, pacing this loop
				// to real playback.
				mAudioTrack.write(playbackBuffer.buffer, 0, playbackBuffer.buffer.length, AudioTrack.WRITE_BLOCKING);
			} else {
				mAudioTrack.write(playbackBuffer.buffer, 0, playbackBuffer.buffer.length);
			}

			now(0);
			checkQueueLevel();
		}

		mAudioHandler.work();
	}

	/**
	 * Tracks the smallest and largest backlog seen within a one-second window; when the window
	 * ends, its minimum drives the adjustment and the window restarts.
	 */
	private void checkQueueLevel() {

		int queueSize = (int) (mSmartAudioRendererQueue.count() + mDecoderToRendererQueueDepth.get() + (mTotalPacketsPushed - mTotalPacketsPulled));
		if (queueSize < mRunningAvgMin) {
			mRunningAvgMin = queueSize;
		}

		if (queueSize > mRunningAvgMax) {
			mRunningAvgMax = queueSize;
		}

		if (mRunningAvgCheckPoint == 0) {
			mRunningAvgCheckPoint = C.getSystemTimestampMicro();
		}

		if (C.getSystemTimestampMicro() - mRunningAvgCheckPoint > 1000000) {

			// The window minimum is used because a backlog that never drained below it is surplus
			// latency: with a minimum of 4 and a current size of 5, one buffer is dropped on older
			// levels.
			int minSize = mRunningAvgMin;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// Without playback speed control, drop a buffer when the queue stays above its minimum
				if (queueSize > minSize && minSize > 2) {
					dropPlaybackBuffer();
				}
			} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checkPlaySpeed();
			}

			mRunningAvgCheckPoint = C.getSystemTimestampMicro();
			mRunningAvgMin = Integer.MAX_VALUE;
			mRunningAvgMax = 0;
		}
	}

	/**
	 * Smooths the window minimum with alpha 0.5, then maps it to a speed around a target backlog
	 * of 2. Example: previous average 6 and new minimum 10 give 8, so the factor is 1 + 6/100 =
	 * 1.06. An average of 0 gives 0.98, which slows playback. The request goes through the handler
	 * so it is applied in order with other messages.
	 */
	private void checkPlaySpeed() {

		int size = mRunningAvgMin;

		if (mRunningWeightAverage == -1) {
			mRunningWeightAverage = size;
		} else {
			mRunningWeightAverage = PLAYBACK_SPEED_AVERAGE_ALPHA_FACTOR * size + (1f - PLAYBACK_SPEED_AVERAGE_ALPHA_FACTOR) * mRunningWeightAverage;
		}

		float changePlaybackFactor = 1f + (mRunningWeightAverage - 2f) / 100f;
		changePlaybackFactor = (changePlaybackFactor > MAX_PLAYBACK_SPEED_ADJUST_FACTOR) ? MAX_PLAYBACK_SPEED_ADJUST_FACTOR : changePlaybackFactor;

		logMessage(Log.DEBUG,"checkPlaySpeed factor/ now/ avg" + String.format("[%.02f/ %d/ %.02f", changePlaybackFactor, mRunningAvgMin, mRunningWeightAverage));

		mAudioHandler.setAudioPlayrateFactor(changePlaybackFactor);
	}

	/**
	 * Under mPtsLock, position readers either see the old track or null, never a released one; the
	 * queued buffers are dropped and counted as pulled before the waiting terminate is notified.
	 */
	private void handleTerminate() {

		logMessage(Log.INFO,"handleTerminate");

		synchronized (mStopLock) {

			synchronized (mPtsLock) {
				if (mAudioTrack != null) {
					mAudioTrack.stop();
					mAudioTrack.release();
					mAudioTrack = null;
				}

				clearPlaybackBuffer();
				mSmartAudioRendererQueue.clear();
			}

			mStopLock.notifyAll();
		}

		// Cleared after the notify, so the next track starts with a generated session id.
		mActiveAudioParams = null;
		mActiveAudioSessionId = -1;
		logMessage(Log.INFO,"handleTerminate - done");
	}

	/**
	 * Maps channel counts 1 to 8 to Android output masks; any other count yields -1.
	 */
	@SuppressLint("InlinedApi")
	private static int channelConfigFromCount(int channelCount) {

		int channelConfig;

		switch (channelCount) {
			case 1:
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
				break;
			case 2:
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
				break;
			case 3:
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
				break;
			case 4:
				channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
				break;
			case 5:
				channelConfig = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
				break;
			case 6:
				channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
				break;
			case 7:
				channelConfig = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
				break;
			case 8:
				channelConfig = C.CHANNEL_OUT_7POINT1_SURROUND;
				break;
			default:
				channelConfig = -1;
				break;
		}

		// On one device model at API 23 or lower, 3- and 5-channel audio uses the 5.1 mask and
		// 7-channel audio uses the 7.1 mask.
		if (C.SDK_INT <= 23 && "foster".equals(C.DEVICE) && "NVIDIA".equals(C.MANUFACTURER)) {
			// Device specific channel layout remapping
			switch (channelCount) {
				case 3:
				case 5:
					channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
					break;
				case 7:
					channelConfig = C.CHANNEL_OUT_7POINT1_SURROUND;
					break;
			}
		}

		if (C.SDK_INT <= 25) {
			if ("fugu".equals(C.DEVICE)) {
				// No channel remapping is applied for this device.
			}

		}
		return channelConfig;
	}

	/**
	 * Tears down any existing track first, resets the one-second queue window and builds a track.
	 * On success, playback starts in a separate workFirst message that runs after this one.
	 */
	private void handleInitialize(final AudioTrackInitParams params) {

		if (mActiveAudioParams != null) {
			logMessage(Log.INFO,"handleInitialize - existing track terminating...");
			handleTerminate();
		}

		mActiveAudioParams = params;
		mRunningAvgMin = Integer.MAX_VALUE;
		mRunningAvgMax = 0;
		mRunningAvgCheckPoint = 0l;
		AudioTrack audioTrack = null;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			logMessage(Log.INFO,"handleInitialize - V21 starting playback " + params.channelCount + " channels @ " + params.sampleRate);

			audioTrack = createAudioTrackV21(params);

		} else {

			logMessage(Log.INFO, "handleInitialize - starting playback " + params.channelCount + " channels @ " + params.sampleRate);

			int channelConfig = channelConfigFromCount(params.channelCount);
			int minBufferSize = getBufferSize(params, channelConfig);
			if (mActiveAudioSessionId == -1) {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, params.sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
			} else {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, params.sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM, mActiveAudioSessionId);
			}
		}

		if (audioTrack != null) {

			mAudioTrack = audioTrack;
			mAudioHandler.workFirst();
		}
	}

	/**
	 * Bytes per frame = bytes per sample × channels: 16-bit stereo gives 4; unsupported encodings
	 * throw.
	 */
	private static int getPcmFrameSize(int pcmEncoding, int channelCount) {
		switch (pcmEncoding) {
		case AudioFormat.ENCODING_PCM_8BIT:
			return channelCount;
		case AudioFormat.ENCODING_PCM_16BIT:
			return channelCount * 2;
		case Integer.MIN_VALUE: // 24-bit PCM
			return channelCount * 3;
		case 0x40000000: // 32-bit PCM
			return channelCount * 4;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Multiplying before dividing keeps precision, and long arithmetic avoids overflow for large
	 * frame counts.
	 */
	private static long framesToDurationUs(long frameCount, int sampleRate) {
		return (frameCount * 1000000L) / sampleRate;
	}

	/**
	 * Example: 250000 µs at 44100 Hz gives 11025 frames.
	 */
	private static long durationUsToFrames(long durationUs, int sampleRate) {
		return (durationUs * sampleRate) / 1000000L;
	}

	/**
	 * Clamps four times the platform minimum to between 250 ms and max(platform minimum, 750 ms)
	 * of audio. For 48000 Hz stereo, those bounds are 12000×4 = 48000 and 36000×4 = 144000 bytes,
	 * so a platform minimum of 3840 (×4 = 15360) becomes 48000.
	 */
	private static int getBufferSize(AudioTrackInitParams params, int channelConfig) {

		final int pcmFrameSize = getPcmFrameSize(AudioFormat.ENCODING_PCM_16BIT, params.channelCount);
		final int minBufferSize = AudioTrack.getMinBufferSize(params.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

		final int multipliedBufferSize = minBufferSize * BUFFER_MULTIPLICATION_FACTOR;

		final int minimumAllowedBufferSize = (int) durationUsToFrames(MIN_BUFFER_DURATION_US, params.sampleRate) * pcmFrameSize;

		final int maximumAllowedBufferSize = (int) Math.max(minBufferSize, durationUsToFrames(MAX_BUFFER_DURATION_US, params.sampleRate) * pcmFrameSize);

		int bufferSizeInBytes = multipliedBufferSize < minimumAllowedBufferSize ? minimumAllowedBufferSize
			: multipliedBufferSize <= maximumAllowedBufferSize ? multipliedBufferSize : maximumAllowedBufferSize;

		return bufferSizeInBytes;
	}

	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	private AudioTrack createAudioTrackV21(AudioTrackInitParams params) {

		int channelConfig = channelConfigFromCount(params.channelCount);
		int minBufferSize = getBufferSize(params, channelConfig);

		android.media.AudioAttributes attrs = AudioAttributes.DEFAULT.getAudioAttributesV21();

		android.media.AudioFormat format = new android.media.AudioFormat.Builder()
			.setChannelMask(channelConfig)
			.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
			.setSampleRate(params.sampleRate)
			.build();

		// Reuses the recorded session when one is known; otherwise asks the platform to generate
		// one.
		int audioSessionId = (mActiveAudioSessionId != -1)? mActiveAudioSessionId : AudioManager.AUDIO_SESSION_ID_GENERATE;

		return new android.media.AudioTrack(attrs,
			format,
			minBufferSize,
			android.media.AudioTrack.MODE_STREAM,
			audioSessionId);
	}

	/**
	 * Serializes all track work on one looper thread; the weak reference keeps the handler from
	 * holding the wrapper alive, and messages arriving after it is collected are ignored.
	 */
	private static class AudioTrackWrapHandler extends Handler {

		private static final int MSG_ID_INITIALIZE = 0;
		private static final int MSG_ID_TERMINATE = 1;
		private static final int MSG_ID_WORK = 2;
		private static final int MSG_ID_WORK_FIRST = 3;
		private static final int MSG_ID_RESET = 4;
		private static final int MSG_ID_SET_AUDIO_PLAYRATE_FACTOR = 5;

		private final WeakReference<AudioTrackWrap> mAudioTrack;

		AudioTrackWrapHandler(AudioTrackWrap audioTrack, Looper looper) {

			super(looper);

			mAudioTrack = new WeakReference<AudioTrackWrap>(audioTrack);
		}

		public void initialize(int numberOfChannels, int sampleRate, int bitsPerSample) {

			sendMessage(obtainMessage(MSG_ID_INITIALIZE, new AudioTrackInitParams(
				sampleRate,
				numberOfChannels,
				bitsPerSample)));
		}

		public void terminate() {
			sendEmptyMessage(MSG_ID_TERMINATE);
		}

		@Override
		public void handleMessage(Message msg) {

			AudioTrackWrap audioTrack = (mAudioTrack != null) ? mAudioTrack.get() : null;

			if (audioTrack == null) {
				return;
			}

			switch (msg.what) {

				case MSG_ID_INITIALIZE:
					audioTrack.handleInitialize((AudioTrackInitParams) msg.obj);
					break;
				case MSG_ID_TERMINATE:
					// Pending work and reset messages are removed so that none runs against the
					// track after it is released.
					removeMessages(MSG_ID_WORK);
					removeMessages(MSG_ID_WORK_FIRST);
					removeMessages(MSG_ID_RESET);
					audioTrack.handleTerminate();
					break;
				case MSG_ID_WORK:
					audioTrack.handleWork(false);
					break;
				case MSG_ID_WORK_FIRST:
					audioTrack.handleWorkFirst();
					break;
				case MSG_ID_RESET:
					audioTrack.handleReset();
					break;
				case MSG_ID_SET_AUDIO_PLAYRATE_FACTOR:
					audioTrack.handleSetAudioPlayrateFactor((Float) msg.obj);
					break;
			}
		}

		public void work() {
			sendEmptyMessage(MSG_ID_WORK);
		}

		public void workFirst() {
			sendEmptyMessage(MSG_ID_WORK_FIRST);
		}

		public void reset() {
			sendEmptyMessage(MSG_ID_RESET);
		}

		public void setAudioPlayrateFactor(float factor) {
			// The factor is boxed as a Float and unboxed again in handleMessage.
			sendMessage(obtainMessage(MSG_ID_SET_AUDIO_PLAYRATE_FACTOR, factor));
		}
	}

	private static class AudioTrackInitParams {

		public final int sampleRate;
		public final int channelCount;
		public final int bitsPerSample;

		AudioTrackInitParams(int sampleRate, int numberOfChannels, int bitsPerSample) {
			this.sampleRate = sampleRate;
			this.channelCount = numberOfChannels;
			this.bitsPerSample = bitsPerSample;
		}
	}

	/**
	 * Holds its own copy of the decoded bytes, so it stays valid after the decoder reuses its
	 * buffer.
	 */
	private static final class PlaybackBuffer {

		public final byte[] buffer;
		public final long pts;

		PlaybackBuffer(ByteBuffer byteBuffer, int offset, int size, long pts) {

			buffer = new byte[size];
			((Buffer) byteBuffer).position(offset);
			byteBuffer.get(buffer, 0, size);
			this.pts = pts;
		}
	}

	/**
	 * Built by getQueueStats, whose middle value is the current queue size.
	 */
	public static class AudioQueueStats {
		public final int max;
		public final int avg;
		public final int min;

		private AudioQueueStats(int min, int avg, int max) {
			this.max = max;
			this.avg = avg;
			this.min = min;
		}

		public static AudioQueueStats create(int min, int avg, int max) {
			return new AudioQueueStats(min, avg, max);
		}
	}
}
