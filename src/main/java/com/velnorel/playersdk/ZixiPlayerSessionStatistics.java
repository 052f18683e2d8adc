package com.velnorel.playersdk;

import com.velnorel.playersdk.decoders.Decoder;

/**
 * A snapshot of a playing session, taken by ZixiPlayer.getSessionInfo.
 */
public class ZixiPlayerSessionStatistics {
	/**
	 * Received bits per second.
	 */
	public long networkBitrate;
	public long unrecoveredPackets;
	public long droppedPackets;
	public int streamBitratesSwitch;
	public Decoder.DecoderSessionCounters videoDecoderSession = new Decoder.DecoderSessionCounters();
	public int audioPlaybackQueueSizeMin;
	public int audioPlaybackQueueSize;
	public int audioPlaybackQueueSizeMax;
	public float audioPlayrateFactor = 1f;
}
