package com.velnorel.playersdk;

/**
 * Instances come from ZixiPlayerSdk.newPlayer.
 */
public interface ZixiPlayer {

	/**
	 * Bitrate sentinel; -1 can never be a real bitrate.
	 */
	int INVALID_BITRATE = -1;
	int DISPLAY_MODE_FIT = 0;
	int DISPLAY_MODE_CROP = 1;

	/**
	 * Connect to a Zixi stream.
	 * @param host The Zixi broadcaster URL.
	 * @param port The Zixi broadcaster port.
	 * @param streamId The Zixi stream id.
	 * @param password The password of stream (not broadcaster admin password)
	 * @param bufferLength	Buffering length in milliseconds.
	 */
	void connect(String host,
				 String port,
				 String streamId,
				 String password,
				 int bufferLength);

	/**
	 * Disconnect from ZIXI stream
	 */
	void disconnect();

	/**
	 * Set the surface to render video content
	 */
	void setSurface(Object surfaceHolder);

	/**
	 * Release resources allocated for player
	 */
	void release();

	/**
	 * true if player connected to ZIXI stream
	 */
	boolean connected();

	/**
	 * true if auto reconnection enabled.
	 */
	boolean autoReconnect();

	/**
	 * Enable of disable auto stream reconnections in-case of failures
	 */
	void setAutoReconnect(boolean enable);

	/**
	 * Set the callback receiving log messages
	 */
	void setLogCallback(ZixiLogEvents callback);

	/**
	 * The current reported session statistics
	 */
	ZixiPlayerSessionStatistics getSessionInfo();

	/**
	 * Return the current video bitrate
	 */
	int currentBitrate();

	/**
	 * Calling this method will force player to modify video bitrate.
	 */
	void setCurrentBitrate(int value);

	/**
	 * Return a list of available video bitrates.
	 */
	int[] availableBitrates();

	/**
	 * Return the SDK version
	 */
	String version();

	void surfaceTeardown();

	boolean setDisplayMode(int mode);

	/**
	 * Presentation timestamp in 90 kHz ticks: one second is 90000 ticks and 40 ms is 3600.
	 */
	long getCurrentPTS90Khz();
}
