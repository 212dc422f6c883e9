/*
 * Starts the launcher activity and checks that its grid shows one laid-out tile per page, each
 * with its title, and that clicking a tile starts that page's activity. It then draws the window
 * into a bitmap and writes it to target/launcher.png.
 */
package com.mivorio.dev614087.app999747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

// The program's start: the launcher shows the six pages as tiles and a tile opens its page.
// It also leaves what the launcher shows in target/launcher.png (the README's start command).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {

    @Test
    public void showsTheSixPagesAndATileOpensItsPage() throws Exception {
        // setup() takes the activity through create, start and resume, so the grid is laid out.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = launcher.findViewById(R.id.launcher_grid);
        // The order of the tiles, matched against the titles array at the same index.
        String[] pages = { "Audio556990", "Audio556991", "Audio556992", "Audio556993", "Audio556994", "Audio556996" };
        String[] titles = launcher.getResources().getStringArray(R.array.launcher_page_titles);
        // All six tiles must be children at once, not only after scrolling.
        assertEquals(pages.length, grid.getChildCount());
        for (int i = 0; i < pages.length; i++) {
            View tile = grid.getChildAt(i);
            assertTrue("tile " + i + " has a size", tile.getWidth() > 0 && tile.getHeight() > 0);
            assertEquals(titles[i], ((TextView) tile.findViewById(R.id.launcher_tile_title)).getText().toString());

            tile.performClick();
            // Returns and removes the latest start, so each pass sees only its own tile's start.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals("com.mivorio.dev614087.app999747." + pages[i], started.getComponent().getClassName());
        }

        View decor = launcher.getWindow().getDecorView();
        // Sized to the drawn window; this works only under native graphics, where draw paints real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "launcher.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty file would mean compress wrote nothing.
        assertTrue(png.length() > 0);
    }
}
