package com.velnorel.playersdk.audio;

import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;

import java.util.ArrayDeque;

/**
 * Maps the sample positions handed to the audio track to the stream timestamps (27 MHz ticks) of
 * the buffers they came from, so that a playback head position tells the time being played.
 */
public class SmartAudioRendererQueue {

	private static final long STREAM_TICKS_PER_SECOND = 27000000L;

	private final ZixiLogEvents logger;
	private final ArrayDeque<Entry> entries = new ArrayDeque<>();

	private static class Entry {
		final long pts;
		final long startSample;
		final long endSample;
		final int sampleRate;

		Entry(long pts, long startSample, long endSample, int sampleRate) {
			this.pts = pts;
			this.startSample = startSample;
			this.endSample = endSample;
			this.sampleRate = sampleRate;
		}

		long ptsAt(long sample) {
			return pts + (sample - startSample) * STREAM_TICKS_PER_SECOND / sampleRate;
		}
	}

	public SmartAudioRendererQueue(ZixiLogEvents logger) {
		this.logger = logger;
	}

	/**
	 * The buffer stamped pts covers the samples [startSample, endSample).
	 */
	public synchronized void addPts(long pts, long startSample, long endSample, int sampleRate) {
		entries.add(new Entry(pts, startSample, endSample, sampleRate));
	}

	/**
	 * The stream timestamp playing at this head position, interpolated inside its buffer; entries
	 * wholly played are dropped. Past the last entry the time runs on from it. -1 when empty.
	 */
	public synchronized long now(long headPositionInFrames) {
		while (entries.size() > 1 && entries.peekFirst().endSample <= headPositionInFrames) {
			entries.pollFirst();
		}
		Entry entry = entries.peekFirst();
		if (entry == null) {
			return -1;
		}
		if (headPositionInFrames < entry.startSample) {
			if (logger != null) {
				logger.logMessage(Log.WARN, "SmartAudioRendererQueue", "head " + headPositionInFrames + " before " + entry.startSample);
			}
			return entry.pts;
		}
		return entry.ptsAt(headPositionInFrames);
	}

	public synchronized long count() {
		return entries.size();
	}

	public synchronized void clear() {
		entries.clear();
	}
}
