// Stand-in for the Ringdroid ringtone editor (com.telvinix.ringdroid.RingdroidEditActivity): it
// opens with the "file_name" extra (the song's path), shows that file's name and, when closed,
// returns RESULT_CANCELED without editing anything.
package com.telvinix.ringdroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class RingdroidEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("file_name");
        TextView fileNameView = new TextView(this);
        fileNameView.setText(path == null ? "" : new File(path).getName());
        setContentView(fileNameView);
        // Nothing is ever edited, so closing the editor always reports a cancel.
        setResult(RESULT_CANCELED);
    }
}
