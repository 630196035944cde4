/*
 * Provides an Android drawing surface for building GIF animations frame by frame. Touches are
 * mapped through an inverse view matrix into bitmap coordinates and turned into smoothed stroke
 * and eraser paths, which onDraw writes into the current frame bitmap; each finished path is
 * pushed onto an undo stack. A ghost layer is drawn faded under the frame, and a backup layer
 * holds a second copy of the drawing that can be restored after a replay. FrameTask loads and
 * saves frames through a FramePreviewManager off the main thread, then updates the hosting
 * DrawMainActivity. The mode field switches onDraw between editing, frame playback and stroke
 * replay, and playback and replay keep going by posting delayed invalidations; pinch gestures
 * enter a zoom state in which drags pan instead of draw.
 */
package vila.app.artgif;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.vila.app.artgif.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import vila.app.artgif.quant.GifEncoder;
import vila.app.artgif.draw.FramePreviewManager;
import vila.app.artgif.draw.PixelChange;
import vila.app.artgif.draw.Stroke;
import vila.app.artgif.util.ActionStack;
import vila.app.artgif.util.AnimationConfig;
import vila.app.artgif.util.BitmapUtil;
import vila.app.artgif.util.MatrixUtil;
import vila.app.artgif.util.ScaleGestureUtil;

public class DrawView extends View {

    /**
     * Colour of the border that onDraw draws around the frame; the two-argument constructor reads
     * it from the colorAccent resource.
     */
    public int accentColor = Color.BLACK;

    /**
     * Eraser path in progress, in bitmap coordinates; onDraw draws it into the frame with CLEAR on
     * every editing pass, and it is reset when a stroke ends or a frame is saved or loaded.
     */
    public Path eraserPath = new Path();
    /**
     * Static, so every DrawView shares it: in backgroundMode 1 onDraw fills the frame area with
     * it, and without a background image the colour picker reports it for transparent frame
     * pixels.
     */
    public static int pickedColor = Color.WHITE;
    /**
     * Cumulative zoom factor: each pinch ratio multiplies it and applyZoomStep adds zoomStep to
     * it, and activity.updateZoom is called after each change.
     */
    public float scale = 1;
    /**
     * Amount that each applyZoomStep call adds to scale while zoomPending is set.
     */
    public float zoomStep;

    DrawMainActivity activity;
    FramePreviewManager frm;
    /**
     * The frame being edited; canvas draws into it, and onDraw shows it through viewMatrix.
     */
    Bitmap frameBitmap;
    Canvas canvas;
    /**
     * Maps bitmap coordinates to view coordinates; pinch zoom, panning and applyZoomStep all
     * post-concatenate onto it, and updateBounds must follow each change.
     */
    Matrix viewMatrix;
    /**
     * Stroke path in progress, in bitmap coordinates; onDraw draws it into frameBitmap on every
     * editing pass.
     */
    Path strokePath;
    Paint paint;
    Context context;
    /**
     * Path rebuilt point by point from the recorded point lists during replay (mode 4).
     */
    Path replayPath = new Path();

    /**
     * View centre taken in initCanvas; applyZoomStep scales around it.
     */
    Point center;

    /**
     * Second copy of the drawing: in drawMode 2 every stroke and erasure is also drawn here,
     * playFrame copies each shown frame into it, and restoreBackup copies it back into
     * frameBitmap.
     */
    Bitmap backupBitmap;
    /**
     * Layer drawn at reduced alpha beneath frameBitmap while editing; saving frames also reads it
     * through BitmapUtil.collectMaskPixels.
     */
    Bitmap ghostBitmap;
    Matrix ghostMatrix;
    Matrix backupMatrix;
    Canvas backupCanvas;
    Canvas ghostCanvas;
    /**
     * Inverse of viewMatrix, refreshed by updateBounds; onTouchEvent uses it to turn touch
     * positions into bitmap coordinates.
     */
    Matrix inverseMatrix;

    int viewWidth,viewHeight;
    /**
     * Size of all three layer bitmaps; initCanvas reads these values, so they must be set before
     * it runs.
     */
    int bitmapWidth = 500;
    int bitmapHeight = 500;

    /**
     * Colour and width of the point stepReplay last processed; the next onDraw in mode 4 draws the
     * replay path with them.
     */
    int savedColor;
    int savedStrokeWidth;

    int strokeWidth = 20;
    int strokeColor = Color.RED;

    boolean redrawing = false;
    boolean zoomPending = false;
    boolean zooming = false;
    boolean pickMode= false;
    /**
     * setPick and setEraser keep these two exclusive; touch handling tests pickMode first.
     */
    boolean eraserMode = false;

    /**
     * Index of the frame on screen: -2 until initCanvas, -1 while no frame exists, otherwise an
     * index into frm.strokes. In drawModes 0 and 1 onDraw and onTouchEvent do nothing while it is
     * negative.
     */
    int currentFrame;
    /**
     * 3 is editing, 1 is frame playback entered by playFrame, 4 is stroke replay entered by
     * stepReplay; resumeEditing and stopReplay both return to 3.
     */
    int mode = 3;
    /**
     * Next frame playFrame will show; it wraps to 0 after the last frame.
     */
    int playIndex;
    /**
     * Position in the recorded point lists during replay; drawReplayStep and stepReplay both use
     * it.
     */
    int replayIndex = 0;
    int spare = 0;

    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;
    private OverScroller scroller;
    private AnimationConfig animationConfig;

    final int backgroundColor = Color.BLACK;
    /**
     * View-space rectangle the bitmap covers, recomputed by updateBounds; onDraw uses it for the
     * border and the solid background fill.
     */
    int boundLeft;
    int boundRight;
    int boundTop;
    int boundBottom;
    /**
     * Border stroke width in pixels; the two-argument constructor replaces it with the border_size
     * dimension.
     */
    int borderWidth = 10;
    /**
     * Milliseconds between playback frames, fixed by the playFrame call that starts a run.
     */
    int frameDelay = 200;


    /**
     * Last accepted point of the current stroke or replay path; touch handling and replay both
     * read and set it, and a new point is used only if it lies at least 4 pixels away on one axis.
     */
    private float lastX;
    private float lastY;


