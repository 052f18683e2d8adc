/*
 * On the decoder thread, configures a platform audio codec from AudioDecoderInitParams and reports
 * success or failure through the decoder events. Every decoded buffer is handed on unpaced. Output
 * format changes are forwarded as a sample rate and a channel count.
 */
package com.velnorel.playersdk.decoders;

import android.media.MediaFormat;
import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;

import java.nio.ByteBuffer;

/**
 * Decodes a stream's audio with no surface; every decoded buffer is handed on through
 * onFrameDecoded.
 */
public class AudioDecoder extends AndroidDecoder {

	// Last configuration received, reused when a null configuration arrives
	private Decoder.AudioDecoderInitParams oldConfiguration;

	public AudioDecoder(ZixiLogEvents logger, DecoderEvents decoderEvents) {
		super(logger, decoderEvents, 0);
	}

	@Override
	protected boolean handleConfigurationBuffer(Object object) {
		// Before any params have been stored, oldConfiguration is null. The instanceof check then
		// fails and false is returned without calling onDecoderInitFailed.
		if (object == null) {
			logMessage(Log.ERROR, "handleConfigurationBuffer -> null using old configuration!");
			object = oldConfiguration;
		}

		if (!(object instanceof Decoder.AudioDecoderInitParams)) {
			return false;
		}

		Decoder.AudioDecoderInitParams params = (Decoder.AudioDecoderInitParams) object;
		// Stored before the codec is created, so a later null configuration retries with the same
		// params even if this attempt fails.
		oldConfiguration = params;
		String mime = mimeTypeFromParams(params);

		boolean res = createByMime(mime);
		if (res) {
			MediaFormat mf = MediaFormat.createAudioFormat(mime, params.sampleRate, params.channelCount);
			// Without config, the codec gets only the sample rate and the channel count.
			if (params.config != null) {
				mf.setByteBuffer("csd-0", ByteBuffer.wrap(params.config));
			}
			res = initializeDecoder(mf, null);
		}

		if (res) {
			// The sample rate goes out in the width slot and the channel count in the height slot.
			onDecoderInitialized(mime, params.sampleRate, params.channelCount, 0);
		} else {
			onDecoderInitFailed(mime);
		}
		logMessage(Log.INFO, "configure done -> " + res);
		return res;
	}

	/**
	 * Every decoded buffer is handed on; the audio renderer paces it.
	 */
	@Override
	protected int shouldRender(long pts) {
		return 3;
	}

	@Override
	protected void handleOutputFormatChange(MediaFormat outputFormat) {
		// The fourth argument is one that DecoderBase.onOutputFormatChanged does not pass on.
		onOutputFormatChanged(outputFormat.getString(MediaFormat.KEY_MIME),
				outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
				outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT), -1);
	}

	@Override
	protected String getDecoderType() {
		return "AudioDecoder";
	}
}
