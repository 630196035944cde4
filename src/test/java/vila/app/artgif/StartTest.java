/*
 * Launches DrawMainActivity as Android would and checks that it opens with the new-GIF type
 * dialog, saving both the screen and the dialog as PNG images. A separate test checks
 * BitmapUtil.collectMaskPixels, which records into a Stroke the pixels that differ between two
 * bitmaps, with the first bitmap's colours.
 */
package vila.app.artgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import vila.app.artgif.draw.PixelChange;
import vila.app.artgif.draw.Stroke;
import vila.app.artgif.util.BitmapUtil;

/**
 * The app's start, as Android launches it: also the README's start command, which writes what
 * shows to target/start-screen.png and target/start-dialog.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheNewGifTypeDialog() throws Exception {
        // setupActivity runs the activity through its start-up, by which time the type dialog must
        // be showing.
        DrawMainActivity activity = Robolectric.setupActivity(DrawMainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(com.vila.app.artgif.R.id.choose_type_dialog_im_1) != null);
        screenshot(activity.getWindow().getDecorView(), "target/start-screen.png");
        screenshot(dialog.getWindow().getDecorView(), "target/start-dialog.png");
    }

    static void screenshot(View view, String path) throws Exception {
        // Uses the view's laid-out size; a width or height of zero makes createBitmap throw. The
        // relative path needs the target folder to exist in the working directory.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(path));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void maskKeepsOnlyDifferingPixelsWithTheFirstBitmapsColours() {
        Bitmap before = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Bitmap after = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        before.setPixel(1, 0, Color.RED);
        before.setPixel(3, 2, Color.BLUE);
        after.setPixel(3, 2, Color.GREEN);
        // (2,1) is white in both bitmaps, so it must not be recorded.
        before.setPixel(2, 1, Color.WHITE);
        after.setPixel(2, 1, Color.WHITE);
        Stroke stroke = new Stroke();
        BitmapUtil.collectMaskPixels(before, after, stroke);
        // Only (1,0), red against transparent, and (3,2), blue against green, differ; each change
        // keeps the colour from the before bitmap, in the order (1,0) then (3,2).
        assertEquals(2, stroke.changes.size());
        PixelChange first = stroke.changes.get(0), second = stroke.changes.get(1);
        assertEquals(1, (int) first.point.x);
        assertEquals(0, (int) first.point.y);
        assertEquals(Color.RED, first.color);
        assertEquals(3, (int) second.point.x);
        assertEquals(2, (int) second.point.y);
        assertEquals(Color.BLUE, second.color);
    }
}
