/*
 * Robolectric tests that drive PlayClipActivity against the stream served on the port from setUp.
 * They check four things: playback filling the bitrate spinner and stats list, manual and
 * automatic bitrate switches, failures coming back as a cancelled result that ListClipsActivity
 * shows, and the player threads ending after back. Background work is polled with waitFor.
 * Main-looper work is run by idling the paused looper by hand, so each check idles first.
 */
package com.velnorel.zixiplayer;

import static com.velnorel.playersdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnorel.playersdk.TestHost;
import com.velnorel.playersdk.ZixiError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayClipActivityTest {
    private int port;

    @Before
    public void setUp() throws Exception {
        TestHost.addDecoders();
        port = TestHost.startBroadcaster();
    }

    /**
     * Builds the launch intent with every extra the activity reads. Tests that need a failure pass
     * a port with no listener, or call putExtra again on RE_ClipUrl, which replaces the value set
     * here.
     */
    private Intent clip(int clipPort, String password) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayClipActivity.class)
                .putExtra("RE_ClipUrl", "zixi://127.0.0.1:" + clipPort + "/" + TestHost.STREAM)
                .putExtra("RE_ClipName", "Test clip")
                .putExtra("RE_ClipLatency", 100)
                .putExtra("RE_Password", password)
                .putExtra("RE_DecKey", "")
                .putExtra("RE_DB_ID", 1);
    }

    /**
     * The host's part: the screen's surface is created.
     */
    private static void createSurface(Activity activity) {
        // Robolectric's fake surface holder only records callbacks and never creates a surface, so
        // the test calls surfaceCreated on each one itself.
        SurfaceView view = activity.findViewById(R.id.play_clip_surface);
        TestHost.Holder holder = new TestHost.Holder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Builds each row through the adapter and matches the key text with its trailing colon, so
     * "Switches" matches a row reading "Switches:". Gives null when no row has that key.
     */
    private static String statsRow(ListView stats, String key) {
        ListAdapter adapter = stats.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, stats);
            if (((TextView) row.findViewById(R.id.zixi_stats_list_text_key)).getText().toString().equals(key + ":")) {
                return ((TextView) row.findViewById(R.id.zixi_stats_list_text_value)).getText().toString();
            }
        }
        return null;
    }

    private static boolean afterASecond(java.util.function.BooleanSupplier condition) {
        // Moves the paused main looper's clock on by one second and runs whatever became due, so
        // delayed main-thread updates happen between waitFor polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return condition.getAsBoolean();
    }

    @Test
    public void playsWithStatsAndBitratesThenSwitches() throws Exception {
        // The intent comes from the list screen rather than from clip(), so this test covers the
        // extras the list actually sends.
        ListClipsActivity list = Robolectric.buildActivity(ListClipsActivity.class).setup().get();
        ListClipsActivityTest.addClip(list, "Clip", "zixi://127.0.0.1:" + port + "/" + TestHost.STREAM, TestHost.PASSWORD, "");
        ListClipsActivityTest.tapFirstRow(list);
        Intent intent = ListClipsActivityTest.startedFor(list, 208);
        PlayClipActivity activity = Robolectric.buildActivity(PlayClipActivity.class, intent).setup().get();
        createSurface(activity);
        Spinner bitrates = activity.findViewById(R.id.play_clip_title_bitrate_spinner);
        ListView stats = activity.findViewById(R.id.zixi_stats_list_dump);

        // Three entries means two bitrates plus the "Auto" entry, which the next lines expect at
        // index 2.
        waitFor("two bitrates and Auto", () -> bitrates.getAdapter() != null && bitrates.getAdapter().getCount() == 3, 5000);
        assertEquals(View.VISIBLE, bitrates.getVisibility());
        assertEquals("Auto", bitrates.getAdapter().getItem(2));
        // Index 0 is 40 kbps and setSelection(1) below gives 20 kbps, so the first selection is
        // the higher rate.
        assertEquals("40 kbps", bitrates.getSelectedItem());
        // Keeps polling while the Dropped Frames value ends in "/0".
        waitFor("frames rendered", () -> afterASecond(() -> !statsRow(stats, "Dropped Frames").endsWith("/0")), 5000);
        assertEquals("H.264", statsRow(stats, "Video Codec"));
        assertEquals("64x48", statsRow(stats, "Video Dimensions"));
        assertEquals("48000hz", statsRow(stats, "Audio Sampling Rate"));
        assertEquals("0", statsRow(stats, "Switches"));
        // Row 3's view is passed as convertView for position 6, which checks that a reused row
        // gets its key text cleared to "" for the spacer rather than keeping row 3's text.
        View recycled = stats.getAdapter().getView(3, null, stats);
        TextView spacer = stats.getAdapter().getView(6, recycled, stats).findViewById(R.id.zixi_stats_list_text_key);
        assertEquals("", spacer.getText().toString());

        bitrates.setSelection(1);
        // Also waits for the spinner to be enabled again, so the switch has finished and not just
        // been asked for.
        waitFor("switched to 20 kbps", () -> "20 kbps".equals(bitrates.getSelectedItem()) && bitrates.isEnabled(), 5000);
        // The Switches count goes from "0" to "1" after exactly one manual change.
        waitFor("switch counted", () -> afterASecond(() -> "1".equals(statsRow(stats, "Switches"))), 5000);

        bitrates.setSelection(2);
        // Choosing "Auto" shows 40 kbps again once the spinner is re-enabled.
        waitFor("back to automatic", () -> "40 kbps".equals(bitrates.getSelectedItem()) && bitrates.isEnabled(), 5000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void currentBitrateOutsideTheListLeavesTheSelectorFree() {
        // An unusable URL keeps real playback out of the way, so the direct onBitratesChanged call
        // below is the only bitrate input.
        PlayClipActivity activity = Robolectric.buildActivity(PlayClipActivity.class, clip(port, TestHost.PASSWORD).putExtra("RE_ClipUrl", "not a url")).setup().get();
        Spinner bitrates = activity.findViewById(R.id.play_clip_title_bitrate_spinner);
        // The current value 30000 is passed with HIGH and LOW; the test expects the spinner to
        // stay enabled and keep showing 40 kbps.
        activity.onBitratesChanged(new int[]{TestHost.HIGH, TestHost.LOW}, 30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bitrates.isEnabled());
        assertEquals("40 kbps", bitrates.getSelectedItem());
    }

    /**
     * Waits up to 5 s for the activity to finish, then checks RESULT_CANCELED and the error code.
     * The -1 default makes a missing RE_ZixiFailedWhyOhWhy extra fail the check.
     */
    private static PlayClipActivity failsWith(Intent intent, int error) throws InterruptedException {
        PlayClipActivity activity = Robolectric.buildActivity(PlayClipActivity.class, intent).setup().get();
        waitFor("failure", activity::isFinishing, 5000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(error, shadowOf(activity).getResultIntent().getIntExtra("RE_ZixiFailedWhyOhWhy", -1));
        return activity;
    }

    @Test
    public void failureComesBackToTheListAsSnackbar() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so connecting there is expected to be refused
        // and give CONNECT_FAILED.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        failsWith(clip(closedPort, TestHost.PASSWORD), ZixiError.CONNECT_FAILED);
        failsWith(clip(port, TestHost.PASSWORD).putExtra("RE_ClipUrl", "not a url"), ZixiError.INVALID_URL);

        ListClipsActivity list = Robolectric.buildActivity(ListClipsActivity.class).setup().get();
        String url = "zixi://127.0.0.1:" + port + "/" + TestHost.STREAM;
        ListClipsActivityTest.addClip(list, "Clip", url, "wrong", "");
        ListClipsActivityTest.tapFirstRow(list);
        Intent intent = ListClipsActivityTest.startedFor(list, 208);
        PlayClipActivity play = failsWith(intent, ZixiError.WRONG_PASSWORD);
        // Hands the player's result to the list as if the list had started it with this intent.
        // The idle then lets the list show its message.
        shadowOf(list).receiveResult(intent, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The message includes the clip URL and names the reason, here a wrong password.
        assertTrue(ListClipsActivityTest.showsText(list.getWindow().getDecorView(),
                "Failed to connect to " + url + " (wrong password)"));
    }

    @Test
    public void backReleasesThePlayer() throws Exception {
        ActivityController<PlayClipActivity> controller = Robolectric.buildActivity(PlayClipActivity.class, clip(port, TestHost.PASSWORD)).setup();
        createSurface(controller.get());
        Spinner bitrates = controller.get().findViewById(R.id.play_clip_title_bitrate_spinner);
        waitFor("playing", () -> bitrates.getAdapter() != null, 5000);

        // Back alone finishes the activity. The controller then has to drive pause, stop and
        // destroy, because Robolectric runs no lifecycle steps on its own.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Passes once TestHost.threadRunning reports none of these names within 2000 ms.
        waitFor("player threads ended", () -> !TestHost.threadRunning("Logger", "VideoDecoder", "AudioDecoder", "AudioPlayback", "ZixiClient"), 2000);
    }
}