    /**
     * Set once the frame differs from what was last loaded or saved; commitFrame saves only while
     * it is set.
     */
    boolean modified = false;

    /**
     * The context must be a DrawMainActivity, since it is cast to one. This constructor makes its
     * own FramePreviewManager, and currentFrame stays -2 until initCanvas runs.
     */
    public DrawView(Context context) {
        super(context);
        this.context = context;
        activity = (DrawMainActivity)context;
        frm = new FramePreviewManager(this.context);

        scaleDetector = new ScaleGestureDetector(this.context, scaleListener);
        gestureDetector = new GestureDetectorCompat(this.context, gestureListener);
        scroller = new OverScroller(this.context);
        animationConfig = new AnimationConfig(this.context);
        currentFrame = -2;
    }

    /**
     * Parallel lists that record every stroke point in drawMode 2: entry i of each list holds the
     * type, x, y, colour and width of one point, so all five must be added to, trimmed and cleared
     * together. The values are boxed Integer and Float and are unboxed by a cast when read.
     */
    public ArrayList pointXs = new ArrayList();
    public ArrayList pointYs = new ArrayList();
    public ArrayList pointTypes = new ArrayList();
    public ArrayList pointColors = new ArrayList();
    public ArrayList pointWidths = new ArrayList();

    /**
     * Point types stored in pointTypes: a stroke start, a smoothed move, and a stroke end, which
     * resets the replay path.
     */
    final int typeMoveTo = 1;
    final int typeQuadTo = 2;
    final int typeLineTo = 3;


    /**
     * Finished strokes and erasures in order; currentIndex marks the last one applied, so undo and
     * redo move that index and leave the entries in place.
     */
    public ActionStack undoHistory = new ActionStack();

    boolean initialized = false;
    /**
     * Like the one-argument constructor, but it takes a shared FramePreviewManager and also sets
     * up a round-capped, anti-aliased stroke paint plus the border width and accent colour from
     * resources.
     */
    public DrawView(Context context,  FramePreviewManager manager) {
        super(context);
        this.context = context;
        this.activity = (DrawMainActivity) context;
        this.frm = manager;

        scaleDetector = new ScaleGestureDetector(this.context, scaleListener);
        gestureDetector = new GestureDetectorCompat(this.context, gestureListener);
        scroller = new OverScroller(this.context);
        animationConfig = new AnimationConfig(this.context);
        currentFrame = -2;
        Resources r = context.getResources();
        borderWidth = r.getDimensionPixelSize(R.dimen.border_size);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        accentColor  = r.getColor(R.color.colorAccent);
    }

    /**
     * Starts an asynchronous save of the current frame only when a frame exists and has unsaved
     * changes, and returns whether it did. With isNewFrame the save task calls addFrame when it
     * finishes, so the new frame is appended only after the old one is stored.
     */
    private boolean commitFrame(boolean isNewFrame) {
        Log.d("KAI", "make change " + isNewFrame);

        // Clearing the live paths keeps onDraw from drawing them into the frame again.
        strokePath.reset();
        eraserPath.reset();

        if (currentFrame != -1 && modified) {
            modified = false;
            if (isNewFrame) {
                Stroke frame = new Stroke();
                new FrameTask(frame, true).execute(new String[0]);
            } else {
                Stroke frame = new Stroke();
                new FrameTask(frame).execute(new String[0]);
            }

            return true;
        }

        return false;
    }

    /**
     * Saves the current frame whether or not it is modified, unless no frame exists; when the task
     * finishes it calls the activity's onFrameSaved.
     */
    private void saveFrame(int i) {
        strokePath.reset();
        eraserPath.reset();
        if (currentFrame != -1) {

            modified = false;

            Stroke frame = new Stroke();

            new FrameTask(frame,i).execute(new String[0]);
        }
    }

    /**
     * Builds fresh layer bitmaps and places the bitmap in the centre of the view, so it must run
     * after the view has been given a size.
     */
    public void initCanvas() {
        Log.d("KAI", "init view " + activity.drawMode);
        strokePath = new Path();
        eraserPath=new Path();


        // Old layers are recycled before being replaced, so repeated calls do not keep their pixel
        // memory.
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
        }

        if (ghostBitmap != null && !ghostBitmap.isRecycled()) {
            ghostBitmap.recycle();
        }

        if (backupBitmap != null && !backupBitmap.isRecycled()) {
            backupBitmap.recycle();

        }

        frameBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas();
        canvas.setBitmap(frameBitmap);
        viewMatrix= new Matrix();

        ghostBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        ghostCanvas = new Canvas(ghostBitmap);
        ghostMatrix = new Matrix();

        backupBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        backupCanvas = new Canvas(backupBitmap);
        backupMatrix= new Matrix();

