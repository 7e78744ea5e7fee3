package com.telvinix.musicplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): seeds the media store stand-in from the media list given as
 * -Dmedia.list, launches SplashActivity, prints what the first screen lists and writes a
 * screenshot to target/screenshot.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {

    /**
     * Prints only rows that exist as children, so it may list fewer titles than the count.
     */
    @Test
    public void start() throws Exception {
        // Takes the media list from -Dmedia.list, defaulting to stubs/media-list.txt.
        AppHarness.seed(System.getProperty("media.list", "stubs/media-list.txt"));
        MainActivity activity = AppHarness.start();
        RecyclerView list = activity.findViewById(R.id.rv_list_songs);
        System.out.println("All songs (" + list.getAdapter().getItemCount() + "):");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.song_title);
            if (title != null) {
                System.out.println("  " + title.getText());
            }
        }
        View root = activity.getWindow().getDecorView();
        // Native graphics mode is needed for draw() to paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The "target" directory must already exist, or opening the stream throws. PNG is
        // lossless, so the quality argument of 100 is ignored.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
