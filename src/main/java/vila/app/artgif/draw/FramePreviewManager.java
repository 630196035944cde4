/*
 * Stores an animation as a chain of strokes, where each stroke lists the pixel changes that turn
 * the previous frame into its own, and it keeps one square thumbnail per frame. Any frame is
 * rebuilt by replaying strokes 0 through N onto a blank bitmap. The bitmaps and canvases lists are
 * kept index-aligned with strokes. After inserting or replacing a frame, the following stroke is
 * rewritten so that it holds only the difference from its new predecessor.
 */
package vila.app.artgif.draw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.util.Log;

import com.vila.app.artgif.R;

import java.util.ArrayList;

import vila.app.artgif.DrawMainActivity;
import vila.app.artgif.DrawView;
import vila.app.artgif.util.BitmapUtil;
import vila.app.artgif.util.CommonUtil;

public class FramePreviewManager {

    /**
     * Entry i holds frame i's changes relative to frame i-1, so frame i exists only as the
     * cumulative replay of entries 0..i.
     */
    public ArrayList<Stroke> strokes = new ArrayList<Stroke>();

    public ArrayList<Stroke> undoStrokes = new ArrayList<Stroke>();

    /**
     * Thumbnails of previewSize by previewSize pixels, indexed like strokes; canvases.get(i) draws
     * into bitmaps.get(i).
     */
    public ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public ArrayList<Canvas> canvases = new ArrayList<Canvas>();

    public int width, height;
    
    int previewSize = 100;
    
    public FramePreviewManager(Context context) {
        previewMatrix = new Matrix();
        this.context = context;
        // The cast on the next line requires the context to be an Activity.
        previewSize = this.context.getResources().getDimensionPixelSize(R.dimen.preview_item_height);
        Log.d("DRAWLOG", "preview size " + previewSize + " " + CommonUtil.getDensity((Activity)this.context));
    }

    /**
     * Example with size 400x200 and previewSize 100: scale is 0.25 and the translation is
     * (-150,-50), so the frame's centre maps to (50,50) and the frame spans x 0..100 and y 25..75.
     * When previewSize is at least the larger side, the frame is drawn unscaled at the top-left.
     * Integer division truncates the centring for odd sizes.
     */
    public void setSize(int _w, int _h) {
        width = _w;
        height = _h;
        int larger = Math.max(width, height);
        int smaller = Math.min(width, height);
        previewMatrix.reset();
        
        if (previewSize < larger) {
            float scale = (float) previewSize / larger;
            previewMatrix.postTranslate(previewSize / 2 - width / 2, previewSize / 2 - height / 2);
            previewMatrix.postScale(scale, scale, previewSize / 2, previewSize / 2);
        } else {
            previewMatrix.reset();
        }
    }

    /**
     * Maps full-frame coordinates into a thumbnail; setSize fills it and updatePreview uses it.
     */
    public Matrix previewMatrix;

    Context context;

