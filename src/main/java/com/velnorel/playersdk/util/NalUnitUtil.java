package com.velnorel.playersdk.util;

import java.nio.ByteBuffer;

/**
 * H.264 NAL unit helpers.
 */
public final class NalUnitUtil {
	private static final int NAL_UNIT_TYPE_SPS = 7;

	private NalUnitUtil() {
	}

	/**
	 * The data is the buffer's bytes from 0 to its position. Drops the bytes before the first SPS
	 * (start code 00 00 01 or 00 00 00 01 then a NAL of type 7), moving the rest to the start and
	 * the position to its length; with no SPS the position becomes 0.
	 */
	public static void discardToSps(ByteBuffer data) {
		int length = data.position();
		int zeros = 0;
		for (int i = 0; i < length; i++) {
			int value = data.get(i) & 0xFF;
			if (value == 1 && zeros >= 2 && i + 1 < length && (data.get(i + 1) & 0x1F) == NAL_UNIT_TYPE_SPS) {
				int start = i - Math.min(zeros, 3);
				for (int j = start; j < length; j++) {
					data.put(j - start, data.get(j));
				}
				data.position(length - start);
				return;
			}
			zeros = value == 0 ? zeros + 1 : 0;
		}
		data.clear();
	}
}
