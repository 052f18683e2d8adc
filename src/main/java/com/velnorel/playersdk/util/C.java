package com.velnorel.playersdk.util;

import android.media.AudioFormat;
import android.os.Build;
import android.os.HandlerThread;

/**
 * Device facts and small helpers shared by the player's parts.
 */
public final class C {
	public static final int SDK_INT = Build.VERSION.SDK_INT;
	public static final String DEVICE = Build.DEVICE;
	public static final String MANUFACTURER = Build.MANUFACTURER;

	/**
	 * 5.1 with the side pair: front left/right/center, LFE, back left/right, side left/right.
	 */
	public static final int CHANNEL_OUT_7POINT1_SURROUND = AudioFormat.CHANNEL_OUT_5POINT1
			| AudioFormat.CHANNEL_OUT_SIDE_LEFT | AudioFormat.CHANNEL_OUT_SIDE_RIGHT;

	private C() {
	}

	public static long getSystemTimestampMicro() {
		return System.nanoTime() / 1000;
	}

	/**
	 * Ends the thread's looper once the messages already due have run; the caller joins it.
	 */
	public static void terminateHandlerThread(HandlerThread thread) {
		if (thread != null) {
			thread.quitSafely();
		}
	}
}
