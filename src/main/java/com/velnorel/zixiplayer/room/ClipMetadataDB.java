/*
 * Room database over the single clip_metadata table at schema version 1, with no exported schema.
 */
package com.velnorel.zixiplayer.room;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(entities = {ClipMetadata.class}, version = 1, exportSchema = false)
public abstract class ClipMetadataDB extends RoomDatabase {
    public abstract ClipMetadataDao getClipMetadataDao();
}
