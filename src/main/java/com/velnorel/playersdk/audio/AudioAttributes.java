/*
 * Holds a content type and a usage and builds the platform's AudioAttributes from them. The
 * constructor is private, so DEFAULT's movie/media pair is the only instance.
 */
package com.velnorel.playersdk.audio;

/**
 * The audio attributes the player's track is opened with.
 */
public final class AudioAttributes {

	public static final AudioAttributes DEFAULT = new AudioAttributes(
			android.media.AudioAttributes.CONTENT_TYPE_MOVIE, android.media.AudioAttributes.USAGE_MEDIA);

	private final int contentType;
	private final int usage;

	private AudioAttributes(int contentType, int usage) {
		this.contentType = contentType;
		this.usage = usage;
	}

	/**
	 * android.media.AudioAttributes and its Builder exist only from API 21.
	 */
	public android.media.AudioAttributes getAudioAttributesV21() {
		return new android.media.AudioAttributes.Builder()
				.setContentType(contentType)
				.setUsage(usage)
				.build();
	}
}
