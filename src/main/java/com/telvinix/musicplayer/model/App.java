/*
 * Plain holder of public fields for an app entry, without behavior.
 */
package com.telvinix.musicplayer.model;

public class App {
    public String iconUrl;
    public String id;
    public String json;
    public int prio;
    public String title;
}
