package com.telvinix.musicplayer.listener;

/**
 * Reports a click on a list row by its adapter position.
 */
public interface MoreClickListener {
    /**
     * Same shape as ItemClickListener. Only the type tells them apart.
     */
    void onClick(int position);
}
