package com.velnorel.playersdk.decoders;

import android.view.Surface;

/**
 * A stream decoder, with the counters and configurations that go with it.
 */
public interface Decoder {

	String mimeType();

	/**
	 * Packets waiting for the decoder or inside it.
	 */
	int getQueueSize();

	DecoderSessionCounters sessionCounters();

	class DecoderSessionCounters {
		public long bytesConsumed;
		public long packetConsumed;
		public long framesDecoded;
		public long framesDropped;
		public long framesPresented;

		public DecoderSessionCounters() {
		}

		public DecoderSessionCounters(DecoderSessionCounters other) {
			bytesConsumed = other.bytesConsumed;
			packetConsumed = other.packetConsumed;
			framesDecoded = other.framesDecoded;
			framesDropped = other.framesDropped;
			framesPresented = other.framesPresented;
		}

		public void reset() {
			bytesConsumed = 0;
			packetConsumed = 0;
			framesDecoded = 0;
			framesDropped = 0;
			framesPresented = 0;
		}
	}

	/**
	 * codecId is one of VideoDecoder's ZIXI_CODEC_ID values; vps is for HEVC only.
	 */
	class VideoDecoderInitParams {
		public int codecId;
		public int width;
		public int height;
		public byte[] sps;
		public byte[] pps;
		public byte[] vps;
		public Surface surface;
	}

	/**
	 * config is the codec's specific data (csd-0), such as an AAC AudioSpecificConfig.
	 */
	class AudioDecoderInitParams {
		public int codecId;
		public int channelCount;
		public int sampleRate;
		public byte[] config;
	}
}
