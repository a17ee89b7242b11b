/*
 * Starts the app the way a launcher would and keeps the result. Host binds the cache service and
 * runs the services the activity starts. The decor view is then laid out at 720×1280 pixels, the
 * grid's titles are printed, and the screen is drawn with native graphics into a PNG file.
 */
package com.torvevio.jilljillala;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): not a test. It plays the host for AudioplayerActivity, prints the
 * titles its grid shows and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.bindCacheService();
        // The package manager's launch intent is the one a launcher sends, so the activity starts
        // with the same intent.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class, launch).setup().get();
        host.run();

        View screen = activity.getWindow().getDecorView();
        // Exact specs force a 720×1280 layout, so grid rows exist before their titles are read and
        // the view fills the bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        RecyclerView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must already exist
        // there; PNG is lossless and ignores the quality value.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
