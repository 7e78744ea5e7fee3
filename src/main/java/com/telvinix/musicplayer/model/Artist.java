/*
 * Artist record that adds a read-only track count to the id, title and creation time passed to
 * Entity.
 */
package com.telvinix.musicplayer.model;

public class Artist extends Entity{
    private int numOfTrack;

    public Artist(long id, String title, int numOfTrack, long createdTime) {
        super(id, title, createdTime);
        this.numOfTrack = numOfTrack;
    }

    public int getNumOfTrack() {
        return numOfTrack;
    }
}
