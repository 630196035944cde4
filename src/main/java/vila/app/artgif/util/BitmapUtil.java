/*
 * Helpers for bitmaps and transforms. The native library is loaded when the class is first loaded
 * and compares two bitmaps. collectMaskPixels turns that comparison into PixelChange records that
 * hold each changed pixel's earlier color, and applyPixel can write such a record back. fitMatrix
 * fills a matrix that centers content of one size inside another and shrinks it to fit.
 */
package vila.app.artgif.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import vila.app.artgif.draw.PixelChange;
import vila.app.artgif.draw.Stroke;

public class BitmapUtil {

    static {
        System.loadLibrary("ArtGif");
    }

    public static void fitMatrix(int currentW, int currentH, int newW, int newH, Matrix matrix) {
        if (matrix != null) {
            matrix.reset();
        } else {
            matrix = new Matrix();
        }
        int cur = Math.max(currentW, currentH);
        int minCur = Math.min(currentW, currentH);
        int next = Math.min(newW, newH);
        // Scaling happens only when the smaller new side is below the larger current side.
        // Example: 800x600 into 400x500 translates by (-200, -50), then scales by 400/800 = 0.5
        // around (200, 250).
        if (next < cur) {
            float scale = (float) next / (float) cur;
            matrix.postTranslate(newW / 2 - currentW / 2, newH / 2 - currentH / 2);
            matrix.postScale(scale, scale, newW / 2, newH / 2);
        } else {
            matrix.reset();
        }

    }

    public static void collectMaskPixels(Bitmap before, Bitmap after, Stroke stroke) {
        int w = before.getWidth();
        int h = before.getHeight();
        int pixel1[] = new int[w * h];
        int pixel2[] = new int[w * h];
        before.getPixels(pixel1, 0, w, 0, 0, w, h);
        after.getPixels(pixel2, 0, w, 0, 0, w, h);
        stroke.changes.clear();
        int pixels[] = new int[w * h];
        Log.d("ArtGif", pixels.length + " length");
        // Relies on the native call filling the pixels array it is given; the returned array is
        // not used.
        makeMaskPixel(pixel1, pixel2, pixels, w, h, Color.RED);
        Log.d("VINH", pixel1[0] + " " + pixel2[0] + " Transparent");
        Log.d("ArtGif", "done");
        stroke.changes.clear();
        int x, y;
        // the native mask holds changed pixel indices, terminated by -1
        for (int i = 0; i < w * h; i++) {
            if (pixels[i] == -1) break;
            // Indices are row-major: with w = 100, index 250 gives x = 50, y = 2.
            x = pixels[i] % w;
            y = pixels[i] / w;
            // The color is read from before, so each change records the pixel as it was before the
            // stroke.
            stroke.changes.add(new PixelChange(x, y, before.getPixel(x, y)));
        }
    }

    public static native int[] makeMaskPixel(int pixel1[], int pixel2[], int ref[], int w, int h, int color);

    public static void applyPixel(PixelChange pixelChange, Bitmap bitmap) {
        bitmap.setPixel((int) pixelChange.point.x, (int) pixelChange.point.y, pixelChange.color);
    }

    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }
}
