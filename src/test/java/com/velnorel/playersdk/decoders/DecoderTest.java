/*
 * Exercises VideoDecoder, AudioDecoder, AudioTrackWrap and SmartAudioRendererQueue directly on the
 * TestHost codecs, which copy input to output. Decoder callbacks are logged as strings into seen,
 * and audio callbacks pass the output format and decoded buffers to the track under test when one
 * is set. Codec-specific data is checked by reading back the MediaFormat each codec was configured
 * with, indexed by configure order. Each test ends with terminate so the decoder threads stop.
 */
package com.velnorel.playersdk.decoders;

import static com.velnorel.playersdk.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.view.Surface;

import com.velnorel.playersdk.TestHost;
import com.velnorel.playersdk.audio.AudioTrackWrap;
import com.velnorel.playersdk.audio.SmartAudioRendererQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    /**
     * Parameter sets passed to configure and compared byte for byte with the csd buffers the codec
     * receives.
     */
    private static final byte[] VPS = {0, 0, 0, 1, 0x40, 1};
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE};

    /**
     * Copy-on-write because callbacks can append while waitFor reads the list from the test
     * thread.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private AudioTrackWrap track;

    private final DecoderEvents events = new DecoderEvents() {
        @Override
        public void onDecoderInitialized(Decoder decoder, String mime, int width, int height) {
            seen.add("initialized " + mime);
        }

        @Override
        public void onDecoderInitFailed(Decoder decoder, String mime) {
            seen.add("failed " + mime);
        }

        @Override
        public void onOutputFormatChanged(Decoder decoder, String mime, int widthOrSampleRate, int heightOrChannelCount) {
            if (track != null) {
                // Audio output formats carry the sample rate first and the channel count second,
                // and the track is set up from them at 16 bits.
                track.initialize(null, heightOrChannelCount, widthOrSampleRate, 16);
            }
        }

        @Override
        public void onFirstFrame(Decoder decoder) {
            seen.add("first frame");
        }

        @Override
        public void onFrameDecoded(Decoder decoder, ByteBuffer buffer, long pts, int offset, int size) {
            track.handleBuffer(buffer, pts, offset, size);
        }

        @Override
        public void onDecoderReleased(Decoder decoder) {
            seen.add("released");
        }
    };

    @Before
    public void setUp() {
        TestHost.addDecoders();
    }

    /**
     * Builds parameters at 64x48, the size the TestHost video decoders advertise. pps is an
     * argument so that tests can pass null.
     */
    private static Decoder.VideoDecoderInitParams video(int codecId, byte[] pps, Surface surface) {
        Decoder.VideoDecoderInitParams params = new Decoder.VideoDecoderInitParams();
        params.codecId = codecId;
        params.width = 64;
        params.height = 48;
        params.vps = VPS;
        params.sps = SPS;
        params.pps = pps;
        params.surface = surface;
        return params;
    }

    private static void queueFrames(DecoderBase decoder, long... ptsList) {
        for (long pts : ptsList) {
            decoder.queueInput(new DecoderInputBuffer(pts, ByteBuffer.wrap(new byte[]{0, 0, 1, 0x65}), 4));
        }
    }

    private static byte[] csd(int codec, String key) {
        // Reads codec-specific data from the format of the codec-th configure call, copying from
        // the buffer's position. An absent key makes getByteBuffer return null, so tests check
        // absence with assertNull instead.
        ByteBuffer buffer = TestHost.configured.get(codec).getByteBuffer(key);
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void h264FramesRenderAndSurfaceTeardownEndsTheCodecUntilReconfigured() throws InterruptedException {
        VideoDecoder decoder = new VideoDecoder(null, events, null, 0);
        decoder.configure(video(1, PPS, TestHost.newSurface()));
        queueFrames(decoder, 0, 27, 54);
        waitFor("three frames", () -> decoder.sessionCounters().framesPresented == 3, 5000);
        // codecId 1 gives video/avc, and the first frame is reported once.
        assertEquals(List.of("initialized video/avc", "first frame"), seen);
        // H.264 gets SPS in csd-0 and PPS in csd-1; the VPS is not sent.
        assertArrayEquals(SPS, csd(0, "csd-0"));
        assertArrayEquals(PPS, csd(0, "csd-1"));
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, decoder.mimeType());

        decoder.teardownSurface();
        // Teardown releases the codec, and the counters below restart from zero.
        assertEquals("released", seen.get(seen.size() - 1));
        assertEquals(0, decoder.sessionCounters().framesDecoded);

        decoder.configure(video(1, PPS, TestHost.newSurface()));
        queueFrames(decoder, 81);
        waitFor("frame on the new codec", () -> decoder.sessionCounters().framesPresented == 1, 5000);
        // Reconfiguring opened a second codec, so two formats are recorded.
        assertEquals(2, TestHost.configured.size());
        decoder.terminate();
    }

    @Test
    public void configurationRules() throws InterruptedException {
        VideoDecoder hevc = new VideoDecoder(null, events, null, 0);
        hevc.configure(video(3, PPS, TestHost.newSurface()));
        waitFor("hevc", () -> seen.contains("initialized video/hevc"), 5000);
        // codecId 3 is HEVC, where all three sets go into csd-0 in the order VPS, SPS, PPS and no
        // csd-1 is set.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x40, 1, 0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte) 0xCE}, csd(0, "csd-0"));
        assertNull(TestHost.configured.get(0).getByteBuffer("csd-1"));
        hevc.terminate();

        Decoder.VideoDecoderInitParams noSets = video(2, null, TestHost.newSurface());
        noSets.vps = null;
        noSets.sps = null;
        VideoDecoder mpeg2 = new VideoDecoder(null, events, null, 0);
        mpeg2.configure(noSets);
        waitFor("mpeg2", () -> seen.contains("initialized video/mpeg2"), 5000);
        // codecId 2 is MPEG-2, which configures with no parameter sets and so with no csd-0.
        assertNull(TestHost.configured.get(1).getByteBuffer("csd-0"));
        mpeg2.terminate();

        VideoDecoder noPps = new VideoDecoder(null, events, null, 0);
        noPps.configure(video(1, null, TestHost.newSurface()));
        // H.264 without a PPS cannot be set up, and the failure is reported with a null mime type.
        waitFor("init failed", () -> seen.contains("failed null"), 5000);
        noPps.terminate();
    }

    @Test
    public void outputWithUnofferedPtsIsDroppedAndCounted() throws InterruptedException {
        VideoDecoder decoder = new VideoDecoder(null, events, null, 0) {
            @Override
            protected boolean offerDecoder(DecoderInputBuffer buffer, long presentationTimeUs) {
                // Frame 999 skips super.offerDecoder, so the decoder never records that timestamp
                // and its output at 999 has no matching input.
                if (buffer.pts != 999) {
                    return super.offerDecoder(buffer, presentationTimeUs);
                }
                // The codec is handed a frame behind the decoder's back.
                mediaCodec.queueInputBuffer(mediaCodec.dequeueInputBuffer(0), 0, 0, 999, 0);
                return true;
            }
        };
        decoder.configure(video(1, PPS, TestHost.newSurface()));
        queueFrames(decoder, 999, 27);
        waitFor("both outputs", () -> decoder.sessionCounters().framesDecoded == 2, 5000);
        // Both outputs count as decoded, but the one with the unrecorded timestamp is dropped
        // rather than presented: 2 decoded, 1 dropped, 1 presented.
        assertEquals(1, decoder.sessionCounters().framesDropped);
        assertEquals(1, decoder.sessionCounters().framesPresented);
        decoder.terminate();
    }

    @Test
    public void terminateWithEveryInputTakenReleasesTheCodec() throws InterruptedException {
        // No output is taken, so the codec's first answer at terminate is a format change.
        VideoDecoder decoder = new VideoDecoder(null, events, null, 0) {
            @Override
            protected int checkDecoderOutput(long playerTimeUs, long queueSize) {
                return 1;
            }
        };
        decoder.configure(video(1, PPS, TestHost.newSurface()));
        queueFrames(decoder, 0, 27, 54, 81, 108, 135, 162, 189, 216, 243, 270);
        // The test goes on once ten of the eleven queued frames count as consumed.
        waitFor("every input taken", () -> decoder.sessionCounters().packetConsumed == 10, 5000);
        decoder.terminate();
        // Release is still the last event, with output left undrained in the codec.
        assertEquals("released", seen.get(seen.size() - 1));
    }

    @Test
    public void decodedAudioMovesTheAudioClock() throws InterruptedException {
        track = new AudioTrackWrap(null);
        AudioDecoder decoder = new AudioDecoder(null, events);
        Decoder.AudioDecoderInitParams params = new Decoder.AudioDecoderInitParams();
        // codecId 5 gives the decoder audio/mp4a-latm, as the assertion below checks.
        params.codecId = 5;
        params.channelCount = 2;
        params.sampleRate = 48000;
        params.config = new byte[]{0x11, (byte) 0x90};
        decoder.configure(params);
        for (int i = 0; i < 4; i++) {
            // Each 4096-byte buffer passes through unchanged. At 2 channels of 16 bits that is
            // 4096 / 4 = 1024 frames, and timestamps step by 576000 per buffer.
            decoder.queueInput(new DecoderInputBuffer(i * 576000L, ByteBuffer.wrap(new byte[4096]), 4096));
        }
        // The clock should reach 3 * 576000 + 576000 = 2304000, the fourth buffer's timestamp plus
        // one buffer's length.
        waitFor("clock at the last buffer's end", () -> track.now(-1) == 3 * 576000L + 576000L, 5000);
        assertEquals("initialized audio/mp4a-latm", seen.get(0));
        assertEquals(48000, track.sampleRate());
        decoder.terminate();
        track.terminate();
    }

    @Test
    public void buffersDroppedWithAReplacedTrackLeaveNoBacklog() throws InterruptedException {
        track = new AudioTrackWrap(null);
        for (int i = 0; i < 50; i++) {
            track.handleBuffer(ByteBuffer.wrap(new byte[4096]), i * 21333L, 0, 4096);
        }
        track.initialize(null, 2, 48000, 16);
        track.initialize(null, 2, 48000, 16);
        // Past the one-second window in which the backlog sets the play rate.
        long end = System.currentTimeMillis() + 1500;
        // About 1500 / 20 = 75 buffers, with timestamps 21333 apart, fed at the pace of the sleep.
        for (long pts = 0; System.currentTimeMillis() < end; pts += 21333) {
            track.handleBuffer(ByteBuffer.wrap(new byte[4096]), pts, 0, 4096);
            Thread.sleep(20);
        }
        // A factor at or above 1.01 would mean the buffers from before initialize still counted as
        // backlog.
        assertTrue("play rate " + track.sampleRateFactor(), track.sampleRateFactor() < 1.01f);
        track.terminate();
    }

    @Test
    public void rendererQueueInterpolatesAndDropsPlayedEntries() {
        SmartAudioRendererQueue queue = new SmartAudioRendererQueue(null);
        // An empty queue has no position and answers -1.
        assertEquals(-1, queue.now(0));
        queue.addPts(27000000, 0, 48000, 48000);
        queue.addPts(54000000, 48000, 96000, 48000);
        // Position 24000 is halfway through the first entry's 0..48000 range, so the result is its
        // 27000000 plus half of 27000000.
        assertEquals(27000000 + 13500000, queue.now(24000));
        assertEquals(2, queue.count());
        // Position 60000 is 12000 into the second entry's range, a quarter of 48000, giving
        // 54000000 + 6750000. The first entry, now passed, is dropped.
        assertEquals(54000000 + 6750000, queue.now(60000));
        assertEquals(1, queue.count());
    }
}
