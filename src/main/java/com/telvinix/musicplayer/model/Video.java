package com.telvinix.musicplayer.model;

/**
 * Video entry read from the media store. The resolution is text such as "1280x720", or null when
 * the store does not know it.
 */
public class Video extends Entity {
    private String path;
    private long duration;
    private String resolution;

    /**
     * The parameter order differs from Entity: createdTime comes last, after path, duration and
     * resolution.
     */
    public Video(long id, String title, String path, long duration, String resolution, long createdTime) {
        super(id, title, createdTime);
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
    }

    public String getPath() {
        return path;
    }

    /**
     * After construction only the path and, through Entity, the title can change.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }
}
