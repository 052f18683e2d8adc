package com.velnorel.playersdk;

import android.os.Handler;

import com.velnorel.playersdk.core.ZixiClient;

public class  ZixiPlayerSdk {
	/**
	 * Allocate new player instance
	 * playerEvents - callback for error and log notifications
	 */
	public static ZixiPlayer newPlayer(ZixiPlayerEvents playerEvents, Handler handler){
		// Every call builds a separate player; the handler is passed to it unchanged.
		return new ZixiPlayerImpl(playerEvents, handler);
	}

	public static String version() { return ZixiClient.getVersion(); }
}
