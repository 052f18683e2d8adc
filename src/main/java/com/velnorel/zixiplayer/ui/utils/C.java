/*
 * Holds app-wide constants and small helpers: a fixed latency list whose display strings are built
 * once in the static block, a lookup from latency to list position, a Room database builder,
 * activity request codes, keys for result extras, crash-reporting setup and a device description.
 */
package com.velnorel.zixiplayer.ui.utils;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.velnorel.zixiplayer.room.ClipMetadataDB;

import io.fabric.sdk.android.Fabric;

public class C {
    /**
     * Order matters, because idFromLatency returns positions in this array and LATENCIES_STR_MS
     * mirrors it index for index.
     */
    public static final int[] LATENCIES_MS = {100, 200, 300, 500, 1000, 1500, 2000, 3000, 4000, 6000, 8000};
    public static final String[] LATENCIES_STR_MS;
    static {
        LATENCIES_STR_MS = new String[LATENCIES_MS.length];
        for (int i=0; i<LATENCIES_STR_MS.length; i++) {
            // For example, 1500 becomes "1500 [ms]".
            LATENCIES_STR_MS[i] = String.format("%d [ms]", LATENCIES_MS[i]);
        }
    }

    // Index of the latency in LATENCIES_MS, or 6 when it is not listed
    public static int idFromLatency(int latency) {
        int defId = 6;
        boolean found = false;
        // The loop stops at the first match, so 500 gives 3, while 250 is not listed and falls
        // back to index 6, the 2000 entry.
        for (int i=0; !found && i<LATENCIES_MS.length; i++) {
            if (LATENCIES_MS[i] == latency) {
                found = true;
                defId = i;
            }
        }
        return defId;
    }

    public static ClipMetadataDB getDb(Context context) {
        // Each call builds a new database instance, so callers that want one shared instance have
        // to keep it themselves.
        return Room.databaseBuilder(context, ClipMetadataDB.class,
                CLIPS_DB_NAME).build();
    }

    private static final String CLIPS_DB_NAME = "ClipsMetadataDb";

    public static final int NEW_CLIP_ACTIVITY_REQUEST_CODE = 206;
    public static final int EDIT_CLIP_ACTIVITY_REQUEST_CODE = 207;
    public static final int PLAY_CLIP_ACTIVITY_REQUEST_CODE = 208;

    public static final String EXTRA_RESULT_CLIP_LATENCY = "RE_ClipLatency";
    public static final String EXTRA_RESULT_CLIP_NAME = "RE_ClipName";
    public static final String EXTRA_RESULT_CLIP_URL = "RE_ClipUrl";
    public static final String EXTRA_RESULT_CLIP_PASSWORD_ID = "RE_Password";
    public static final String EXTRA_RESULT_CLIP_DEC_KEY_ID = "RE_DecKey";
    public static final String EXTRA_RESULT_CLIP_DB_ID = "RE_DB_ID";
    public static final String EXTRA_RESULT_ZIXI_FAILED = "RE_ZixiFailedWhyOhWhy";

    public static void initializeFabric(Context context) {
        Fabric.with(context, new Crashlytics());
    }

    public static String getDeviceId() {
        // Comma-separated device, model, manufacturer and SDK level.
        return Build.DEVICE+ ", "+Build.MODEL+ ", "+Build.MANUFACTURER + ", "+ Build.VERSION.SDK_INT;
    }
}
