/*
 * Tests the clip list screen through its own views: adding, editing and deleting clips with
 * AddEditClipActivity, the form's key checks, the grid and list toggle, and the message shown when
 * playback fails. Forms are started for result, and startedFor finds them. Each is then built from
 * the captured intent and filled and committed with commitForm, and its result is fed back to the
 * list with receiveResult. Rows have view holders only after waitForRows lays the list out, so
 * tests call it before reaching for them.
 */
package com.velnorel.zixiplayer;

import static com.velnorel.playersdk.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnorel.playersdk.ZixiError;
import com.velnorel.playersdk.ZixiPlayerSdk;
import com.velnorel.zixiplayer.room.ClipMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ListClipsActivityTest {
    /**
     * 32 characters from 0-9, a-f and A-F. Tests cut one off for a 31-character key and swap in
     * 'g' to break the character rule.
     */
    static final String KEY_32 = "0123456789abcdefABCDEF0123456789";

    private ListClipsActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ListClipsActivity.class).setup().get();
        list = activity.findViewById(R.id.clips_list_fragment_list);
    }

    static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            // A match counts only if it is shown; a hidden match returns false and the search goes
            // on among its siblings.
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Intent startedFor(Activity activity, int requestCode) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // A one-element array lets the lambda keep what it polled; each poll takes the next
        // started intent off the shadow's queue.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("activity started", () -> (started[0] = shadow.getNextStartedActivityForResult()) != null, 5000);
        assertEquals(requestCode, started[0].requestCode);
        return started[0].intent;
    }

    /**
     * Fills the form and taps its commit item; true when the form closed with its result.
     */
    static boolean commitForm(AddEditClipActivity form, String name, String url, String password, String key, int latencyIndex) {
        ((TextView) form.findViewById(R.id.add_clip_fragment_text_name_edit)).setText(name);
        ((TextView) form.findViewById(R.id.add_clip_fragment_text_url_edit)).setText(url);
        ((TextView) form.findViewById(R.id.add_clip_fragment_text_password_edit)).setText(password);
        ((TextView) form.findViewById(R.id.add_clip_fragment_decryption_key_edit)).setText(key);
        ((Spinner) form.findViewById(R.id.add_clip_fragment_latency_selector)).setSelection(latencyIndex);
        form.findViewById(R.id.insert_add_commit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A form that refuses its input stays open, so isFinishing tells whether the input was
        // accepted.
        return form.isFinishing();
    }

    /**
     * Waits for the rows and lays the list out, so that its view holders exist.
     */
    static void waitForRows(RecyclerView list, int count) throws InterruptedException {
        waitFor(count + " rows", () -> list.getAdapter().getItemCount() == count, 5000);
        View root = list.getRootView();
        // Measures at the root's current size and lays it out so the RecyclerView binds its rows.
        // Before this, findViewHolderForAdapterPosition finds no holder.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    static void tapFirstRow(ListClipsActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.clips_list_fragment_list);
        waitForRows(list, 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    private ClipMetadata row(int position) {
        // Reads the adapter's data rather than the views, so ids and fields that are not displayed
        // can be checked.
        return ((com.velnorel.zixiplayer.ui.ClipMetadataAdapter) list.getAdapter()).getData().get(position);
    }

    private void waitForRows(int count) throws InterruptedException {
        waitForRows(list, count);
    }

    /**
     * Adds a clip through the add button and the form, as a user does.
     */
    static void addClip(ListClipsActivity activity, String name, String url, String password, String key) throws InterruptedException {
        activity.findViewById(R.id.clips_list_fragment_menu_add).performClick();
        // 206 is the request code the add button uses.
        Intent intent = startedFor(activity, 206);
        AddEditClipActivity form = Robolectric.buildActivity(AddEditClipActivity.class, intent).setup().get();
        // Latency index 0, which is saved as a latency of 100.
        assertTrue(commitForm(form, name, url, password, key, 0));
        // Delivers the form's result code and intent to the list activity under the same request
        // intent.
        shadowOf(activity).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    @Test
    public void startShowsVersionAndNoClips() throws InterruptedException {
        TextView version = activity.findViewById(R.id.clips_list_zixi_version_text);
        assertEquals("Version: " + ZixiPlayerSdk.version(), version.getText().toString());
        // No clips exist at start, so the list has zero rows.
        waitForRows(0);
    }

    @Test
    public void addSavesClipsUnderNewIds() throws InterruptedException {
        addClip(activity, "First", "zixi://127.0.0.1:2088/clip", "secret", KEY_32);
        waitForRows(1);
        addClip(activity, "Second", "zixi://127.0.0.1:2088/other", "", "");
        waitForRows(2);

        // Ids start at 1 on an empty table and grow by one, and the first clip keeps its
        // 32-character key and the latency of 100.
        assertEquals(1, row(0).getId());
        assertEquals(KEY_32, row(0).getDecryptionKey());
        assertEquals(100, row(0).getLatency());
        assertEquals(2, row(1).getId());
        assertEquals("zixi://127.0.0.1:2088/other", row(1).getUrl());
        assertTrue(showsText(list, "Second"));
    }

    @Test
    public void formRefusesBadKeysWithTheirMessages() throws InterruptedException {
        activity.findViewById(R.id.clips_list_fragment_menu_add).performClick();
        AddEditClipActivity form = Robolectric.buildActivity(AddEditClipActivity.class, startedFor(activity, 206)).setup().get();
        View screen = form.getWindow().getDecorView();

        // One character short: 31 is none of 32, 48 or 64.
        assertFalse(commitForm(form, "Clip", "zixi://h:1/s", "", KEY_32.substring(1), 0));
        assertTrue(showsText(screen, "Decryption key must be 32/48/64 chars long"));
        // The length is right, but 'g' is outside the hex set.
        assertFalse(commitForm(form, "Clip", "zixi://h:1/s", "", "g" + KEY_32.substring(1), 0));
        assertTrue(showsText(screen, "Only alphanumeric [a-f, A-F, 0-9] characters are allowed"));
        // An empty key is accepted.
        assertTrue(commitForm(form, "Clip", "zixi://h:1/s", "", "", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void editReplacesTheRowUnderItsId() throws InterruptedException {
        addClip(activity, "First", "zixi://127.0.0.1:2088/clip", "secret", "");
        waitForRows(1);

        // Edit mode changes what a row tap does: it opens the form for that clip under request
        // 207.
        activity.findViewById(R.id.clips_list_fragment_menu_edit).performClick();
        waitForRows(1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = startedFor(activity, 207);
        AddEditClipActivity form = Robolectric.buildActivity(AddEditClipActivity.class, intent).setup().get();
        // The form opens filled in from the saved clip.
        assertEquals("First", ((TextView) form.findViewById(R.id.add_clip_fragment_text_name_edit)).getText().toString());
        // Latency index 6, saved as 2000.
        assertTrue(commitForm(form, "Renamed", "zixi://127.0.0.1:2088/clip", "secret", "", 6));
        shadowOf(activity).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        waitFor("renamed row", () -> list.getAdapter().getItemCount() == 1 && row(0).getClipName().equals("Renamed"), 5000);
        // Committing an existing clip keeps its id, so the insert replaces the row instead of
        // adding one.
        assertEquals(1, row(0).getId());
        assertEquals(2000, row(0).getLatency());

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // A long press opens the same form for the clip, with its id in the RE_DB_ID extra; -1
        // would mean the extra is missing.
        assertEquals(1, startedFor(activity, 207).getIntExtra("RE_DB_ID", -1));
    }

    @Test
    public void deleteIconRemovesTheRowInEditMode() throws InterruptedException {
        addClip(activity, "First", "zixi://127.0.0.1:2088/clip", "secret", "");
        waitForRows(1);
        addClip(activity, "Second", "zixi://127.0.0.1:2088/other", "", "");
        waitForRows(2);
        View delete = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_delete_icon);
        // Delete icons stay hidden until edit mode.
        assertFalse(delete.isShown());

        activity.findViewById(R.id.clips_list_fragment_menu_edit).performClick();
        waitForRows(2);
        delete = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_delete_icon);
        // Held from the two-row layout for the tap below.
        View secondDelete = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_delete_icon);
        assertTrue(delete.isShown());
        delete.performClick();
        waitFor("one row", () -> list.getAdapter().getItemCount() == 1, 5000);
        // A tap that lands before the shorter list is laid out acts on no clip.
        secondDelete.performClick();
        waitForRows(1);
        // The first row was deleted, and the surviving row is Second.
        assertEquals("Second", row(0).getClipName());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_delete_icon).performClick();
        waitForRows(0);
    }

    @Test
    public void toolbarItemSwitchesGridAndList() throws InterruptedException {
        addClip(activity, "First", "zixi://127.0.0.1:2088/clip", "secret", "");
        waitForRows(1);
        View toggle = activity.findViewById(R.id.menu_list_item_toggle_list);
        assertNotNull(toggle);

        // The toggle switches the list to a grid, and notifying the adapter rebinds the rows with
        // the grid item layout.
        toggle.performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        list.getAdapter().notifyDataSetChanged();
        waitForRows(1);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_grid_layout).isShown());
        // In grid mode the toolbar item shows the menu icon.
        assertEquals(R.drawable.ic_menu_white_24dp, shadowOf(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.the_toolbar))
                .getMenu().findItem(R.id.menu_list_item_toggle_list).getIcon()).getCreatedFromResId());

        toggle.performClick();
        // A second press goes back to a linear list with the list item layout.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        list.getAdapter().notifyDataSetChanged();
        waitForRows(1);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_list_layout).isShown());
    }

    @Test
    public void playbackFailureShowsSnackbar() {
        Intent play = new Intent(activity, PlayClipActivity.class);
        activity.startActivityForResult(play, 208);
        Intent result = new Intent().putExtra("RE_ClipUrl", "zixi://127.0.0.1:2088/clip")
                .putExtra("RE_ZixiFailedWhyOhWhy", ZixiError.WRONG_PASSWORD);
        shadowOf(activity).receiveResult(play, Activity.RESULT_CANCELED, result);
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar names the URL and spells WRONG_PASSWORD as wrong password.
        assertTrue(showsText(activity.getWindow().getDecorView(), "Failed to connect to zixi://127.0.0.1:2088/clip (wrong password)"));
    }
}
