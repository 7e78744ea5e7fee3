/*
 * Playlist record that adds a read-only song count to the id, title and creation time passed to
 * Entity.
 */
package com.telvinix.musicplayer.model;

public class PlayList extends Entity{

    private int numOfSong;

    public PlayList(long id, String title, int numOfSong, long createdTime) {
        super(id, title, createdTime);
        this.numOfSong = numOfSong;
    }

    public int getNumOfSong() {
        return numOfSong;
    }
}
