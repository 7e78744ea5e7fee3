/*
 * A SwitchCompat that adds nothing of its own: each of its three constructors passes its arguments
 * straight to the matching SwitchCompat constructor, so layouts can inflate it.
 */
package com.telvinix.musicplayer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The switch the timer dialogs use in their layouts.
 */
public class MySwitch extends SwitchCompat {

    public MySwitch(Context context) {
        super(context);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
