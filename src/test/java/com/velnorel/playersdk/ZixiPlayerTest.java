/*
 * Drives a ZixiPlayer end to end against a local Broadcaster on the TestHost decoders. It covers
 * playback, bitrate switching and surface teardown, the error code each failed connection reports,
 * and auto-reconnect when the stream ends. The player gets a main-looper Handler for its events,
 * whose callbacks only record into fields. Because waitFor idles that looper, the fields change
 * only while a test waits. setUp registers decoders, starts a fresh broadcaster and creates the
 * player, and tearDown releases any player a test left.
 */
package com.velnorel.playersdk;

import static com.velnorel.playersdk.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ZixiPlayerTest {
    /**
     * Name prefixes of the threads a player runs. After release, none of them may still be alive.
     */
    private static final String[] PLAYER_THREADS = {"Logger", "VideoDecoder", "AudioDecoder", "AudioPlayback", "ZixiClient"};

    /**
     * Error codes from onDisconnected in arrival order; the tests compare the whole list.
     */
    private final List<Integer> disconnects = new ArrayList<>();
    /**
     * Copy-on-write, so the stream over it at the end of the test reads a stable snapshot while
     * the log callback may still append.
     */
    private final List<String> logLines = new CopyOnWriteArrayList<>();
    private int connects;
    private int[] bitrates;
    private int current;
    private String videoInfo;
    private String audioInfo;
    private ZixiPlayer player;
    private int port;

    private final ZixiPlayerEvents events = new ZixiPlayerEvents() {
        @Override
        public void onConnected() {
            connects++;
        }

        @Override
        public void onDisconnected(int error) {
            disconnects.add(error);
        }

        @Override
        public void onVideoTrackInfo(String codec, int width, int height) {
            videoInfo = codec + " " + width + "x" + height;
        }

        @Override
        public void onAudioTrackInfo(String codec, int channelCount, int sampleRate) {
            audioInfo = codec + " " + channelCount + " " + sampleRate;
        }

        @Override
        public void onBitratesChanged(int[] rates, int currentBitrate) {
            bitrates = rates;
            current = currentBitrate;
        }
    };

    @Before
    public void setUp() throws Exception {
        TestHost.addDecoders();
        port = TestHost.startBroadcaster();
        player = ZixiPlayerSdk.newPlayer(events, new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        // Null when the test already released the player itself, which avoids releasing it twice.
        if (player != null) {
            player.release();
        }
    }

    private ZixiPlayerSessionStatistics stats() {
        return player.getSessionInfo();
    }

    @Test
    public void playsSwitchesBitrateAndRecoversFromSurfaceTeardown() throws Exception {
        player.setLogCallback((level, who, what) -> logLines.add(who + ": " + what));
        TestHost.Holder holder = new TestHost.Holder();
        player.setSurface(holder);
        assertTrue(player.setDisplayMode(ZixiPlayer.DISPLAY_MODE_CROP));
        // 7 is not a mode the player accepts, so the call is refused and returns false.
        assertFalse(player.setDisplayMode(7));
        player.connect("127.0.0.1", String.valueOf(port), TestHost.STREAM, TestHost.PASSWORD, 100);

        waitFor("connected", () -> connects == 1 && player.connected(), 5000);
        waitFor("bitrates", () -> bitrates != null, 5000);
        assertArrayEquals(new int[]{TestHost.HIGH, TestHost.LOW}, player.availableBitrates());
        // Playback starts on HIGH, the first bitrate the broadcaster serves.
        assertEquals(TestHost.HIGH, player.currentBitrate());
        assertEquals("H.264 64x48", videoInfo);
        assertEquals("AAC 2 48000", audioInfo);

        waitFor("frames rendered", () -> stats().videoDecoderSession.framesPresented > 3, 5000);
        waitFor("audio playing", () -> player.getCurrentPTS90Khz() > 0, 5000);
        // Captured before the switch so the check below shows the audio clock keeps moving forward
        // across it.
        long position = player.getCurrentPTS90Khz();
        assertTrue(stats().networkBitrate > 0);
        assertTrue(stats().audioPlaybackQueueSizeMax >= 0);

        player.setCurrentBitrate(TestHost.LOW);
        waitFor("switch to low", () -> player.currentBitrate() == TestHost.LOW && current == TestHost.LOW, 5000);
        // Exactly one switch is counted for the one request.
        assertEquals(1, stats().streamBitratesSwitch);
        assertTrue(player.getCurrentPTS90Khz() > position);

        player.surfaceTeardown();
        // Teardown ends the video codec at once, so its session counters start again from zero.
        assertEquals(0, stats().videoDecoderSession.framesDecoded);
        // The same holder, and so the same Surface, restarts rendering.
        player.setSurface(holder);
        waitFor("frames after new surface", () -> stats().videoDecoderSession.framesPresented > 0, 5000);

        assertTrue(logLines.stream().anyMatch(l -> l.contains("Video Decoder started")));
        player.disconnect();
        assertFalse(player.connected());
        player.release();
        player = null;
        waitFor("player threads ended", () -> !TestHost.threadRunning(PLAYER_THREADS), 2000);
        // An intentional disconnect followed by release reports no error.
        assertEquals(new ArrayList<Integer>(), disconnects);
    }

    @Test
    public void reportsEachConnectionErrorAsItsOwnCode() throws Exception {
        int closedPort;
        // Binding to port 0 takes a free port. Closing the socket when the try block ends leaves
        // nothing listening there, so the connect below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        player.connect("127.0.0.1", String.valueOf(closedPort), TestHost.STREAM, TestHost.PASSWORD, 100);
        // Each wait needs the list to grow by one before the next connect, which keeps the codes
        // in attempt order.
        waitFor("refused", () -> disconnects.size() == 1, 5000);
        player.connect("127.0.0.1", String.valueOf(port), "nope", TestHost.PASSWORD, 100);
        waitFor("unknown stream", () -> disconnects.size() == 2, 5000);
        player.connect("127.0.0.1", String.valueOf(port), TestHost.STREAM, "wrong", 100);
        waitFor("wrong password", () -> disconnects.size() == 3, 5000);
        // None of the failed attempts reported a connection.
        assertEquals(0, connects);

        // Registered under the name of the TestHost H.264 decoder, with an onConfigured that
        // throws, so the next session's video decoder fails to start.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalStateException("this codec can't start");
                    }
                }));
        player.setSurface(new TestHost.Holder());
        player.connect("127.0.0.1", String.valueOf(port), TestHost.STREAM, TestHost.PASSWORD, 100);
        waitFor("decoder failure", () -> disconnects.size() == 4, 5000);
        assertEquals(List.of(ZixiError.CONNECT_FAILED, ZixiError.UNKNOWN_STREAM, ZixiError.WRONG_PASSWORD,
                ZixiError.DECODER_FAILED), disconnects);
        assertFalse(player.connected());
    }

    @Test
    public void droppedStreamIsReportedOrReconnected() throws Exception {
        player.setAutoReconnect(true);
        assertTrue(player.autoReconnect());
        player.connect("127.0.0.1", String.valueOf(port), TestHost.STREAM, TestHost.PASSWORD, 100);
        // The broadcast reaches its end and the player, with auto-reconnect on, connects a second
        // time instead of reporting the drop. The long timeout leaves room for the stream to end.
        waitFor("reconnected after the stream's end", () -> connects == 2, 15000);
        assertTrue(disconnects.isEmpty());

        player.setAutoReconnect(false);
        waitFor("drop reported", () -> disconnects.size() == 1, 15000);
        // The cast unboxes the Integer so that assertEquals(long, long) compares values, instead
        // of an ambiguous int-and-Object call.
        assertEquals(ZixiError.STREAM_DROPPED, (int) disconnects.get(0));
        assertFalse(player.connected());
    }
}
