package com.velnorel.playersdk;

/**
 * Receives the log lines of the player and its parts. The level is an android.util.Log level.
 */
public interface ZixiLogEvents {
	void logMessage(int level, String who, String what);
}
