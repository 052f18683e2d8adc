package com.velnorel.zixiplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velnorel.playersdk.ZixiPlayerSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListClipsActivityTest {

    @Test
    public void startShowsVersionAndNoClips() {
        ListClipsActivity activity = Robolectric.buildActivity(ListClipsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView version = activity.findViewById(R.id.clips_list_zixi_version_text);
        assertEquals("Version: " + ZixiPlayerSdk.version(), version.getText().toString());
        RecyclerView list = activity.findViewById(R.id.clips_list_fragment_list);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