    /**
     * All three canvases are cleared first, so a frameNum at or past strokes.size() leaves them
     * empty. The stamp canvas receives the composite after stroke frameNum-1, which is the
     * previous frame and stays empty for frame 0. The result and temp canvases receive frame
     * frameNum itself.
     */
    public void drawFrame(int frameNum, int currentFrame, Canvas stampCanvas, Canvas resultCanvas,
            Canvas tempCanvas) {

        resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        stampCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (frameNum == 0) {
            stampCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        if (frameNum < strokes.size()) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int i = 0; i <= frameNum; i++) {
                ArrayList<PixelChange> changes = strokes.get(i).changes;

                for (PixelChange change : changes) {
                    // Android's setPixel throws when a point lies outside width x height, so
                    // setSize must have run with the frame dimensions the points were recorded at.
                    bitmap.setPixel((int) change.point.x, (int) change.point.y, change.color);
                }
                // make the stamp canvas :
                if (i == frameNum - 1) {
                    stampCanvas.drawBitmap(bitmap, 0, 0, null);
                }
            }
            resultCanvas.drawBitmap(bitmap, 0, 0, null);
            tempCanvas.drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle();
        }

    }

    public void updatePreview(int frameNum, Bitmap frameBitmap) {
        Log.d("DRAWLOG", "updatePreview " + frameNum + " " + canvases.size());
        // Redraws an existing thumbnail, or appends a new one; the appended thumbnail only ends up
        // at index frameNum when frameNum equals canvases.size().
        if (frameNum < canvases.size()) {
            canvases.get(frameNum).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvases.get(frameNum).drawBitmap(frameBitmap, previewMatrix, null);
        } else {
            Bitmap bitmap = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            bitmaps.add(bitmap);
            canvases.add(canvas);
            canvas.drawBitmap(frameBitmap, previewMatrix, null);
        }

    }

    public void removeFrame(int frameNum, Bitmap compareMaskBitmap, Bitmap nextFrameBitmap) {
        strokes.remove(frameNum);

        // After the removal, the stroke that followed now sits at frameNum; its changes are
        // painted onto nextFrameBitmap before BitmapUtil re-collects it against compareMaskBitmap.
        if (frameNum < strokes.size()) {
            Stroke stroke = strokes.get(frameNum);
            if (stroke != null) {
                for (PixelChange change : stroke.changes) {
                    BitmapUtil.applyPixel(change, nextFrameBitmap);
                }
                BitmapUtil.collectMaskPixels(nextFrameBitmap, compareMaskBitmap, stroke);
            }

        }

        // The thumbnail lists must still hold index frameNum, or these removals throw
        // IndexOutOfBoundsException.
        bitmaps.remove(frameNum);
        canvases.remove(frameNum);
    }

    public void recordFrame(int frameNum, Bitmap compareMaskBitmap, Bitmap drawBitmap,
            Bitmap nextFrameBitmap) {
        Stroke currentStroke = new Stroke();
        // record pixel changes :
        currentStroke.changes = new ArrayList<PixelChange>();

        // The new stroke is built by BitmapUtil from the two bitmaps, then placed and chained by
        // insertStroke.
        BitmapUtil.collectMaskPixels(compareMaskBitmap, drawBitmap, currentStroke);

        insertStroke(currentStroke, frameNum, compareMaskBitmap, nextFrameBitmap);
    }

    public void drawFrameTo(int frameNum, Canvas canvas) {
        // Same replay as drawFrame, but an out-of-range frame leaves the canvas untouched rather
        // than cleared.
        if (frameNum >= 0 && frameNum < strokes.size()) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int i = 0; i <= frameNum; i++) {
                ArrayList<PixelChange> changes = strokes.get(i).changes;

                for (PixelChange change : changes) {
                    bitmap.setPixel((int) change.point.x, (int) change.point.y, change.color);
                }
            }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    public void drawPreview(int i, Canvas preCanvas, Matrix matrix) {
        preCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // background type 2 draws the background bitmap, otherwise a plain colour
        if (DrawMainActivity.backgroundMode == 2
                && BitmapUtil.isValidBitmap(DrawMainActivity.backgroundBitmap)) {
            preCanvas.drawBitmap(DrawMainActivity.backgroundBitmap, matrix, null);

        } else {
            preCanvas.drawColor(DrawView.pickedColor);
        }
        if (i < strokes.size()) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int j = 0; j <= i; j++) {
                ArrayList<PixelChange> changes = strokes.get(j).changes;

                for (PixelChange change : changes) {
                    bitmap.setPixel((int) change.point.x, (int) change.point.y, change.color);
                }
            }

            preCanvas.drawBitmap(bitmap, matrix, null);
            bitmap.recycle();
        }

    }

    public void replaceFrame(Stroke currentStroke, int frameNum, Bitmap compareMaskBitmap,
            Bitmap nextFrameBitmap) {
        // A frameNum past the end appends, so the stroke then lands at index strokes.size(), not
        // at frameNum.
        if (frameNum < strokes.size()) {
            strokes.set(frameNum, currentStroke);
        } else {
            strokes.add(currentStroke);
        }

        updatePreview(frameNum, compareMaskBitmap);

        // update the next stroke :
        int i = frameNum + 1;
        if (i < strokes.size()) {
            // apply the changes to nextFrameBitmap :
            for (PixelChange change : strokes.get(i).changes) {
                nextFrameBitmap.setPixel((int) change.point.x, (int) change.point.y, change.color);
            }

            // The old changes must be applied to nextFrameBitmap before they are cleared,
            // otherwise the next frame's content would be lost before it can be re-diffed.
            strokes.get(i).changes.clear();
            BitmapUtil.collectMaskPixels(nextFrameBitmap, compareMaskBitmap, strokes.get(i));
            Log.d("DRAWLOG", "update until " + i);
        }

        // Both bitmaps are recycled even when there is no next stroke, so the caller must not use
        // them afterwards.
        compareMaskBitmap.recycle();
        nextFrameBitmap.recycle();
    }

    public void insertEmptyFrame(int frameNum, Bitmap compareMaskBitmap) {
        Stroke currentStroke = new Stroke();
        // An out-of-range index returns silently. The new stroke has no changes, so every later
        // frame replays to the same pixels and no following stroke needs rewriting.
        if (frameNum < 0 || frameNum > strokes.size())
            return;

        // insert into preview bitmap :
        if (frameNum == strokes.size()) {
            strokes.add(currentStroke);
            Bitmap bitmap = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            bitmaps.add(bitmap);
            canvases.add(canvas);
            // The thumbnail was inserted just above, so frameNum is now below canvases.size() and
            // updatePreview draws into it instead of appending.
            updatePreview(frameNum, compareMaskBitmap);
        } else {
            strokes.add(frameNum, currentStroke);
            Bitmap bitmap = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            bitmaps.add(frameNum, bitmap);
            canvases.add(frameNum, canvas);
            updatePreview(frameNum, compareMaskBitmap);

        }
    }

    public void insertStroke(Stroke currentStroke, int frameNum, Bitmap compareMaskBitmap,
            Bitmap nextFrameBitmap) {
        if (frameNum < 0 || frameNum > strokes.size())
            return;

        // insert into preview bitmap :
        if (frameNum == strokes.size()) {
            strokes.add(currentStroke);
            updatePreview(frameNum, compareMaskBitmap);
        } else {
            // a new thumbnail at frameNum, the next frame's moving up with its stroke
            Bitmap bitmap = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
            bitmaps.add(frameNum, bitmap);
            canvases.add(frameNum, new Canvas(bitmap));
            updatePreview(frameNum, compareMaskBitmap);

            // Read before the insert shifts it to frameNum+1; this is the stroke whose diff must
            // be recomputed.
            Stroke nextStroke = strokes.get(frameNum);
            strokes.add(frameNum, currentStroke);

            /*
             * apply the stroke to next bitmap then compare the mask bitmap to input bitmap then
             * collect the differing pixels into the next stroke, so it only holds the difference.
             */
            for (PixelChange change : nextStroke.changes) {
                nextFrameBitmap.setPixel((int) change.point.x, (int) change.point.y, change.color);
            }

            nextStroke.changes.clear();
            ArrayList<PixelChange> changes = nextStroke.changes;
            // nextFrameBitmap must be at least as large as compareMaskBitmap.
            for (int x = 0; x < compareMaskBitmap.getWidth(); x++) {
                for (int y = 0; y < compareMaskBitmap.getHeight(); y++) {
                    if ((nextFrameBitmap.getPixel(x, y) != compareMaskBitmap.getPixel(x, y))) {
                        changes.add(new PixelChange(x, y, nextFrameBitmap.getPixel(x, y)));
                    }
                }
            }

            // Unlike the append path, this path consumes both bitmaps.
            compareMaskBitmap.recycle();
            nextFrameBitmap.recycle();
        }
    }

    public void revertFrame(int frameNum, Bitmap stampToRemoveBitmap) {
        // Paints the frame's recorded colours over the given bitmap; an out-of-range frame leaves
        // the bitmap unchanged.
        if (frameNum < strokes.size()) {
            Stroke stroke = strokes.get(frameNum);
            for (PixelChange change : stroke.changes) {
                stampToRemoveBitmap.setPixel((int) change.point.x, (int) change.point.y, change.color);
            }
        }

    }

}
