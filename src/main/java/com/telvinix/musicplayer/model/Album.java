/*
 * Album record that passes its id, title and creation time to Entity and holds read-only artist,
 * cover-art and track-count values.
 */
package com.telvinix.musicplayer.model;

public class Album extends Entity {
    private String artist;
    private String albumArt;
    private int numOfTracks;

    /**
     * Fields are set once here; the class offers getters only.
     */
    public Album(long id, String title, String artist, String albumArt, int numOfTracks, long createdTime) {
        super(id, title, createdTime);
        this.artist = artist;
        this.albumArt = albumArt;
        this.numOfTracks = numOfTracks;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getArtist() {
        return artist;
    }

    public int getNumOfTracks() {
        return numOfTracks;
    }
}
