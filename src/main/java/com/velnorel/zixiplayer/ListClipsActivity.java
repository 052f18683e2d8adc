/*
 * Lists the stored clips, which reach the adapter through a view model whose observed list is
 * refreshed whenever the database changes. The screen toggles between list and grid layouts and
 * between normal and edit modes, and both flags survive recreation through the saved-state bundle.
 * A tap plays a clip, or edits it in edit mode; a long press always edits. Add and edit results
 * come back through onActivityResult and are written to the database on new threads, after which
 * the observer redraws the list. Playback failures are reported in a snackbar.
 */
package com.velnorel.zixiplayer;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velnorel.playersdk.ZixiError;
import com.velnorel.playersdk.core.ZixiClient;
import com.velnorel.zixiplayer.room.ClipMetadata;
import com.velnorel.zixiplayer.room.ClipMetadataDB;
import com.velnorel.zixiplayer.ui.ClipMetadataAdapter;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.velnorel.zixiplayer.ui.utils.C;
import com.velnorel.zixiplayer.viewmodel.ClipMetadataViewModel;

import java.util.List;

public class ListClipsActivity extends AppCompatActivity implements ClipMetadataAdapter.OnItemClicked {

    /**
     * Bundle keys for the two mode flags, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_GRID_MODE_KEY = "GridModeKey";
    private static final String STATE_EDIT_MODE_KEY = "EditModeKey";

    // Views
    // --------------------
    private RecyclerView recyclerView;
    private FloatingActionsMenu floatingActionsMenu;
    private ClipMetadataAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private Toolbar toolbar;
    private ClipMetadataViewModel viewModel;
    private ClipMetadataDB db;

    // State
    // ---------------------
    private boolean gridMode; // false-> list, true-> grid
    /**
     * editMode is the live flag that handleUiEditMode compares against and onItemClicked reads;
     * isEditMode only holds the value restored in onCreate.
     */
    private boolean editMode;
    private boolean isEditMode;

    private TextView zixiVersionText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        C.initializeFabric(this);

