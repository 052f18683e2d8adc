package com.velnorel.playersdk.decoders;

import java.nio.ByteBuffer;

/**
 * One compressed frame: its timestamp (27 MHz ticks) and its bytes (len of them, from 0).
 */
public class DecoderInputBuffer {
	public final long pts;
	public final ByteBuffer data;
	public final int len;

	public DecoderInputBuffer(long pts, ByteBuffer data, int len) {
		this.pts = pts;
		this.data = data;
		this.len = len;
	}
}
