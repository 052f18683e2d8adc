package com.velnorel.playersdk;

/**
 * Player notifications, delivered on the Handler given to ZixiPlayerSdk.newPlayer.
 */
public interface ZixiPlayerEvents {
	void onConnected();

	/**
	 * The session ended by itself: a ZixiError code telling why (a failed connection, a refused
	 * stream id or password, a dropped stream that is not reconnected, a decoder that can't start).
	 */
	void onDisconnected(int error);

	void onVideoTrackInfo(String codec, int width, int height);

	void onAudioTrackInfo(String codec, int channelCount, int sampleRate);

	/**
	 * The stream's bitrates and the one being played.
	 */
	void onBitratesChanged(int[] bitrates, int currentBitrate);
}
