/*
 * onCreate reads the clip URL from the intent, creates a player whose events are posted to a
 * main-looper Handler, and connects. The SurfaceView's callbacks give the surface to the player
 * and take it back. A task repeating every second refreshes the statistics view while connected.
 * Bitrate lists go to the bitrate UI, whose choice is mapped back to a rate. Every disconnect
 * finishes the activity with the error code. onDestroy stops the task and releases the player.
 */
package com.velnorel.zixiplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velnorel.playersdk.ZixiError;
import com.velnorel.playersdk.ZixiPlayer;
import com.velnorel.playersdk.ZixiPlayerEvents;
import com.velnorel.playersdk.ZixiPlayerSdk;
import com.velnorel.zixiplayer.ui.ZixiBitrateUiWrap;
import com.velnorel.zixiplayer.ui.ZixiStatsSpiel;
import com.velnorel.zixiplayer.ui.utils.C;

/**
 * Plays one clip, whose URL reads scheme://host:port/streamId. A failure sets RESULT_CANCELED with
 * the clip's URL and the ZixiError code, and finishes.
 */
public class PlayClipActivity extends AppCompatActivity implements ZixiPlayerEvents,
        SurfaceHolder.Callback, ZixiBitrateUiWrap.ZixiBitrateUiEvents
{
    private static final long STATS_PERIOD_MS = 1000;

    private ZixiPlayer player;
    private ZixiStatsSpiel stats;
    private ZixiBitrateUiWrap bitrateUi;
    private Handler handler;
    private String url;
    /**
     * Lets a UI index be mapped back to a rate. It stays empty until the first onBitratesChanged.
     */
    private int[] shownBitrates = new int[0];

    private final Runnable statsUpdate = new Runnable() {
        @Override
        public void run()
        {
            // Skips the refresh when not connected. The task reposts itself either way, so it runs
            // until onDestroy removes it.
            if (player != null && player.connected()) {
                stats.setDatum(player.getSessionInfo());
            }
            handler.postDelayed(this, STATS_PERIOD_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        C.initializeFabric(this);
        setContentView(R.layout.activity_play_clip);
        Toolbar toolbar = (Toolbar) findViewById(R.id.the_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Bundle extras = getIntent().getExtras();
        // Requires the intent to carry extras.
        url = extras.getString(C.EXTRA_RESULT_CLIP_URL);
        setTitle(extras.getString(C.EXTRA_RESULT_CLIP_NAME));

        stats = new ZixiStatsSpiel(this);
        bitrateUi = new ZixiBitrateUiWrap(this, this);
        handler = new Handler(Looper.getMainLooper());
        // Created before the URL check, so onDestroy's release has a player even when fail
        // finishes the activity early.
        player = ZixiPlayerSdk.newPlayer(this, handler);
        ((SurfaceView) findViewById(R.id.play_clip_surface)).getHolder().addCallback(this);

        final Uri uri = Uri.parse(url == null ? "" : url);
        final String path = uri.getPath();
        if (uri.getHost() == null || uri.getPort() < 0 || path == null || path.length() < 2) {
            fail(ZixiError.INVALID_URL);
            return;
        }
        player.connect(uri.getHost(), String.valueOf(uri.getPort()), path.substring(1),
                extras.getString(C.EXTRA_RESULT_CLIP_PASSWORD_ID),
                extras.getInt(C.EXTRA_RESULT_CLIP_LATENCY));
        // The first refresh comes one period after connect.
        handler.postDelayed(statsUpdate, STATS_PERIOD_MS);
    }

    private void fail(int error)
    {
        Intent result = new Intent();
        result.putExtra(C.EXTRA_RESULT_CLIP_URL, url);
        result.putExtra(C.EXTRA_RESULT_ZIXI_FAILED, error);
        setResult(RESULT_CANCELED, result);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Removed first, so the task can't query the player after release.
        handler.removeCallbacks(statsUpdate);
        player.release();
        super.onDestroy();
    }

    // Surface
    // --------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // This may come before or after connect; the player keeps the surface until a video
        // configuration arrives.
        player.setSurface(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        player.surfaceTeardown();
    }

    // Player events
    // --------------------
    @Override
    public void onConnected()
    {
        stats.setDatum(player.getSessionInfo());
    }

    @Override
    public void onDisconnected(int error)
    {
        // Every disconnect the player reports ends the activity. That includes a dropped stream
        // that is not reconnected.
        fail(error);
    }

    @Override
    public void onVideoTrackInfo(String codec, int width, int height)
    {
        stats.videoTrackInfo(codec, width, height);
    }

    @Override
    public void onAudioTrackInfo(String codec, int channelCount, int sampleRate)
    {
        stats.audioTrackInfo(codec, channelCount, sampleRate);
    }

    @Override
    public void onBitratesChanged(int[] bitrates, int currentBitrate)
    {
        shownBitrates = bitrates;
        // The stream counts as adaptive only with more than one rate.
        stats.setAdaptive(bitrates.length > 1);
        bitrateUi.setBitrates(bitrates, currentBitrate);
    }

    /**
     * which is an index into the bitrates shown, or -1 for automatic.
     */
    @Override
    public void onBitrateChanged(int which)
    {
        // With {800000, 1500000} shown, index 1 asks for 1500000, and -1 asks for INVALID_BITRATE,
        // which means automatic.
        player.setCurrentBitrate(which < 0 ? ZixiPlayer.INVALID_BITRATE : shownBitrates[which]);
    }
}
