/*
 * Exposes the stored clip list as LiveData; getAll returns null until load has been called with a
 * database.
 */
package com.velnorel.zixiplayer.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.velnorel.zixiplayer.room.ClipMetadata;
import com.velnorel.zixiplayer.room.ClipMetadataDB;

import java.util.List;

public class ClipMetadataViewModel extends ViewModel {
    private LiveData<List<ClipMetadata>> clips;

    public void load(ClipMetadataDB db) {
        // Each call replaces the held LiveData, so observers of an earlier getAll result are not
        // moved over to the new one.
        clips = db.getClipMetadataDao().getAllClipMetadatum();
    }

    public LiveData<List<ClipMetadata>> getAll() {
        return clips;
    }
}
