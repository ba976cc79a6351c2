/*
 * Runs as a Robolectric test so that the resource qualifiers and native graphics are in place,
 * then for each name resolves the activity class, drives it to resumed and pumps a fresh
 * AndroidHost. It reads the screen only through the view ids recycler, row_title, row_description
 * and track_title, so a layout without them fails with a null or cast error. The row assertion
 * comes after the picture is written, so a screen with no rows still leaves its printout and
 * image.
 */
package com.valtavel.ssalmy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The start command (see README): starts the app as Android does, under Robolectric. It creates
 * the Application, launches each screen named by -Dscreen (all three by default) to resumed,
 * prints its title, rows and now-playing line, and writes a picture of its window to
 * target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Names are separated by commas and trimmed, and each must be a class in
        // com.valtavel.ssalmy, otherwise Class.forName throws and the run stops there.
        String names = System.getProperty("screen", "Audio169678,Audio169679,Audio170154");
        File folder = new File(System.getProperty("user.dir"), "target/screens");
        // Any result of mkdirs is ignored; a folder that already exists is reused and its pictures
        // are overwritten.
        folder.mkdirs();
        for (String name : names.split(",")) {
            AndroidHost host = new AndroidHost();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.valtavel.ssalmy." + name.trim());
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // pump runs only after setup has taken the activity through create, start and resume.
            host.pump();

            System.out.println("== " + name.trim() + ": " + activity.getTitle());
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            // getChildCount counts only the rows laid out in the 360 by 640 dp window, not every
            // item in the adapter.
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("  " + (i + 1) + ". " + ((TextView) row.findViewById(R.id.row_title)).getText()
                        + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
            }
            System.out.println("  now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

            View window = activity.getWindow().getDecorView();
            // The bitmap takes the laid-out size of the decor view, so a window that has not been
            // laid out would have zero size and make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File(folder, name.trim() + ".png");
            OutputStream out = new FileOutputStream(png);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("  picture: " + png);
            assertTrue(name + " shows no rows", rows.getChildCount() > 0);
        }
    }
}
