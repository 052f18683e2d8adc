/*
 * Sets up the Robolectric host that the player and decoder tests share. It registers pass-through
 * decoders for H.264, HEVC, MPEG-2 and AAC, records each format they are configured with, makes
 * real Surfaces, starts a two-bitrate Broadcaster from test resources and polls the main looper.
 * Call addDecoders before creating a player or decoder, because it also clears the configured list
 * that tests index by configure order.
 */
package com.velnorel.playersdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.velnorel.broadcaster.Broadcaster;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: decoders on the device, a surface for the screen, the broadcaster
 * stand-in on a loopback port with the tests' media, and waiting on the main looper.
 */
public final class TestHost {
    /**
     * Bitrates are given to the Broadcaster in this order and paired by index with high.h264 and
     * low.h264. The player test expects playback to start on HIGH, the first one.
     */
    public static final int HIGH = 40000;
    public static final int LOW = 20000;
    public static final String STREAM = "clip";
    public static final String PASSWORD = "secret";

    /**
     * Formats each codec was configured with, in order.
     */
    public static final List<MediaFormat> configured = new ArrayList<>();

    private TestHost() {
    }

    public static void addDecoders() {
        // Cleared here so that index 0 is the first codec configured in the current test.
        configured.clear();
        addDecoder("test.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addDecoder("test.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, true);
        addDecoder("test.mpeg2.decoder", MediaFormat.MIMETYPE_VIDEO_MPEG2, true);
        addDecoder("test.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
    }

    private static void addDecoder(String name, String mime, boolean video) {
        // Every decoder advertises a 64x48 video format or a 48000 Hz stereo audio format, and
        // DecoderTest builds its parameters at the same size.
        MediaFormat format = video ? MediaFormat.createVideoFormat(mime, 64, 48) : MediaFormat.createAudioFormat(mime, 48000, 2);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format);
        if (video) {
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(caps.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        // Output is the input copied unchanged, so a decoded buffer holds exactly
                        // the bytes that were queued, within the 64 * 1024 = 65536-byte buffers.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat f, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        // Runs at each configure, so reconfiguring one decoder adds a second
                        // entry.
                        configured.add(f);
                    }
                }));
    }

    public static Surface newSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    /**
     * A SurfaceView holder whose surface is real, as a device's is.
     */
    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Created once per holder, so setting one holder twice hands the player the same Surface.
         */
        private final Surface surface = newSurface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    public static File media(String name) {
        // Resolves a file under /media/ on the test classpath. A missing resource makes
        // getResource return null and this line throw NullPointerException.
        return new File(TestHost.class.getResource("/media/" + name).getPath());
    }

    /**
     * Serves the two-bitrate test stream; returns its port.
     */
    public static int startBroadcaster() throws Exception {
        return new Broadcaster(STREAM, PASSWORD, new int[]{HIGH, LOW},
                new File[]{media("high.h264"), media("low.h264")}, media("tone.aac")).start(0);
    }

    /**
     * Idles the main looper until the condition holds; fails after the timeout.
     */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling first runs posted main-looper work, including anything delivered through a
            // main-looper Handler, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that turns true on the last
            // pass still succeeds. With 5000 ms and 20 ms sleeps there are at most about 250
            // passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static boolean threadRunning(String... names) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (String name : names) {
                // A live thread counts when its name starts with any of the given prefixes.
                if (thread.isAlive() && thread.getName().startsWith(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
