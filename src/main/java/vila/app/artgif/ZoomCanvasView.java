/*
 * Shows a source bitmap inside a view and lets the user pan and pinch-zoom it within a fixed-size
 * frame. Three coordinate spaces are chained: bitmapMatrix places the source in an offscreen
 * buffer of the frame size, fitMatrix scales and centers that buffer in the view, and
 * inverseMatrix maps view points back into buffer space so gestures move the source there. In mode
 * 2, onDraw renders through both matrices and outlines the frame; in mode 1 it draws the source
 * alone, fitted by fitInside. layoutImage needs the view's size, so the constructor runs it from a
 * delayed post.
 */
package vila.app.artgif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.vila.app.artgif.R;

import vila.app.artgif.util.MatrixUtil;
import vila.app.artgif.util.ScaleGestureUtil;

public class ZoomCanvasView extends View {
    /**
     * Value 1 draws only the source fitted to the view, 2 draws the source through the buffer with
     * the frame outline, and any other value makes onDraw draw nothing.
     */
    public int mode;

    int viewWidth, viewHeight;
    int bitmapWidth, bitmapHeight;
    Context context;
    Bitmap source;
    /**
     * When false, gestures are still detected but neither move the source nor redraw the view;
     * onScaleBegin sets it back to true.
     */
    public boolean interactive = true;
    Paint outlinePaint, maskPaint, accentPaint;
    /**
     * Offscreen bitmap of bitmapWidth by bitmapHeight that receives the source through
     * bitmapMatrix and is drawn to the view through fitMatrix.
     */
    Bitmap buffer;
    Canvas bufferCanvas;
    Matrix bitmapMatrix, fitMatrix, tmpMatrix;
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;
    private OverScroller scroller;


    public ZoomCanvasView(Context co, int w, int h, Bitmap b) {
        super(co);
        this.context = co;
        Log.d("VINH", "w " + w + " h " + h);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        scroller = new OverScroller(context);
        bitmapWidth = w;bitmapHeight = h;
        outlinePaint = new Paint();

        outlinePaint.setColor(Color.YELLOW);
        outlinePaint.setStrokeWidth(5);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);

