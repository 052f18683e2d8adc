package com.velnorel.playersdk.util;

/**
 * Playback speed and pitch parameters.
 */
public class PlaybackParameters {
	
  public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f, 1f);

  public final float speed;
  public final float pitch;

  private final int scaledUsPerMs;

  public PlaybackParameters(float speed, float pitch) {
    this.speed = speed;
    this.pitch = pitch;
    // Rounds to whole microseconds per millisecond. Speed 1.5 gives 1500, and speeds below 0.0005
    // give 0.
    scaledUsPerMs = Math.round(speed * 1000f);
  }

  /**
   * Scales the duration that has elapsed in the playout speed, taking the configured speed
   * adjustment into consideration.
   *
   * @param durationMs The duration to scale, in milliseconds.
   * @return The scaled duration, in microseconds.
   */
  public long getSpeedAdjustedDurationUs(long durationMs) {
    // For example, at speed 1.5, 10 ms gives 15,000 us.
    return durationMs * scaledUsPerMs;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    PlaybackParameters other = (PlaybackParameters) obj;
    // Exact float comparison. No tolerance is applied.
    return speed == other.speed && pitch == other.pitch;
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + Float.floatToRawIntBits(speed);
    result = 31 * result + Float.floatToRawIntBits(pitch);
    return result;
  }
}
