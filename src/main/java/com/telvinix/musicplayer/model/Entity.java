package com.telvinix.musicplayer.model;

/**
 * Common part of the media entries: the store id, the shown title and the time the entry was
 * added.
 */
public class Entity {
    /**
     * The store id is fixed once constructed; of these fields only the title can change.
     */
    private long id;
    private String title;
    private long createdTime;

    public Entity(long id, String title, long createdTime) {
        this.id = id;
        this.title = title;
        this.createdTime = createdTime;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreatedTime() {
        return createdTime;
    }
}