        buffer = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);


        bitmapMatrix = new Matrix();
        fitMatrix = new Matrix();
        tmpMatrix = new Matrix();
        source = b;

        topLeft = new Point();
        bottomRight = new Point();


        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        maskPaint.setAlpha(200);

        accentPaint = new Paint();
        accentPaint.setColor(context.getResources().getColor(R.color.colorAccent));
        accentPaint.setStrokeWidth(3);
        accentPaint.setStyle(Paint.Style.STROKE);

        screenMatrix = new Matrix();
        inverseMatrix = new Matrix();

        // getWidth and getHeight return zero until the view has been laid out, so the first
        // layoutImage waits 200 ms instead of running in the constructor.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutImage();
            }
        }, 200);

    }

    public void fitHeight() {
        tmpMatrix.reset();
        bitmapMatrix.reset();
        float scale = (float)bitmapHeight/source.getHeight();


        // Translating by the buffer center minus the source center centers the source. For a
        // 400x300 buffer and an 800x600 source that is (-200, -150); scaling by 0.5 around (200,
        // 150) then lands it exactly on 0..400 by 0..300. Integer division can leave odd sizes up
        // to a pixel off center.
        bitmapMatrix.postTranslate(bitmapWidth / 2 - source.getWidth() / 2, bitmapHeight / 2 - source.getHeight() / 2);
        bitmapMatrix.postScale(scale, scale, bitmapWidth / 2, bitmapHeight / 2);




        // Only the matrix changes here, since onDraw in mode 2 repaints the buffer from
        // bitmapMatrix.
        invalidate();
    }
    /**
     * Same centering as fitHeight, but scaled so the source width equals the frame width; the
     * height may then overflow the frame or fall short of it.
     */
    public void fitWidth() {
        tmpMatrix.reset();
        bitmapMatrix.reset();
        float scale = (float)bitmapWidth/source.getWidth();


        bitmapMatrix.postTranslate(bitmapWidth / 2 - source.getWidth() / 2, bitmapHeight / 2 - source.getHeight() / 2);
        bitmapMatrix.postScale(scale, scale, bitmapWidth / 2, bitmapHeight / 2);


        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bufferCanvas.drawBitmap(source, bitmapMatrix, outlinePaint);
        bufferCanvas.drawRect(0,0,bitmapWidth,bitmapHeight,outlinePaint);

        invalidate();
    }
    /**
     * Scales each axis separately so the source covers the frame exactly; the aspect ratio changes
     * unless it already matched.
     */
    public void fitStretch() {
        tmpMatrix.reset();
        bitmapMatrix.reset();
        float scaleX = (float)bitmapWidth/source.getWidth();
        float scaleY = (float)bitmapHeight/source.getHeight();


        bitmapMatrix.postTranslate(bitmapWidth / 2 - source.getWidth() / 2, bitmapHeight / 2 - source.getHeight() / 2);
        bitmapMatrix.postScale(scaleX, scaleY, bitmapWidth / 2, bitmapHeight / 2);


        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bufferCanvas.drawBitmap(source, bitmapMatrix, outlinePaint);
        bufferCanvas.drawRect(0,0,bitmapWidth,bitmapHeight,outlinePaint);

        invalidate();
    }
    /**
     * Places the source unscaled at the frame center, so a large source is cropped and a small one
     * leaves margins.
     */
    public void centerImage() {
        tmpMatrix.reset();
        bitmapMatrix.reset();


        bitmapMatrix.postTranslate(bitmapWidth / 2 - source.getWidth() / 2, bitmapHeight / 2 - source.getHeight() / 2);



        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bufferCanvas.drawBitmap(source, bitmapMatrix, outlinePaint);
        bufferCanvas.drawRect(0,0,bitmapWidth,bitmapHeight,outlinePaint);

        invalidate();
    }

    public void fitInside() {
        fitMatrix.reset();
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        // Both branches pick the largest uniform scale that fits the source in the view, enlarging
        // small sources. For a 1080x1500 view and a 2000x1000 source, 1.5 would make it 3000 wide,
        // so 1080/2000 = 0.54 is used.
        float scale;
        if (source.getHeight() >= viewHeight) {
            scale = (float)viewHeight/source.getHeight();
            if (source.getWidth() * scale > viewWidth)
                scale = (float)viewWidth/source.getWidth();
        }
        else {
            scale = (float)viewHeight/source.getHeight();
            if (source.getWidth() * scale > viewWidth)
                scale = (float)viewWidth/source.getWidth();
        }

        fitMatrix.postTranslate(viewWidth / 2 - source.getWidth() / 2, viewHeight / 2 - source.getHeight() / 2);
        fitMatrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);


        invalidate();
    }

    Point topLeft, bottomRight;
    Matrix screenMatrix;
    public Matrix inverseMatrix;
    /**
     * Recomputes every matrix from the current view size and resets bitmapMatrix, so the source
     * sits unscaled at the buffer origin until a fit method runs.
     */
    public void layoutImage() {
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        fitMatrix.reset();
        screenMatrix.reset();
        bitmapMatrix.reset();
        inverseMatrix.reset();

        float scale;
        if (bitmapHeight >= viewHeight) {
            scale = (float)viewHeight/bitmapHeight;
            if ((float)bitmapWidth * scale > viewWidth)
                scale = (float)viewWidth/bitmapWidth;
        }
        else {
            scale = (float)viewHeight/bitmapHeight;
            if ((float)bitmapWidth * scale > viewWidth)
                scale = (float)viewWidth/bitmapWidth;
        }


        // the frame outline spans the full width or the full height of the view
        if (Math.abs((float)bitmapWidth * scale - viewWidth) <= 0.01) {
            // For a 1080x1920 view and a 500x500 frame the scale is 2.16, the width matches, and
            // the outline runs from (0, 420) to (1080, 1500).
            topLeft.x = 0;
            topLeft.y = (int)((viewHeight - (float)bitmapHeight * scale) / 2);
            bottomRight.x = viewWidth;
            bottomRight.y =  (int)((viewHeight + (float)bitmapHeight * scale) / 2);
        }
        else {
            // Otherwise the frame fills the view's height and is centered horizontally with equal
            // margins.
            topLeft.x = (int)((viewWidth - (float)bitmapWidth * scale) / 2);
            topLeft.y = 0;
            bottomRight.x = (int)((viewWidth + (float)bitmapWidth * scale) / 2);
            bottomRight.y = viewHeight;
        }

        fitMatrix.postTranslate(viewWidth / 2 - bitmapWidth / 2, viewHeight / 2 - bitmapHeight / 2);
        fitMatrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);

        // screenMatrix receives the same buffer-to-view transform as fitMatrix.
        screenMatrix.postTranslate(viewWidth / 2 - bitmapWidth / 2, viewHeight / 2 - bitmapHeight / 2);
        screenMatrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);


        // The inverse is taken before fitInside can replace fitMatrix, so in mode 1 inverseMatrix
        // still maps the view into the buffer, not into the source.
        fitMatrix.invert(inverseMatrix);


        invalidate();
        if (mode == 1) {
            fitInside();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == 1) {
            if(source!=null && !source.isRecycled()){
                canvas.drawBitmap(source, fitMatrix, null);
            }
        }
        if (mode == 2) {
            // The buffer is cleared and repainted on every draw. Any change to bitmapMatrix
            // therefore shows on the next invalidate, and any part of the source outside the frame
            // is cut off at the buffer edge.
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bufferCanvas.drawBitmap(source, bitmapMatrix, outlinePaint);
            canvas.drawBitmap(buffer, fitMatrix, outlinePaint);
            // The outline uses the corners computed by layoutImage in view coordinates, so it
            // marks the frame edge wherever the source is moved.
            canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, accentPaint);

        }
    }

    int zoomState = 0;
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        private PointF focusPoint = new PointF();
        private float lastSpanX;
        private float lastSpanY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float spanX = ScaleGestureUtil.getScaleSpanX(detector);
            float spanY = ScaleGestureUtil.getScaleSpanY(detector);

            // Each event scales relative to the previous one, so the factors compound. Spans going
            // from 200 to 220 across and from 100 to 105 down give 1.1 and 1.05, and the larger,
            // 1.1, is applied to both axes.
            float scaleX = spanX / lastSpanX;
            float scaleY = spanY / lastSpanY;
            float scale = scaleX > scaleY ? scaleX : scaleY;

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            // map the focus point from view coordinates into bitmap coordinates
            // bitmapMatrix lives in buffer space, so the focus must be converted first or the zoom
            // would pivot around the wrong point.
            float[] f = MatrixUtil.transformCoords(inverseMatrix, focusX, focusY);
            focusX = f[0];
            focusY = f[1];
            if (interactive)
                bitmapMatrix.postScale(scale, scale, focusX, focusY);
            lastSpanX = spanX;
            lastSpanY = spanY;
            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Seeding the last spans here makes the first onScale ratio relative to the gesture
            // start rather than to a zero or stale span.
            interactive = true;
            lastSpanX = ScaleGestureUtil.getScaleSpanX(detector);
            lastSpanY = ScaleGestureUtil.getScaleSpanY(detector);
            return true;
        }
    };


    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {


        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any running scroller animation; returning true lets the detector go on to
            // report scrolls for this gesture.
            scroller.forceFinished(true);
            return true;
        }


        // Double taps and flings are consumed without effect.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (interactive) {
                // The deltas are in view pixels: inverseMatrix maps them into buffer space, which
                // fitMatrix then scales back, so the content follows the finger.
                float[] d = {-distanceX, -distanceY};
                // With a fitMatrix scale of 2, a 40 px drag to the right arrives as distanceX -40,
                // becomes 20 in buffer space, and shows as 40 on screen.
                inverseMatrix.mapVectors(d);
                bitmapMatrix.postTranslate(d[0], d[1]);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event, scaling first. Returning true claims the gesture, so
        // later move and up events reach this view.
        boolean retVal = scaleDetector != null;
        if (retVal) {

            scaleDetector.onTouchEvent(ev);
            gestureDetector.onTouchEvent(ev);
            if (interactive) invalidate();
        }


        return retVal;
    }

}
