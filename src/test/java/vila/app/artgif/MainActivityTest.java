/*
 * Drives the toolbar buttons of MainActivity against the DrawView that the new-GIF flow shares as
 * DrawMainActivity.drawView, and checks what each click does to the stored frames and the canvas,
 * ending with GIF bytes decoded through GifExportTest's helpers.
 */
package vila.app.artgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.vila.app.artgif.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The toolbar screen: each button acts on the drawing of the new-GIF flow's DrawView.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsActOnTheDrawing() throws Exception {
        MainActivity activity = Flow.newGif(MainActivity.class, 1, 100, 80);
        DrawView view = activity.drawView;
        // The activity's view must be the same object as the static one, placed inside
        // activity_main_content.
        assertTrue(view == DrawMainActivity.drawView);
        assertTrue(view.getParent() == activity.findViewById(R.id.activity_main_content));
        Flow.stroke(view, 10, 10, 40, 10, 70, 10);
        // Saving stores the stroke's pixel changes in the first frame's stroke.
        activity.findViewById(R.id.activity_main_save).performClick();
        Flow.idle(50);
        assertFalse(activity.frames.strokes.get(0).changes.isEmpty());

        // "new" goes past the last frame to a blank canvas, and insert appends the drawing there
        activity.findViewById(R.id.activity_main_new).performClick();
        Flow.idle(50);
        // The blank canvas is frame index 1, one past the only saved frame.
        assertEquals(1, view.currentFrame);
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 10));
        Flow.stroke(view, 10, 50, 40, 50, 70, 50);
        activity.findViewById(R.id.activity_main_insert).performClick();
        assertEquals(2, activity.frames.strokes.size());
        assertEquals(2, activity.frames.bitmaps.size());
        Bitmap first = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        // Redraws frame 0 onto a fresh 100 by 80 bitmap to check the stored frame itself, not the
        // canvas.
        activity.frames.drawFrameTo(0, new Canvas(first));
        assertEquals(Color.RED, first.getPixel(40, 10));
        activity.findViewById(R.id.activity_main_play).performClick();
        // Play and stop each set a different mode value on the view.
        assertEquals(1, view.mode);
        activity.findViewById(R.id.activity_main_stop).performClick();
        Flow.idle(50);
        assertEquals(3, view.mode);
        // Deleting the current frame leaves one stroke, and the canvas then shows frame 0's red.
        activity.findViewById(R.id.activity_main_delete).performClick();
        Flow.idle(50);
        assertEquals(1, activity.frames.strokes.size());
        assertEquals(Color.RED, view.frameBitmap.getPixel(40, 10));
        activity.findViewById(R.id.activity_main_clear).performClick();
        assertEquals(Color.TRANSPARENT, view.frameBitmap.getPixel(40, 10));
        activity.findViewById(R.id.activity_main_eraser).performClick();
        assertTrue(view.eraserMode);

        activity.findViewById(R.id.activity_main_gif).performClick();
        // Only one frame remains after the delete, so the GIF holds one frame with the red stroke.
        List<BufferedImage> frames = GifExportTest.decode(activity.getGifBytes());
        assertEquals(1, frames.size());
        GifExportTest.assertNear(0xFF0000, frames.get(0).getRGB(40, 10));
        // inserting before the current frame adds its thumbnail too
        activity.findViewById(R.id.activity_main_insert).performClick();
        assertEquals(2, activity.frames.bitmaps.size());
    }
}
