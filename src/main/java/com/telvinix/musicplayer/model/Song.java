/*
 * Song record holding track metadata alongside the Entity id, title and creation time. Its
 * ordering is driven by two static switches, so one change to them changes how every Song list
 * sorts afterwards. Set sortBy and sortOrder before calling a sort, and avoid changing them during
 * one.
 */
package com.telvinix.musicplayer.model;

import androidx.annotation.NonNull;

public class Song extends Entity implements Comparable<Song>{
    /**
     * Static, so it is shared by all songs: 0 means ascending, any other value means descending.
     */
    public static int sortOrder = 0;
    /**
     * Static sort key shared by all songs: 0 sorts by title, 1 by creation time, anything else
     * leaves order unchanged.
     */
    public static int sortBy = 0;
    public boolean playByFolder = false;
    private String artist;
    private String path;
    private long albumId;
    private String album;
    private long artistId;
    private long duration;

    public Song(long id, String title, String album, String artist, String path, long albumId,long artistId, long duration, long createdTime) {
        super(id, title, createdTime);
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.album = album;
        this.artistId= artistId;
        this.duration = duration;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getArtist() {
        return artist;
    }

    public long getArtistId() {
        return artistId;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Descending order is produced by swapping the operands rather than negating the result.
     */
    @Override
    public int compareTo(@NonNull Song o) {
        switch (sortBy){
            case 0: {
                if(sortOrder == 0){
                    // Titles are lowercased first so case is ignored, e.g. "Beta" vs "alpha"
                    // compares "beta" to "alpha", a positive result, so "alpha" comes first.
                    String name1 = this.getTitle().toLowerCase();
                    String name2 = o.getTitle().toLowerCase();
                    return name1.compareTo(name2);
                }else{
                    String name1 = o.getTitle().toLowerCase();
                    String name2 = this.getTitle().toLowerCase();
                    return name1.compareTo(name2);
                }
            }
            case 1: {
                if(sortOrder == 0) {
                    // Equal times compare as 0, so a stable sort keeps their order.
                    return Long.compare(this.getCreatedTime(), o.getCreatedTime());
                }else {
                    return Long.compare(o.getCreatedTime(), this.getCreatedTime());
                }
            }
            // Unknown sort keys make all songs equal, so a stable sort keeps the input order.
            default: return 0;
        }
    }
}
