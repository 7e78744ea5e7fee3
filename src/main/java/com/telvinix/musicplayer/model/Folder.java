/*
 * Mutable folder description filled in through setters, holding id, display name, song count,
 * parent directory and path. Folders sort by name, so a list of them can be ordered with
 * Collections.sort or a sorted collection.
 */
package com.telvinix.musicplayer.model;

import androidx.annotation.NonNull;

public class Folder implements Comparable<Folder>{
    private long id;
    private String name;
    private int numOfSongs;
    private String parentDir;
    private String path;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumOfSongs() {
        return numOfSongs;
    }

    public String getParentDir() {
        return parentDir;
    }

    public String getPath() {
        return path;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumOfSongs(int numOfSongs) {
        this.numOfSongs = numOfSongs;
    }

    public void setParentDir(String parentDir) {
        this.parentDir = parentDir;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha" because
     * uppercase letters have lower code points.
     */
    @Override
    public int compareTo(@NonNull Folder o) {
        return this.name.compareTo(o.name);
    }
}
