/*
 * Robolectric tests that export drawings as GIFs and read them back: a test builds frames through
 * the app's flow, triggers the save menu item, and decodes the single file written to the public
 * Pictures folder with javax.imageio. Checks cover frame count, size and sampled pixel colours,
 * compared with a tolerance. The last test drives GifEncoder directly on a bitmap. Tests that
 * expect a file call grant() before saving; without it the save goes through PermissionsActivity
 * instead, which is what deniedPermissionWritesNothing relies on.
 */
package vila.app.artgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.garvonia.androidpermissions.PermissionsActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vila.app.artgif.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import vila.app.artgif.quant.GifEncoder;

@RunWith(RobolectricTestRunner.class)
public class GifExportTest {

    /**
     * Opaque colour put in DrawView.pickedColor before the drawing is made; the assertions expect
     * undrawn areas to decode near it.
     */
    static final int CREAM = 0xFFFAEBB4;

    /**
     * ImageLoader is a process-wide singleton, so destroying it after each test lets a later test
     * initialise it again.
     */
    @After
    public void stopImageLoader() {
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    static List<BufferedImage> decode(byte[] gif) throws Exception {
        // Takes the first registered GIF reader; getNumImages(true) reads the whole stream to
        // count frames, and frames come back in file order.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        List<BufferedImage> frames = new ArrayList<>();
        for (int i = 0; i < reader.getNumImages(true); i++) frames.add(reader.read(i));
        return frames;
    }

    /**
     * The palette is learnt, so a colour may come back a little off.
     */
    static void assertNear(int rgb, int got) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) separately, each within 16,
        // and never the alpha byte. Example: expecting 0xFF0000 and getting 0xF20A05 passes, since
        // the differences 13, 10 and 5 are all at most 16.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Math.abs(((got >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) <= 16);
        }
    }

    static File[] saved() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // A missing folder lists as null; turning that into an empty array lets callers check
        // length either way.
        return files == null ? new File[0] : files;
    }

    /**
     * Saves through the menu item and then requires exactly one file in Pictures, with a toast
     * naming it, before returning that file's bytes; any earlier file in the folder fails the
     * count.
     */
    static byte[] save(DrawMainActivity activity) throws Exception {
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_save));
        Flow.idle(50);
        File[] files = saved();
        assertEquals(1, files.length);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(files[0].getName()));
        return java.nio.file.Files.readAllBytes(files[0].toPath());
    }

    static void grant() {
        // With the permission already granted on the application shadow, saving writes at once
        // instead of starting PermissionsActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void frameByFrameGifDecodesAsDrawnOverTheColourWithTheUnsavedEdit() throws Exception {
        grant();
        DrawView.pickedColor = CREAM;
        DrawMainActivity activity = Flow.twoFrames();
        DrawView view = DrawMainActivity.drawView;
        // an edit of frame 2 that Save frame has not stored
        view.setStrokeColor(Color.GREEN);
        Flow.stroke(view, 10, 60, 40, 60, 70, 60);
        // The export must include the green edit although Save frame never stored it.
        List<BufferedImage> frames = decode(save(activity));
        assertEquals(2, frames.size());
        assertEquals(100, frames.get(0).getWidth());
        assertEquals(80, frames.get(0).getHeight());
        // Frame size is 100 by 80; the first frame keeps red at y=10 and cream elsewhere, while
        // the blue at (40,40) shows only in the second frame.
        assertNear(0xFF0000, frames.get(0).getRGB(40, 10));
        assertNear(CREAM, frames.get(0).getRGB(40, 40));
        assertNear(CREAM, frames.get(0).getRGB(40, 60));
        assertNear(0xFF0000, frames.get(1).getRGB(40, 10));
        assertNear(0x0000FF, frames.get(1).getRGB(40, 40));
        assertNear(0x00FF00, frames.get(1).getRGB(40, 60));
        // the canvas stays on the current frame, the edit now saved
        assertEquals(1, view.currentFrame);
        assertEquals(Color.BLUE, view.frameBitmap.getPixel(40, 40));
        assertEquals(Color.GREEN, view.frameBitmap.getPixel(40, 60));
        assertFalse(activity.saveFrameButton.isEnabled());
    }

    @Test
    public void imageBackgroundIsUnderTheGifFrames() throws Exception {
        grant();
        DrawMainActivity activity = PermissionManagerTest.openGallery();
        AdjustBackgroundActivity adjust = BackgroundTest.adjust(activity, BackgroundTest.image());
        // Done is clicked before and after Fit all; the asserts then expect the image's red at
        // (20,10) and blue at (80,10) under the green stroke.
        adjust.findViewById(R.id.adjust_ln_done).performClick();
        adjust.findViewById(R.id.adjust_ln_fit_all).performClick();
        adjust.findViewById(R.id.adjust_ln_done).performClick();
        DrawMainActivity.drawView.setStrokeColor(Color.GREEN);
        Flow.stroke(DrawMainActivity.drawView, 10, 40, 50, 40, 90, 40);
        BufferedImage frame = decode(save(activity)).get(0);
        assertNear(0xFF0000, frame.getRGB(20, 10));
        assertNear(0x0000FF, frame.getRGB(80, 10));
        assertNear(0x00FF00, frame.getRGB(50, 40));
    }

    @Test
    public void replayedDrawingGifHasSeveralFramesAndNoUndoneStroke() throws Exception {
        grant();
        DrawView.pickedColor = CREAM;
        DrawMainActivity activity = Flow.newGif(2, 100, 80);
        DrawView view = DrawMainActivity.drawView;
        Flow.stroke(view, 10, 10, 20, 10, 30, 10, 40, 10, 50, 10, 60, 10, 70, 10, 80, 10, 90, 10);
        view.setStrokeColor(Color.BLUE);
        Flow.stroke(view, 10, 40, 50, 40, 90, 40);
        // Undo removes the blue stroke before the green one is drawn, so the last frame must show
        // cream at (50,40).
        activity.findViewById(R.id.draw_main_undo).performClick();
        view.setStrokeColor(Color.GREEN);
        Flow.stroke(view, 10, 60, 50, 60, 90, 60);
        List<BufferedImage> frames = decode(save(activity));
        // a frame every 10 recorded points: the first stroke, then the rest
        assertEquals(2, frames.size());
        BufferedImage first = frames.get(0), last = frames.get(1);
        // The first frame already holds the red stroke at (50,10) but not the later green one.
        assertNear(0xFF0000, first.getRGB(50, 10));
        assertNear(CREAM, first.getRGB(50, 60));
        assertNear(0xFF0000, last.getRGB(50, 10));
        assertNear(CREAM, last.getRGB(50, 40));
        assertNear(0x00FF00, last.getRGB(50, 60));
    }

    @Test
    public void deniedPermissionWritesNothing() throws Exception {
        DrawMainActivity activity = Flow.newGif(1, 100, 80);
        Flow.stroke(DrawMainActivity.drawView, 10, 10, 40, 10, 70, 10);
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.gif_menu_save));
        // Without a grant, the save started PermissionsActivity instead of writing; it is built
        // from that intent and answered with a denial under request code 1.
        Intent request = Flow.started(activity, PermissionsActivity.class.getName()).intent;
        PermissionsActivity asking = Robolectric.buildActivity(PermissionsActivity.class, request).setup().get();
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Flow.idle(50);
        assertEquals(0, saved().length);
    }

    @Test
    public void paletteKeepsDistinctColoursApart() throws Exception {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.YELLOW, 0xFF808080};
        Bitmap bitmap = Bitmap.createBitmap(60, 10, Bitmap.Config.ARGB_8888);
        // Six columns 10 pixels wide, one per colour: x/10 picks index 0 to 5.
        for (int x = 0; x < 60; x++) for (int y = 0; y < 10; y++) bitmap.setPixel(x, y, colours[x / 10]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.setRepeat(0);
        encoder.setFrameRate(1.0f);
        encoder.start(out);
        encoder.addFrame(bitmap);
        encoder.finish();
        BufferedImage frame = decode(out.toByteArray()).get(0);
        for (int i = 0; i < colours.length; i++) {
            // Samples the middle of each column, e.g. x=25 for green, so no pixel near a column
            // edge is read.
            assertNear(colours[i], frame.getRGB(i * 10 + 5, 5));
        }
    }
}