        setContentView(R.layout.activity_list_clips);
        toolbar = (Toolbar) findViewById(R.id.the_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // DB
        db = C.getDb(this);

        // Views
        // ---------------
        zixiVersionText = (TextView) findViewById(R.id.clips_list_zixi_version_text);
        recyclerView = (RecyclerView) findViewById(R.id.clips_list_fragment_list);
        floatingActionsMenu = (FloatingActionsMenu) findViewById(R.id.clips_list_fragment_actions_menu);
        View fabAdd = findViewById(R.id.clips_list_fragment_menu_add);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                handleAddNewClip();
            }
        });

        // Init state
        // -----------------------
        if (savedInstanceState != null) {
            this.isEditMode = savedInstanceState.getBoolean(STATE_EDIT_MODE_KEY, false);
            this.gridMode = savedInstanceState.getBoolean(STATE_GRID_MODE_KEY, false);
        } else {
            this.isEditMode = false;
            this.gridMode = false;
        }

        View editMenu = findViewById(R.id.clips_list_fragment_menu_edit);
        editMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                handleUiEditMode(!editMode);
            }
        });

        // Adapter
        this.adapter = new ClipMetadataAdapter(this, this);
        // The adapter gets the grid flag before it is attached, so the first items are drawn in
        // the restored style.
        this.adapter.setGridMode(gridMode);
        this.recyclerView.setAdapter(adapter);

        // LayoutManager
        int spanCount = getGridItemCount();

        this.gridLayoutManager = new GridLayoutManager(this, spanCount);
        this.linearLayoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(gridMode ? this.gridLayoutManager : this.linearLayoutManager);

        // --------------------
        this.editMode = !this.isEditMode;
        handleUiEditMode(this.isEditMode);
        this.zixiVersionText.setText("Version: " + ZixiClient.getVersion());

        this.viewModel = ViewModelProviders.of(this).get(ClipMetadataViewModel.class);

        this.viewModel.load(this.db);

        // Each change replaces the adapter's data, so inserts and deletes made on background
        // threads appear without a manual refresh.
        viewModel.getAll().observe(this, new Observer<List<ClipMetadata>>() {
            @Override
            public void onChanged(@Nullable List<ClipMetadata> clipMetadata) {
                adapter.setClipMetadata(clipMetadata);
            }
        });
        // --------------------
    }

    /**
     * Does nothing when the mode is already the requested one. Otherwise it expands or collapses
     * the floating menu only if its state differs, then passes the mode to the adapter.
     */
    private void handleUiEditMode(boolean enable)
    {
        if (this.editMode != enable) {
            this.editMode = enable;

            // Menu
            if (floatingActionsMenu.isExpanded() != enable) {
                if (enable) {
                    floatingActionsMenu.expand();
                } else {
                    floatingActionsMenu.collapse();
                }
            }

            // Items
            adapter.setEditMode(enable);
        }
    }

    /**
     * Counts how many 128dp items fit across the default display's width, falling back to 3 when
     * the display service or display is unavailable.
     */
    private int getGridItemCount()
    {
        int res = 3;

        DisplayManager md = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (md != null) {
            Display display = md.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                display.getMetrics(displaymetrics);

                float density = displaymetrics.density;
                int itemSize = 128;// dp
                float wide = displaymetrics.widthPixels;

                // Both operands are truncated to int before dividing, so the result rounds down:
                // 1080 px at density 3.0 gives 1080 / 384 = 2 columns.
                res = ((int) wide / (int) (density * itemSize));
            }
        }
        return res;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the live editMode, which onCreate restores into isEditMode.
        outState.putBoolean(STATE_EDIT_MODE_KEY, this.editMode);
        outState.putBoolean(STATE_GRID_MODE_KEY, this.gridMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == C.NEW_CLIP_ACTIVITY_REQUEST_CODE) {
            // Add new clip
            if (resultCode == RESULT_OK) {
                handleUiEditMode(false);
                // The array is one slot longer than the current list. Existing clips are copied in
                // only when there are any, the new clip fills the last slot, and the whole array
                // is passed to insert.
                final ClipMetadata[] new_data = new ClipMetadata[this.adapter.getItemCount() + 1];
                if (new_data.length > 1) {
                    adapter.getData().toArray(new_data);
                }

                // Without the extras, the id falls back to -1 and the latency to 2000.
                new_data[adapter.getItemCount()] = new ClipMetadata(data.getIntExtra("RE_DB_ID", -1),
                        data.getStringExtra("RE_ClipName"),
                        data.getStringExtra("RE_ClipUrl"),
                        data.getStringExtra("RE_DecKey"),
                        data.getStringExtra("RE_Password"),
                        data.getIntExtra("RE_ClipLatency", 2000)
                );

                // The database write runs on a new thread, keeping it off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        db.getClipMetadataDao().insert(new_data);
                    }
                }).start();
            }

        } else if (requestCode == C.EDIT_CLIP_ACTIVITY_REQUEST_CODE) {
            // Edit existing clip
            if (resultCode == RESULT_OK) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The edit is a lookup by id, a delete of the stored row and an insert of
                        // a row built from the result; if no row has that id, nothing is written.
                        final List<ClipMetadata> cmSet = db.getClipMetadataDao().getClipById(data.getIntExtra("RE_DB_ID", -1));

                        if (cmSet != null && cmSet.size() > 0) {
                            final ClipMetadata oldClip = cmSet.get(0);
                            final ClipMetadata newClip = new ClipMetadata(data.getIntExtra("RE_DB_ID", -1),
                                    data.getStringExtra("RE_ClipName"),
                                    data.getStringExtra("RE_ClipUrl"),
                                    data.getStringExtra("RE_DecKey"),
                                    data.getStringExtra("RE_Password"),
                                    data.getIntExtra("RE_ClipLatency", 2000)
                            );
                            db.getClipMetadataDao().delete(oldClip);
                            db.getClipMetadataDao().insert(newClip);
                        }
                    }
                }).start();

            }
        } else if (requestCode == C.PLAY_CLIP_ACTIVITY_REQUEST_CODE) {
            // Only a non-OK play result carrying a failure code produces a message; -8888 marks
            // the code as absent, and ZixiError.toLogString renders it.
            if (resultCode != RESULT_OK) {
                if (data != null) {
                    String failedUrl = data.getStringExtra("RE_ClipUrl");
                    int failedWhy = data.getIntExtra("RE_ZixiFailedWhyOhWhy", -8888);
                    if (failedWhy != -8888) {
                        String msg = "Failed to connect to " + failedUrl + " (" +
                                ZixiError.toLogString(failedWhy) + ")";
                        Snackbar.make(getWindow().getDecorView(), msg, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The next id is fetched on a worker thread and the editor is started from that thread; a null
     * id becomes 1. The editor returns that id in RE_DB_ID for the insert.
     */
    private void handleAddNewClip()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                final Intent i = new Intent(ListClipsActivity.this, AddEditClipActivity.class);
                final Integer id = db.getClipMetadataDao().getNewId();
                int newId = id != null ? id : 1;
                i.putExtra("RE_DB_ID", newId);
                startActivityForResult(i, C.NEW_CLIP_ACTIVITY_REQUEST_CODE);
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.list_clips_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Item 0 is taken as the layout toggle; its icon is chosen the same way as in
        // onOptionsItemSelected, so it is right after the menu is rebuilt.
        final MenuItem toggleList = menu.getItem(0);

        if (this.gridMode) {
            toggleList.setIcon(R.drawable.ic_menu_white_24dp);
        } else {
            toggleList.setIcon(R.drawable.ic_apps_white_24dp);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Both layout managers were built once in onCreate, so toggling just swaps them along with
        // the adapter's grid flag.
        if (id == R.id.menu_list_item_toggle_list) {
            this.gridMode = !this.gridMode;
            this.adapter.setGridMode(this.gridMode);

            this.recyclerView.setLayoutManager(this.gridMode ? this.gridLayoutManager : this.linearLayoutManager);

            if (this.gridMode) {
                item.setIcon(R.drawable.ic_menu_white_24dp);
            } else {
                item.setIcon(R.drawable.ic_apps_white_24dp);
            }

        }

        // Every item, the toggle included, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onItemClicked(ClipMetadata clip)
    {
        // The live editMode decides whether a tap edits or plays.
        if (this.editMode) {
            startActivityForResult(getEditClipIntent(clip), C.EDIT_CLIP_ACTIVITY_REQUEST_CODE);
        } else {
            startActivityForResult(getPlayClipIntent(clip), C.PLAY_CLIP_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public void onItemLongClicked(ClipMetadata clip)
    {
        startActivityForResult(getEditClipIntent(clip), C.EDIT_CLIP_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The delete runs on a new thread, and the observed list then drops the clip from the view.
     */
    @Override
    public void onItemDelete(final ClipMetadata clipMetadata)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                db.getClipMetadataDao().delete(clipMetadata);
            }
        }).start();
    }


    /**
     * Writes a clip's fields under the RE_* keys that AddEditClipActivity reads; a null intent is
     * replaced by a new one, otherwise the given intent is filled and returned.
     */
    private static Intent fillClipMetadata(Intent intent, ClipMetadata clipMetadata)
    {
        Intent result;
        if (intent == null) {
            result = new Intent();
        } else {
            result = intent;
        }
        result.putExtra("RE_ClipUrl", clipMetadata.getUrl());
        result.putExtra("RE_ClipName", clipMetadata.getClipName());
        result.putExtra("RE_ClipLatency", clipMetadata.getLatency());
        result.putExtra("RE_Password", clipMetadata.getPassword());
        result.putExtra("RE_DecKey", clipMetadata.getDecryptionKey());
        result.putExtra("RE_DB_ID", clipMetadata.getId());
        return result;
    }

    /**
     * Playback receives the same extras as the editor, including RE_ClipUrl, which a failed play
     * result sends back.
     */
    private Intent getPlayClipIntent(ClipMetadata clipMetadata)
    {
        return fillClipMetadata(new Intent(this, PlayClipActivity.class), clipMetadata);
    }

    private Intent getEditClipIntent(ClipMetadata clipMetadata)
    {
        return fillClipMetadata(new Intent(this, AddEditClipActivity.class), clipMetadata);
    }
}
