/*
 * Defines the integer error codes that the receiver and the player report, and turns each code
 * into a short text for log lines.
 */
package com.velnorel.playersdk;

/**
 * Error codes reported by the receiver and the player.
 */
public class ZixiError {
	public static final int OK = 0;
	public static final int CONNECT_FAILED = 1;
	public static final int UNKNOWN_STREAM = 2;
	public static final int WRONG_PASSWORD = 3;
	public static final int STREAM_DROPPED = 4;
	public static final int DECODER_FAILED = 5;
	public static final int INVALID_URL = 6;

	public static String toLogString(int error) {
		switch (error) {
			case OK:
				return "no error";
			case CONNECT_FAILED:
				return "connection refused or host unreachable";
			case UNKNOWN_STREAM:
				return "unknown stream id";
			case WRONG_PASSWORD:
				return "wrong password";
			case STREAM_DROPPED:
				return "stream dropped";
			case DECODER_FAILED:
				return "decoder failed to start";
			case INVALID_URL:
				return "invalid stream URL";
			// A code with no name, such as 7 or -1, still gets a line that carries the raw number,
			// for example "unknown error 7".
			default:
				return "unknown error " + error;
		}
	}
}
