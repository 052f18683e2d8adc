package com.velnorel.zixiplayer.room;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface ClipMetadataDao {
    /**
     * A row whose id exists already is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ClipMetadata... clips);

    @Delete
    void delete(ClipMetadata clip);

    @Query("SELECT * FROM clip_metadata WHERE id = :id")
    List<ClipMetadata> getClipById(int id);

    /**
     * The next free id: null when the table is empty.
     */
    @Query("SELECT MAX(id) + 1 FROM clip_metadata")
    Integer getNewId();

    @Query("SELECT * FROM clip_metadata ORDER BY id")
    LiveData<List<ClipMetadata>> getAllClipMetadatum();
}
