package com.velnorel.playersdk.decoders;

/**
 * A playback clock in stream time (27 MHz ticks); -1 while it has no time yet.
 */
public interface StreamClock {
	long now(long pts);
}
