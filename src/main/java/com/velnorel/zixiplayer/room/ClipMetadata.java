/*
 * Holds one row of the clip_metadata Room table as an immutable value. Every field is final and
 * set once by the six-argument constructor. With no setters, Room maps each field to a column and
 * builds rows through that constructor.
 */
package com.velnorel.zixiplayer.room;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One saved clip.
 */
@Entity(tableName = "clip_metadata")
public class ClipMetadata {
    /**
     * Ids are not generated, since the annotation has no autoGenerate, so the caller picks the id.
     * Inserting an id that exists replaces that row under the DAO's REPLACE rule.
     */
    @PrimaryKey
    private final int id;
    private final String clipName;
    private final String url;
    private final String decryptionKey;
    private final String password;
    private final int latency;

    public ClipMetadata(int id, String clipName, String url, String decryptionKey, String password, int latency) {
        this.id = id;
        this.clipName = clipName;
        this.url = url;
        this.decryptionKey = decryptionKey;
        this.password = password;
        this.latency = latency;
    }

    public int getId() {
        return id;
    }

    public String getClipName() {
        return clipName;
    }

    public String getUrl() {
        return url;
    }

    public String getDecryptionKey() {
        return decryptionKey;
    }

    public String getPassword() {
        return password;
    }

    public int getLatency() {
        return latency;
    }
}
