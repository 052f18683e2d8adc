package com.velnorel.playersdk.decoders;

import java.nio.ByteBuffer;

/**
 * Decoder notifications; they arrive on the decoder's own thread.
 */
public interface DecoderEvents {
	void onDecoderInitialized(Decoder decoder, String mime, int width, int height);

	void onDecoderInitFailed(Decoder decoder, String mime);

	/**
	 * Video gives width and height; audio gives sample rate and channel count.
	 */
	void onOutputFormatChanged(Decoder decoder, String mime, int widthOrSampleRate, int heightOrChannelCount);

	void onFirstFrame(Decoder decoder);

	/**
	 * The buffer goes back to the codec when this returns: copy what is kept.
	 */
	void onFrameDecoded(Decoder decoder, ByteBuffer buffer, long pts, int offset, int size);

	void onDecoderReleased(Decoder decoder);
}