        frm.width=bitmapWidth;
        frm.height=bitmapHeight;
        inverseMatrix = new Matrix();
        // No frame exists yet; the first addFrame moves this to 0.
        currentFrame=-1;
        boundLeft =0;
        boundTop =0;
        boundRight = bitmapWidth;
        boundBottom = bitmapHeight;
        int cx = getWidth()/2;
        int cy = getHeight()/2;
        center = new Point(cx,cy);
        // Example: a 1080 x 1600 view and a 500 x 500 bitmap give a translation of (540 - 250, 800
        // - 250) = (290, 550).
        viewMatrix.postTranslate(cx-bitmapWidth/2,cy-bitmapHeight/2);
        updateBounds();
        viewWidth = getWidth();
        viewHeight = getHeight();
        initialized = true;
        // In drawMode 1 startNew creates the first frame after 200 ms; the other modes start with
        // empty replay data.
        if (activity.drawMode == 1) {
            postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startNew();
                            }
                        },
                    200);
        } else {
            replayPath.reset();
            pointTypes.clear();
            pointYs.clear();
            pointXs.clear();
            pointColors.clear();
            pointWidths.clear();
            invalidate();
        }

        modified = false;
        scale = 1;
    }

    /**
     * Starts a stroke or eraser path at a point in bitmap coordinates, or in pick mode reports a
     * colour. While a valid background image is shown (backgroundMode 2), transparent frame pixels
     * report the background image's pixel. The first stroke after a load or save marks the frame
     * modified; outside drawMode 1 a drawn stroke enables the play and save menu items instead.
     */
    public void touchDown(float x, float y) {
        strokePath.reset();
        eraserPath.reset();

        if(pickMode){
            if(BitmapUtil.isValidBitmap(DrawMainActivity.backgroundBitmap) && DrawMainActivity.backgroundMode == 2){
                if(frameBitmap.getPixel((int)x,(int)y) == Color.TRANSPARENT)   {
                    activity.onColorPicked(DrawMainActivity.backgroundBitmap.getPixel((int) x, (int) y));

                } else {
                    activity.onColorPicked(frameBitmap.getPixel((int)x,(int)y));

                }
            }else{
                // as in touchMove, a transparent pixel reports pickedColor
                activity.onColorPicked(frameBitmap.getPixel((int)x,(int)y) == Color.TRANSPARENT ? pickedColor : frameBitmap.getPixel((int)x,(int)y));

            }


        }else {

            if (eraserMode) {
                if (!modified) {
                    modified = true;
                    activity.setModified(modified);
                }
                eraserPath.moveTo(x, y);
                lastX = x;
                lastY = y;
            } else {

                if (!modified) {
                    modified = true;
                    if (activity.drawMode == 1) {
                        activity.setModified(modified);
                    } else {
                        activity.menu.findItem(R.id.gif_menu_play).setEnabled(true);
                        activity.menu.findItem(R.id.gif_menu_save).setEnabled(true);
                    }
                }




                strokePath.moveTo(x, y);
                lastX = x;
                lastY = y;
                // In drawMode 2 each stroke start is recorded for replay with the current colour
                // and width.
                if (activity.drawMode == 2) {
                    pointTypes.add(typeMoveTo);
                    pointXs.add(x);
                    pointYs.add(y);
                    pointColors.add(strokeColor);
                    pointWidths.add(strokeWidth);
                }
            }
        }

        // The tool panel is hidden while drawing in panel modes 0 and 1; onTouchEvent shows it
        // again on ACTION_UP.
        if (activity.panelMode == 0 || activity.panelMode == 1) {
                activity.toolPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Also updates paint, which onDraw uses for the live stroke.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
    }



    /**
     * Advances the replay by step points on the given canvas and paint, and returns false once the
     * last point has been drawn or when no points exist. The index is clamped to the last point:
     * with 5 points, index 3 and step 2, the index becomes 4 and the call returns false. With no
     * points the index becomes -1 and nothing is drawn.
     */
    public boolean drawReplayStep(Canvas canvas, Paint paint, int step) {
        boolean result = true;
        if (replayIndex + step >= pointTypes.size()) replayIndex = pointTypes.size() - 1;
        else replayIndex += step;
        // Coming back to index 0 restarts the replay from a blank canvas.
        if (replayIndex == 0) {
            replayPath.reset();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        if (replayIndex == -1) result = false;
        else {
            int type = (int) pointTypes.get(replayIndex);
            float x = (float)pointXs.get(replayIndex);
            float y = (float)pointYs.get(replayIndex);
            int color = (int)pointColors.get(replayIndex);
            int width = (int)pointWidths.get(replayIndex);

            paint.setColor(color);
            paint.setStrokeWidth(width);



            if (type == typeMoveTo) {

                replayPath.moveTo(x, y);
                lastX = x;
                lastY = y;
            } else if  (type == typeQuadTo) {
                // Example: last point (10, 10) and new point (20, 14) give dx 10, so a curve with
                // control point (10, 10) ending at the midpoint (15, 12) is added, and (20, 14)
                // becomes the last point.
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                if (dx >= 4 || dy >= 4) {
                    replayPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
            } else {
                // A stroke end resets the path, so the next stroke is drawn without the earlier
                // segments.
                replayPath.reset();
            }
            canvas.drawPath(replayPath, paint);
            if (replayIndex == (pointTypes.size() - 1)) {
                result = false;
            }

        }
        return result;
    }

    /**
     * Must run after every change to viewMatrix: it refreshes inverseMatrix for touch mapping and
     * the bitmap's rectangle on screen. Example: a translation of (290, 550) at scale 1 gives
     * bounds 290, 550, 790, 1050.
     */
    public void updateBounds() {
        viewMatrix.invert(inverseMatrix);
        float[] topleft = MatrixUtil.transformCoords(viewMatrix, 0, 0);
        boundLeft = (int) topleft[0];
        boundTop = (int) topleft[1];

        float[] bottomright = MatrixUtil.transformCoords(viewMatrix, bitmapWidth, bitmapHeight);
        boundRight = (int) bottomright[0];
        boundBottom = (int) bottomright[1];
    }

    // path action types: 1 = drawn stroke, 2 = eraser stroke
    public void touchUp(float x, float y) {
        // Pushes the finished path onto the undo history; nothing is recorded in pick mode. In
        // drawMode 2 the action also keeps the index of its last recorded point, which undo uses
        // to trim the point lists: a drawn stroke first records its end point, while an eraser
        // stroke, which records no points, keeps the index of the last point before it.
        if (activity.drawMode == 2) {
            if (!pickMode) {
                if(eraserMode){
                    undoHistory.addAction(new ActionStack.PathAction(2, eraserPath, strokeColor, strokeWidth, pointTypes.size() - 1));
                }else{
                    pointTypes.add(typeLineTo);
                    pointXs.add(x);
                    pointYs.add(y);
                    pointColors.add(strokeColor);
                    pointWidths.add(strokeWidth);
                    undoHistory.addAction(new ActionStack.PathAction(1, strokePath, strokeColor, strokeWidth, pointTypes.size() - 1));

                }

            }
        } else {
            if (!pickMode) {
                if(eraserMode){
                    undoHistory.addAction(new ActionStack.PathAction(2, eraserPath, strokeColor, strokeWidth));
                }else{
                    undoHistory.addAction(new ActionStack.PathAction(1, strokePath, strokeColor, strokeWidth));
                }

            }
        }
    }

    public void saveFrameAt(int i) {
        saveFrame(i);

    }

    /**
     * Undo clears the canvas and redraws actions 0..currentIndex after the decrement, so older
     * erasures clear only the strokes before them. In drawMode 2 it also trims the recorded point
     * lists after the index kept with the action now on top, its stroke's last point. When no
     * action remains it empties them.
     */
    public void undo() {
        Log.d("KAI", "back " + undoHistory.currentIndex);
        if (undoHistory.currentIndex >= 0) {

            // Erasures cannot be reversed in place, so the layers start blank and the remaining
            // actions are drawn again.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (activity.drawMode == 2) {
                backupCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            undoHistory.currentIndex--;
            if (activity.drawMode == 2 && undoHistory.currentIndex >= 0) {
                // Example: if the action now on top has lastPointIndex 41 and 60 points are
                // recorded, ts is 42 and entries 42 to 59 are removed, leaving 42. ts is an int,
                // so remove(int) drops by index, and each call shifts the rest down onto ts.
                int ts = ((ActionStack.PathAction)undoHistory.actions.get(undoHistory.currentIndex)).lastPointIndex + 1;
                Log.d("KAI", "remove TS " + ts + " " + pointTypes.size());
                while (ts < pointTypes.size()) {
                    pointTypes.remove(ts);
                    pointXs.remove(ts);
                    pointYs.remove(ts);
                    pointColors.remove(ts);
                    pointWidths.remove(ts);
                }
            } else if (activity.drawMode == 2) {
                pointTypes.clear();
                pointXs.clear();
                pointYs.clear();
                pointColors.clear();
                pointWidths.clear();
                backupCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            strokePath.reset();
            eraserPath.reset();
            modified = true;

            activity.setModified(modified);

            paint.setStyle(Paint.Style.STROKE);

            // Each action sets its own colour, width and xfermode; an eraser leaves CLEAR on
            // paint, and onDraw resets it at its start.
            for (int i = 0; i<= undoHistory.currentIndex; i++) {
                redrawing = true;
                ActionStack.Action action = undoHistory.actions.get(i);
                if (action != null && action instanceof ActionStack.PathAction) {

                    strokePath.reset();
                    eraserPath.reset();

                    // Type 1 is a drawn stroke, type 2 an eraser stroke.
                    if (((ActionStack.PathAction) action).type == 1) {

                        paint.setXfermode(null);
                        paint.setStyle(Paint.Style.STROKE);
                        Log.d("KAI", "back inner draw " + i);
                        strokePath.addPath(((ActionStack.PathAction)action).path);


                        paint.setColor(((ActionStack.PathAction)action).color);
                        paint.setStrokeWidth(((ActionStack.PathAction)action).strokeWidth);
                        canvas.drawPath(((ActionStack.PathAction)action).path, paint);
                        if (activity.drawMode == 2) {
                            backupCanvas.drawPath(strokePath, paint);
                        }



                    } else if (((ActionStack.PathAction) action).type == 2) {
                        Log.d("KAI", "back inner eraser " + i);
                        eraserPath.addPath(((ActionStack.PathAction)action).path);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        paint.setStrokeWidth(((ActionStack.PathAction)action).strokeWidth);
                        canvas.drawPath(eraserPath, paint);
                        if (activity.drawMode == 2) {
                            backupCanvas.drawPath(eraserPath, paint);
                        }

                    }

                    strokePath.reset();
                    eraserPath.reset();

                }
            }
            invalidate();
        } else {
            // With no action applied, undo only blanks the frame and, in drawMode 2, the point
            // lists and backup.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (activity.drawMode == 2) {
                pointTypes.clear();
                pointXs.clear();
                pointYs.clear();
                pointColors.clear();
                pointWidths.clear();
                backupCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            invalidate();
        }

    }
    boolean outOfBounds = false;

    /**
     * Extends the current path, or picks a colour as touchDown does. When the touch comes back
     * into the bitmap after leaving it, the move is handled as a touchDown, so a new stroke starts
     * at the entry point. A move shorter than 4 pixels on both axes leaves the path unchanged.
     */
    public void touchMove(float x, float y) {
        if (outOfBounds) {
            touchDown(x,y);
        } else {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);

            if (pickMode) {
                if(BitmapUtil.isValidBitmap(DrawMainActivity.backgroundBitmap) && DrawMainActivity.backgroundMode == 2){
                    if(frameBitmap.getPixel((int)x,(int)y) == Color.TRANSPARENT)   {
                        activity.onColorPicked(DrawMainActivity.backgroundBitmap.getPixel((int) x, (int) y));

                    } else {
                        activity.onColorPicked(frameBitmap.getPixel((int)x,(int)y));

                    }
                }else{
                    if(frameBitmap.getPixel((int)x,(int)y) == Color.TRANSPARENT)   {


                        activity.onColorPicked(pickedColor);

                    } else {
                        activity.onColorPicked(frameBitmap.getPixel((int)x,(int)y));

                    }
                }


            } else {
                if(eraserMode){

                    modified = true;
                    if (dx >= 4 || dy >= 4) {
                        eraserPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                        lastX = x;
                        lastY = y;
                    }

                }else{
                    modified = true;
                    if (dx >= 4 || dy >= 4) {
                        strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                        lastX = x;
                        lastY = y;
                    }
                    // Every move is recorded in drawMode 2, even one too short to extend the path;
                    // replay applies the same 4-pixel test from the same starting point, so it
                    // skips the same points.
                    if (activity.drawMode == 2) {
                        pointTypes.add(typeQuadTo);
                        pointXs.add(x);
                        pointYs.add(y);
                        pointColors.add(strokeColor);
                        pointWidths.add(strokeWidth);
                    }

                }

            }
        }
    }

    /**
     * Also updates paint, which onDraw uses for the live stroke.
     */
    public void setStrokeColor(int color) {
        this.strokeColor = color;
        paint.setColor(strokeColor);

    }

    /**
     * Applies only the next undone action on top of the current frame, with no full redraw,
     * because that action comes straight after the ones already applied. Does nothing when no
     * undone action remains.
     */
    public void redo() {
        Log.d("KAI", "next " + undoHistory.currentIndex);
        if (undoHistory.currentIndex < (undoHistory.actions.size() -1)) {
            undoHistory.currentIndex++;
            modified = true;
            activity.setModified(modified);
            ActionStack.Action action = undoHistory.actions.get(undoHistory.currentIndex);
            if (action != null && action instanceof ActionStack.PathAction) {
                if (((ActionStack.PathAction)action).type == 1) {
                    strokePath.reset();
                    strokePath.addPath(((ActionStack.PathAction)action).path);
                    paint.setColor(((ActionStack.PathAction)action).color);
                    paint.setStrokeWidth(((ActionStack.PathAction)action).strokeWidth);
                    canvas.drawPath(strokePath, paint);
                } else if (((ActionStack.PathAction)action).type == 2) {
                    eraserPath.reset();
                    eraserPath.addPath(((ActionStack.PathAction)action).path);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    paint.setStrokeWidth(((ActionStack.PathAction) action).strokeWidth);
                    canvas.drawPath(eraserPath, paint);
                }

            }
            strokePath.reset();
            eraserPath.reset();
            invalidate();
        }

    }

    /**
     * Shows one playback step; onDraw calls it while mode is 1. The first call from editing
     * switches to mode 1 and fixes the delay. Each step writes frame playIndex's pixel changes
     * over what the bitmap already holds, clearing it only at frame 0, then posts an invalidate
     * after frameDelay ms whose onDraw calls this again, so playback loops until mode changes.
     * With 3 frames playIndex runs 0, 1, 2, 0, with a clear before each 0.
     */
    public void playFrame(int delay) {

        if (mode == 3) {
            mode = 1;
            activity.setPlayMode(mode);
            frameDelay = delay;
        }

        if (playIndex == 0) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        // The frame shown becomes currentFrame, so resumeEditing reopens the last frame shown.
        currentFrame = playIndex;
        activity.setCurrentFrame(currentFrame);

        for (PixelChange pixel: frm.strokes.get(playIndex).changes) {
            frameBitmap.setPixel((int) pixel.point.x, (int) pixel.point.y, pixel.color);

        }
        backupCanvas.drawBitmap(frameBitmap, 0, 0, null);

        postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    },
                frameDelay);
        playIndex = (playIndex + 1) % frm.strokes.size();

    }

    /**
     * Wipes the frame, the backup and the replay data; with initialized false, onDraw draws
     * nothing and onTouchEvent ignores touches until something sets it again.
     */
    public void clearCanvas() {
        backupCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        pointTypes.clear();
        pointXs.clear();
        pointYs.clear();
        pointColors.clear();
        pointWidths.clear();
        replayPath.reset();
        initialized = false;
        invalidate();
    }

    /**
     * Loads asynchronously. The index just past the last frame gives a blank canvas, where the
     * next save or insert appends a frame; any other out-of-range index only redraws.
     */
    public void goToFrame(int pos) {
        Log.d("KAI", "go in to " + pos);
        if (pos >= 0 && pos <= frm.strokes.size()) {
            strokePath.reset();
            eraserPath.reset();

            // currentFrame changes to pos only when the task finishes, so until then it still
            // names the previous frame.
            new FrameTask(pos).execute(new String[0]);
        } else {
            invalidate();
        }
    }

    /**
     * Handles one replay step; onDraw calls it while mode is 4. The first call from editing
     * switches to mode 4 and starts at point 0. Each call turns one recorded point into
     * replayPath, keeps its colour and width for onDraw, advances the index with wrap-around and
     * posts an invalidate after 10 ms. The replay therefore loops, restarting on a cleared canvas
     * after the last point; with no recorded points nothing is posted and the loop stops.
     */
    public void stepReplay() {
        if (mode == 3) {
            mode = 4;
            activity.setPlayMode(1);
            replayIndex = 0;

        }

        if (replayIndex == 0) {

            replayPath.reset();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }


        if (pointTypes.size() > 0) {
            int type = (int) pointTypes.get(replayIndex);
            float x = (float)pointXs.get(replayIndex);
            float y = (float)pointYs.get(replayIndex);
            int color = (int)pointColors.get(replayIndex);
            int width = (int)pointWidths.get(replayIndex);

            savedColor = color;
            savedStrokeWidth = width;

            if (type == typeMoveTo) {
                replayPath.reset();
                replayPath.moveTo(x, y);
                lastX = x;
                lastY = y;
            } else if  (type == typeQuadTo) {
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                if (dx >= 4 || dy >= 4) {
                    replayPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
            } else {
                replayPath.reset();
            }

            replayIndex = (replayIndex + 1) % pointTypes.size();

            postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                invalidate();
                            }
                        },
                    10);
        }
    }

    /**
     * Draws a stored frame over the current canvas without clearing it first and marks the frame
     * modified; an index outside the stored frames is ignored.
     */
    public void loadFrame(int frame) {
        if (frame >= 0 && frame < frm.strokes.size()) {
            frm.drawFrameTo(frame, canvas);
            modified = true;
            activity.setModified(modified);
            invalidate();
        }
    }

    public void saveCurrentFrame(){
        commitFrame(false);
    }

    /**
     * Flips eraser mode without touching pickMode, unlike setEraser; touch handling still tests
     * pickMode first.
     */
    public void toggleEraser() {
        eraserMode = !eraserMode;
    }

    /**
     * Drops unsaved changes by reloading currentFrame; does nothing when the frame is unmodified.
     */
    public void reloadFrame() {
        if (modified) {
            goToFrame(currentFrame);
        }
    }

    /**
     * Wipes frameBitmap and replaces both live paths; the undo history and point lists are kept.
     */
    public void clearStrokes() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        strokePath = new Path();
        eraserPath= new Path();
        invalidate();
    }
    /**
     * Drops every stored frame and returns to the no-frame state (currentFrame -1, initialized
     * false), so nothing is drawn until a new frame is started.
     */
    public void clearFrames() {
        frm.strokes.clear();
        currentFrame = -1;
        modified = false;
        activity.setModified(false);
        clearLayers();
        initialized = false;
        invalidate();
    }

    /**
     * Each frame is drawn over the background as its thumbnail is, at full size. The canvas and
     * frameBitmap are left as they are.
     */
    public byte[] encodeGif() {
        Log.d("KAI", "size " + frm.strokes.size()+ " ");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // One bitmap is reused for every frame: each frame is drawn into it and passed to the
        // encoder, which writes into the in-memory stream whose bytes are returned.
        GifEncoder encoder = new GifEncoder();
        encoder.setRepeat(0);
        encoder.setFrameRate(1.0f);
        encoder.start(baos);
        Bitmap gifFrame = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas gifCanvas = new Canvas(gifFrame);
        for (int i = 0; i < frm.strokes.size(); i++) {
            frm.drawPreview(i, gifCanvas, new Matrix());
            encoder.addFrame(gifFrame);
        }
        encoder.finish();
        Log.d("KAI", "ok generate");
        return baos.toByteArray();
    }

    /**
     * Leaves playback and reloads currentFrame, the last frame shown, through goToFrame; ignored
     * outside mode 1.
     */
    public void resumeEditing() {
        if (mode == 1) {
            mode = 3;
            activity.setPlayMode(mode);
            goToFrame(currentFrame);
        }
    }

    /**
     * Leaves replay and restores the drawing kept in backupBitmap, since replay drew over
     * frameBitmap.
     */
    public void stopReplay() {
        if (mode == 4) {
            mode = 3;
            activity.setPlayMode(mode);
            restoreBackup();
        }
    }

    public void restoreBackup() {
        // The clear is needed because drawBitmap with a null paint blends over existing pixels, so
        // transparent backup pixels alone would not remove replayed strokes.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(backupBitmap, 0, 0, null);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        // Draws nothing until initialized, and in drawModes 0 and 1 only once a frame exists. The
        // layers go in this order: border, background image (backgroundMode 2), solid background
        // fill (backgroundMode 1), ghost layer while editing, then the frame.
        if (initialized && (currentFrame >= 0 || (activity.drawMode != 1 && activity.drawMode != 0))) {


            paint.setXfermode(null);
            paint.setColor(pickedColor==Color.TRANSPARENT?accentColor:pickedColor);
            paint.setStrokeWidth(borderWidth);
              if(DrawMainActivity.backgroundMode == 2 || (DrawMainActivity.backgroundMode == 1 && pickedColor == Color.TRANSPARENT)) {
                    paint.setColor(accentColor);
                    c.drawRect(boundLeft, boundTop, boundRight, boundBottom, paint);
              }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);


            if (DrawMainActivity.backgroundMode == 2) {
                if(BitmapUtil.isValidBitmap(DrawMainActivity.backgroundBitmap)){
                    c.drawBitmap(DrawMainActivity.backgroundBitmap, viewMatrix, null);
                }
            }

            if (mode == 1) {
                paint.setXfermode(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(pickedColor);
                if (DrawMainActivity.backgroundMode == 1) {
                    c.drawRect(boundLeft, boundTop, boundRight, boundBottom, paint);

                }
                paint.setStyle(Paint.Style.STROKE);
                c.drawBitmap(frameBitmap, viewMatrix, null);
                playFrame(frameDelay);
            } else if (mode == 3) {

                // The live path is drawn into frameBitmap itself, not only onto the screen, so the
                // stroke is written into the frame as it grows; its whole path is drawn again on
                // each pass.
                canvas.drawPath(strokePath, paint);
                if (activity.drawMode == 2) {
                    backupCanvas.drawPath(strokePath, paint);
                }

                // Eraser paths use CLEAR so they make frame pixels transparent. The xfermode is
                // reset below before the fill and bitmaps are drawn.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                canvas.drawPath(eraserPath, paint);
                if (activity.drawMode == 2) {
                    backupCanvas.drawPath(eraserPath, paint);
                }



                paint.setXfermode(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(pickedColor);
                if (DrawMainActivity.backgroundMode == 1) {
                    c.drawRect(boundLeft, boundTop, boundRight, boundBottom, paint);

                }
                paint.setStyle(Paint.Style.STROKE);
                // Alpha 100 of 255 shows the ghost at about 39% opacity beneath the frame.
                paint.setAlpha(100);
                c.drawBitmap(ghostBitmap, viewMatrix, paint);
                paint.setAlpha(255);
                c.drawBitmap(frameBitmap, viewMatrix, null);




            } else if (mode == 4) {
                paint.setXfermode(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(pickedColor);
                if (DrawMainActivity.backgroundMode == 1) {
                    c.drawRect(boundLeft, boundTop, boundRight, boundBottom, paint);

                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setAlpha(255);
                paint.setColor(savedColor);
                paint.setStrokeWidth(savedStrokeWidth);

                // Replay draws the path into frameBitmap with the saved point's colour and width,
                // then stepReplay queues the next point.
                canvas.drawPath(replayPath, paint);



                c.drawBitmap(frameBitmap, viewMatrix, null);
                stepReplay();
            }

            // applyZoomStep invalidates, so while zoomPending stays set every draw applies one
            // more step.
            if (zoomPending) {
                applyZoomStep();
            }

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("KAI", event.getAction() + " event " + modified);

        // Touches are ignored, returning false, when not initialized, during playback or replay,
        // and in drawModes 0 and 1 before a frame exists.
        if (!initialized) return false;
        if (mode == 1 || mode == 4) return false;


        if (currentFrame < 0 && (activity.drawMode == 1 || activity.drawMode == 0)) return false;
        if (scaleDetector == null) return false;
        // both detectors only update their state here; their results are not used
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // Once a pinch has begun, zooming stays set until a double tap clears it, so in between
        // touches only feed the detectors for zoom and pan and never draw.
        if (zooming) {
            Log.d("KAI", event.getAction() + " isZoom ");
            invalidate();
            return true;
        }

        // Marks the frame modified on both down and move events, as touchDown does.
        if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) ) {
            if (!pickMode) {
                if (eraserMode) {
                    if (!modified) {
                        modified = true;
                        activity.setModified(modified);
                    }
                } else {
                    if (!modified) {
                        modified = true;
                        if (activity.drawMode == 1) {
                            activity.setModified(modified);
                        } else {
                            activity.menu.findItem(R.id.gif_menu_play).setEnabled(true);
                            activity.menu.findItem(R.id.gif_menu_save).setEnabled(true);

                        }

                    }


                }

            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && (activity.panelMode == 0 || activity.panelMode == 1)) {
            Log.d("KAI", "set visible ");
            activity.toolPanel.setVisibility(View.VISIBLE);
            activity.toolPanel.invalidate();
        }

        // Example: with viewMatrix a translation of (290, 550), a touch at (300, 600) maps to (10,
        // 50) in the bitmap.
        float[] canvasCoords = MatrixUtil.transformCoords(inverseMatrix, event.getX(), event.getY());
        float x = canvasCoords[0];
        float y = canvasCoords[1];

        // On first leaving the bitmap the stroke is pushed onto the undo history as touchUp would
        // do, and in drawMode 2 the outside point is recorded as its end. The paths are then
        // reset, and outOfBounds makes touchMove start a new stroke on re-entry.
        if ((x < 0) || (x > bitmapWidth) || (y < 0) || (y > bitmapHeight)) {
            if (!outOfBounds) {
                // finish the current stroke when the touch leaves the bitmap
                if (activity.drawMode == 2) {
                    if (!pickMode) {
                        if (eraserMode) {
                            undoHistory.addAction(new ActionStack.PathAction(2, eraserPath, strokeColor, strokeWidth, pointTypes.size() - 1));
                        } else {
                            pointTypes.add(typeLineTo);
                            pointXs.add(x);
                            pointYs.add(y);
                            pointColors.add(strokeColor);
                            pointWidths.add(strokeWidth);
                            undoHistory.addAction(new ActionStack.PathAction(1, strokePath, strokeColor, strokeWidth, pointTypes.size() - 1));
                        }
                    }
                } else {
                    if (!pickMode) {
                        if (eraserMode) {
                            undoHistory.addAction(new ActionStack.PathAction(2, eraserPath, strokeColor, strokeWidth));
                        } else {
                            undoHistory.addAction(new ActionStack.PathAction(1, strokePath, strokeColor, strokeWidth));
                        }
                    }
                }
            }
            outOfBounds = true;
            strokePath.reset();
            eraserPath.reset();
            return false;
        }


        Log.d("KAI", event.getAction() + " vao day roi ");
        if ((event.getAction() == MotionEvent.ACTION_DOWN )) {
            touchDown(x, y);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            touchMove(x, y);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            touchUp(x, y);
        }
        // Cleared here so that the next exit from the bitmap closes the stroke again.
        outOfBounds = false;
        invalidate();

        return true;
    }


    /**
     * Scales viewMatrix around the pinch focus by the span ratio since the previous event, using
     * the larger of the horizontal and vertical ratios. Example: spans going from 200 to 220
     * across and from 200 to 210 down give ratios 1.1 and 1.05, so the view and scale grow by 1.1.
     */
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                private PointF focusPoint = new PointF();
                private float lastSpanX;
                private float lastSpanY;

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float spanX = ScaleGestureUtil.getScaleSpanX(detector);
                    float spanY = ScaleGestureUtil.getScaleSpanY(detector);

                    float scaleX = spanX / lastSpanX;
                    float scaleY = spanY / lastSpanY;
                    float scale2 = scaleX;
                    if (!(scaleX > scaleY)) {
                        scale2 = scaleY;
                    }

                    scale = scale*scale2;
                    activity.updateZoom();
                    final float newScale = scale2;
                    final float focusX = detector.getFocusX();
                    final float focusY = detector.getFocusY();
                    if (zooming) {
                        viewMatrix.postScale(newScale, newScale, focusX, focusY);
                        updateBounds();
                    }
                    lastSpanX = spanX;
                    lastSpanY = spanY;
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {

                    // onZoomStart is called only on entering the zoom state, not for each later
                    // pinch within it.
                    if (!zooming) {
                        activity.onZoomStart();
                    }

                    zooming = true;
                    // Spans start from the values at pinch start, so the first onScale ratio is
                    // measured against them.
                    lastSpanX = ScaleGestureUtil.getScaleSpanX(detector);
                    lastSpanY = ScaleGestureUtil.getScaleSpanY(detector);

                    return true;
                }
            };

    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {

                    // Leaves the zoom state 100 ms after a double tap, calling onZoomEnd only if
                    // zooming was set.
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (zooming) {
                                        activity.onZoomEnd();
                                    }
                                    zooming = false;
                                }
                            },
                            100);

                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // Force-finish the fling on a touch down event.
                    scroller.forceFinished(true);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // pan the view while zooming
                    if (zooming) {
                        // The distances are the previous position minus the current one, so
                        // negating them moves the bitmap with the finger.
                        viewMatrix.postTranslate(-distanceX, -distanceY);
                        updateBounds();
                    }
                    return true;
                }

            };

    /**
     * Gives frm copies of all three layers for currentFrame, so later drawing does not change what
     * it stores.
     */
    public void recordCurrentFrame() {
        frm.recordFrame(currentFrame,frameBitmap.copy(Bitmap.Config.ARGB_8888, true),backupBitmap.copy(Bitmap.Config.ARGB_8888, true),ghostBitmap.copy(Bitmap.Config.ARGB_8888, true));
        invalidate();
    }

    /**
     * Advances currentFrame (from -1 to 0 on the first call) and inserts a frame there that starts
     * from the current drawing; the same drawing fills the ghost and backup layers, so it shows
     * faded under the new frame. The frame is then reported unmodified.
     */
    public void addFrame() {
        currentFrame++;
        backupCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        ghostCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        canvas.drawBitmap(frameBitmap, 0, 0, null);
        backupCanvas.drawBitmap(frameBitmap, 0, 0, null);
        ghostCanvas.drawBitmap(frameBitmap, 0, 0, null);


        frm.insertEmptyFrame(currentFrame, frameBitmap);
        invalidate();
        activity.setCurrentFrame(currentFrame);
        activity.setModified(false);
    }

    /**
     * Starts a new frame: when the current one has unsaved changes it is saved first and addFrame
     * runs once that save finishes; otherwise addFrame runs at once.
     */
    public void startNew() {
        initialized=true;
        strokePath = new Path();
        if (!commitFrame(true)) {
            addFrame();
        }
    }

    /**
     * Empties the frame, the backup and the recorded points, keeps the undo history, and disables
     * the play and save menu items; outside drawMode 1 the next drawn stroke enables them again.
     */
    public void resetAll() {
        initialized = true;
        modified = false;
        strokePath = new Path();
        replayPath = new Path();
        pointTypes.clear();
        pointYs.clear();
        pointXs.clear();
        pointColors.clear();
        pointWidths.clear();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        backupCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        activity.menu.findItem(R.id.gif_menu_play).setEnabled(false);
        activity.menu.findItem(R.id.gif_menu_save).setEnabled(false);
        invalidate();


    }



    /**
     * Turning the eraser on turns pick mode off; turning it off leaves pick mode as it is.
     */
    public void setEraser(boolean mode) {
        eraserMode = mode;
        if (eraserMode) {

            pickMode =false;
        }

    }

    /**
     * The image picked for a new GIF becomes the open CreateGifDialog's, which sizes the GIF to it.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        activity.createGifDialog.setBitmap(bitmap);
    }

    /**
     * Turning pick mode on turns the eraser off; turning it off leaves the eraser as it is.
     */
    public void setPick(boolean mode) {
        pickMode = mode;
        if (pickMode) {
            eraserMode = false;
        }

    }

    /**
     * Blanks all three layers; the frames stored in frm are untouched.
     */
    public void clearLayers() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        backupCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        ghostCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
    /**
     * Removes the current frame from frm and shows a neighbour. If the list no longer reaches
     * currentFrame, it moves to the last frame, or to -1 when none remain, in which case goToFrame
     * only redraws. Example: removing frame 2 of 3 leaves 2 frames, so frame 1 is loaded.
     */
    public void reloadFrames() {
        frm.removeFrame(currentFrame, ghostBitmap, frameBitmap);
        if (frm.strokes.size() <= currentFrame) {
            currentFrame = frm.strokes.size() - 1;
        }
        clearLayers();
        goToFrame(currentFrame);
    }
    public void appendFrame() {
        // A fresh strokePath keeps the previous stroke out of the new frame.
        strokePath = new Path();
        goToFrame(frm.strokes.size());
        invalidate();
    }

    /**
     * Changes scale additively while scaling the matrix by the matching ratio. Example: scale 1
     * and zoomStep 0.25 give step 1.25 and scale 1.25; the next call gives 1.5 / 1.25 = 1.2 and
     * scale 1.5.
     */
    public void applyZoomStep() {
        float step = (scale+zoomStep)/scale;
        scale+=zoomStep;

        viewMatrix.postScale(step, step, center.x, center.y);
        updateBounds();
        activity.updateZoom();
        invalidate();
    }
    /**
     * Loads and saves frames on a background thread behind a progress dialog. Type 1 loads
     * frameIndex into the layers; types 2 to 4 each fill the Stroke from frameBitmap and
     * ghostBitmap and replace frame currentFrame with copies of frameBitmap and backupBitmap,
     * differing only in what happens afterwards. The constructor used picks the type: index only
     * gives 1, Stroke only 2, Stroke with int 3, Stroke with boolean 4.
     */
    public class FrameTask extends AsyncTask {
        int frameIndex;
        int taskType;
        Stroke frame;
        public FrameTask(int i) {
            frameIndex = i;
            taskType = 1;
        }

        public FrameTask(Stroke frame) {
            this.frame = frame;
            taskType = 2;
        }
        public FrameTask(Stroke frame, int pos) {
            this.frame = frame;
            taskType = 3;
        }
        public FrameTask(Stroke frame, boolean isNew) {
            this.frame = frame;
            taskType = 4;
        }

        /**
         * Runs from doInBackground, off the main thread; copies are handed to frm so that later
         * edits to the live bitmaps do not change the stored frame.
         */
        protected String runTask(String... args) {
            if (taskType == 1) {
                frm.drawFrame(frameIndex, currentFrame, ghostCanvas, backupCanvas, canvas);
            } else if (taskType==2){
                BitmapUtil.collectMaskPixels(frameBitmap, ghostBitmap, frame);
                frm.replaceFrame(frame, currentFrame, frameBitmap.copy(Bitmap.Config.ARGB_8888, true), backupBitmap.copy(Bitmap.Config.ARGB_8888, true));
            }else if (taskType==3){
                BitmapUtil.collectMaskPixels(frameBitmap, ghostBitmap, frame);
                frm.replaceFrame(frame, currentFrame, frameBitmap.copy(Bitmap.Config.ARGB_8888, true), backupBitmap.copy(Bitmap.Config.ARGB_8888, true));
            }else if (taskType==4){
                BitmapUtil.collectMaskPixels(frameBitmap, ghostBitmap, frame);
                frm.replaceFrame(frame, currentFrame, frameBitmap.copy(Bitmap.Config.ARGB_8888, true), backupBitmap.copy(Bitmap.Config.ARGB_8888, true));
            }
            return null;
        }

        /**
         * Runs on the main thread after the work. Type 1 makes the loaded frame current and
         * unmodified, type 2 reports the modified flag and frame index, type 3 calls onFrameSaved,
         * and type 4 appends the new frame through addFrame.
         */
        protected void finishTask(String msg) {
            super.onPostExecute(msg);
            try {
                activity.progressDialog.dismiss();
            } catch (Exception e) {
                // the dialog may not be showing
            }
            if (taskType == 1) {
                currentFrame = frameIndex;
                DrawView.this.invalidate();
                activity.setModified(false);
                modified = false;
            } else if (taskType == 2) {
                // commitFrame cleared modified before starting the task, so this reports false
                // unless drawing resumed in the meantime.
                activity.setModified(modified);
                activity.setCurrentFrame(currentFrame);
            } else if (taskType == 3) {
                activity.onFrameSaved();
            } else if (taskType == 4) {
                Log.d("KAI", "done new");
                addFrame();
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives a String array as its varargs array, so params is that array and
            // the cast succeeds.
            return runTask((String[])params);
        }

        @Override
        protected void onPostExecute(Object msg) {
            // runTask returns null, so msg is null and the cast to String succeeds.
            finishTask((String)msg);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The number shown is 1-based: loading index 0 shows 1, and saves show currentFrame +
            // 1.
            if (taskType == 1) {
                activity.showProgress(context.getResources().getString(R.string.go_to_frame) + " " + (frameIndex + 1), false);
            } else if (taskType == 2) {
                activity.showProgress(context.getResources().getString(R.string.saving_frame) + " " + (currentFrame + 1), false);
            } else if (taskType == 3) {
                activity.showProgress(context.getResources().getString(R.string.saving_frame) + " " + (currentFrame + 1), false);
            } else if (taskType == 4) {
                activity.showProgress(context.getResources().getString(R.string.saving_frame) + " " + (currentFrame + 1), false);
            }

        }
    }
}
