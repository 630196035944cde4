/*
 * Draws a square colour wheel and handles touches on it, keeping the picked colour as an HSV
 * triple. A hue and saturation disc fills the centre. Around it, the right half of a ring selects
 * value, shown as a black-to-colour gradient with a marker line and an optional triangle, while
 * the left half is filled with the current colour. onSizeChanged must run before onDraw, since it
 * derives the radii, the cached disc bitmap, the ring paths and the gradient rotation from the
 * width. Touches rewrite hsv and notify listener, setColor rewrites it silently, and getColor
 * converts it back to an opaque colour.
 */
package vila.app.artgif.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

public class ColorWheelView extends View {

	// half of the angle spanned by the value triangle's base, in radians
	private static final double TRIANGLE_HALF_ANGLE = 0.032724923474893676;

	/**
	 * Shares of the view width that onSizeChanged uses to size the border, the gap between disc
	 * and ring, the ring itself and the triangle.
	 */
	private final int borderPercent = 2;
	private final int gapPercent = 5;
	private final int ringPercent = 10;
	private final int trianglePercent = 4;
	
	/**
	 * Distances from the view centre to the outer and inner ring edges and to the disc edge,
	 * derived in that order in onSizeChanged.
	 */
	private int outerRadius;
	private int innerRadius;
	private int centerRadius;
	
	/**
	 * Hue in degrees, then saturation and value in 0 to 1; it starts as white and is the only
	 * colour state, read by drawing, touch handling and getColor.
	 */
	private float[] hsv = { 0f, 0f, 1f };
	private RectF outerBorderRect;
	private RectF innerBorderRect;
	private RectF touchRect;
	private Path colorRingPath;
	private Path valueRingPath;
    private Path trianglePath;
	private Bitmap wheelBitmap;
    private int ringWidth;
	private int gapWidth;
	private int borderWidth;
	private int triangleSize;
	private Paint ringPaint;
	private Paint touchPaint;
	private Paint triPaint;
	private Paint valuePaint;
	private Paint centerPaint;
	private Paint markerPaint;
	private Matrix rotationMatrix;
	public interface ColorChangeListener {
		void onColorChanged(int color);
	}
    /**
     * Optional; when set, it is called on every down or move event, even when the touch misses
     * both active regions and the colour is unchanged.
     */
    ColorChangeListener listener;
    
	public ColorWheelView(Context context) {
		super(context);
		initPaints();
	}

	
	private void initPaints() {
		touchPaint = new Paint();
		touchPaint.setStyle(Paint.Style.STROKE);
		touchPaint.setStrokeWidth(2);
		touchPaint.setARGB(128, 0, 0, 0);
		markerPaint = new Paint();
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(2);
		triPaint = new Paint();
		centerPaint = new Paint();
		centerPaint.setAntiAlias(true);
		centerPaint.setDither(true);
		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setDither(true);
		valuePaint = new Paint();
		valuePaint.setAntiAlias(true);
	
		colorRingPath = new Path();
		valueRingPath = new Path();
        trianglePath = new Path();
		outerBorderRect = new RectF();
		innerBorderRect = new RectF();
		touchRect = new RectF();
	}
	
	/**
	 * The sweep puts hue 180 at three o'clock and runs clockwise, matching the hue that
	 * onTouchEvent derives from atan2 plus 180, so both give 270 at six o'clock. The
	 * white-to-clear radial gradient drawn over it turns the centre white, where saturation is 0.
	 */
	private Bitmap createColorWheelBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int[] hues = new int[13];
		float[] hueHsv = { 0f, 1f, 1f };
		// hues in 30 degree steps starting at 180, wrapping back to the first one
        for(int i = 0; i < hues.length; i++){
            hueHsv[0] = (i * 30 + 180) % 360;
            hues[i] = Color.HSVToColor(hueHsv);
        }
        hues[12] = hues[0];
		SweepGradient sweepGradient = new SweepGradient(width / 2, height / 2,
				hues, null);
		RadialGradient radialGradient = new RadialGradient(width / 2,
				height / 2, centerRadius, Color.WHITE, 0x00FFFFFF,
				Shader.TileMode.CLAMP);
		ComposeShader composeShader = new ComposeShader(sweepGradient,
				radialGradient, PorterDuff.Mode.SRC_OVER);
		centerPaint.setShader(composeShader);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawCircle(width / 2, height / 2, centerRadius, centerPaint);
		return bitmap;
	}

	/**
	 * The tip sits on the outer ring edge at the marker's angle, and the base lies triangleSize
	 * further out, spread TRIANGLE_HALF_ANGLE to each side. onSizeChanged reserves that width
	 * inside the border. The same paint first fills the shape with the current colour, then
	 * outlines it in black.
	 */
	private void drawTriangle(Canvas canvas){

        int width = this.getWidth();
		int height = this.getHeight();
		int cx = width / 2;
		int cy = height / 2;

		// Value 0 maps to -π/2 (top), 0.5 to 0 (right) and 1 to π/2 (bottom), so the triangle
		// moves only along the right half of the ring.
		double t1 = (hsv[2] - 0.5f) * Math.PI ;
		double t2 = t1 + TRIANGLE_HALF_ANGLE;
		double t3 = t1 - TRIANGLE_HALF_ANGLE;
		double x1 = Math.cos(t1);
		double y1 = Math.sin(t1);
		double x2 = Math.cos(t2);
		double y2 = Math.sin(t2);
		double x3 = Math.cos(t3);
		double y3 = Math.sin(t3);
		double radV = outerRadius;
		double x1T = x1 * radV;
		double y1T = y1 * radV;
		double x2T = x2 * (radV + triangleSize);
		double y2T = y2 * (radV + triangleSize);
		double x3T = x3 * (radV + triangleSize);
		double y3T = y3 * (radV + triangleSize);
		trianglePath.reset();
		trianglePath.moveTo((float) x1T + cx, (float) y1T + cy);
		trianglePath.lineTo((float) x2T + cx, (float) y2T + cy);
		trianglePath.lineTo((float) x3T + cx, (float) y3T + cy);
        trianglePath.lineTo((float) x1T + cx, (float) y1T + cy);
		triPaint.setColor(Color.HSVToColor(hsv));
		triPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(trianglePath, triPaint);
        triPaint.setStyle(Paint.Style.STROKE);
        triPaint.setStrokeJoin(Paint.Join.ROUND);
		triPaint.setColor(Color.BLACK);
		canvas.drawPath(trianglePath, triPaint);
	}
	
	/**
	 * HSVToColor gives full alpha, so the result is always opaque.
	 */
	public int getColor() {
		return Color.HSVToColor(hsv);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		int width = this.getWidth();
		int height = this.getHeight();
		int cx = width / 2;
		int cy = height / 2;

        // wheelBitmap is centerRadius*2 pixels square, so offsetting by centerRadius centres it.
        canvas.drawBitmap(wheelBitmap, cx - centerRadius, cy - centerRadius,
                null);

        valuePaint.setColor(Color.HSVToColor(hsv));
        // colorRingPath is the left half-ring, filled with the current color.
        canvas.drawPath(colorRingPath, valuePaint);

		// The gradient runs from black through the current hue at full value to white. Rotated 270
		// degrees, it starts at the top, so the right half goes from black at the top to full
		// brightness at the bottom, matching the value touch mapping.
		float[] hsvCopy = { hsv[0], hsv[1], 1f };
		SweepGradient sweepGradient = new SweepGradient(cx, cy, new int[] {
				Color.BLACK, Color.HSVToColor(hsvCopy), Color.WHITE }, null);
		sweepGradient.setLocalMatrix(rotationMatrix);
		ringPaint.setShader(sweepGradient);

        canvas.drawPath(valueRingPath, ringPaint);

		// Reverses the disc touch mapping: negating cosine and sine undoes the +180 degree offset,
		// and the distance is saturation times centerRadius. So hue 180 at full saturation lands
		// at the disc's right edge.
		float angleRad = (float) Math.toRadians(hsv[0]);
		int touchX = (int) -(Math.cos(angleRad) * hsv[1] * centerRadius) + cx;
		int touchY = (int) -(Math.sin(angleRad) * hsv[1] * centerRadius) + cy;
		float touchCircleSize = 0.075f * centerRadius;
		int touchRectX = (int) (touchX - touchCircleSize / 2);
		int touchRectY = (int) (touchY - touchCircleSize / 2);
		touchRect.set(touchRectX, touchRectY, touchRectX + touchCircleSize,
                touchRectY + touchCircleSize);
		canvas.drawOval(touchRect, touchPaint);

		// The grey level is 1 minus value, so the line is white where value is 0 at the black top
		// and black where value is 1.
		markerPaint.setColor(Color.HSVToColor(new float[] { 0f, 0f,
				1f - hsv[2] }));
		double angle = (((hsv[2] - 0.5f)) * Math.PI);
		float markStartX = (float) Math.cos(angle);
		float markStartY = (float) Math.sin(angle);
		float startX = markStartX * innerRadius + cx;
		float startY = markStartY * innerRadius + cy;
		float stopX = markStartX * outerRadius + cx;
		float stopY = markStartY * outerRadius + cy;
		canvas.drawLine(startX, startY, stopX, stopY, markerPaint);
		
		// triangleSize is 0 before onSizeChanged runs and for widths under 25 pixels, because 4
		// percent rounds down to 0.
		if (triangleSize > 0){
            drawTriangle(canvas);
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Always square, sized to the smaller of the offered dimensions; the spec modes are
		// ignored.
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle written by onSaveInstanceState carries the colour; any other state goes
		// straight to the superclass.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			this.hsv = bundle.getFloatArray("color");
			super.onRestoreInstanceState(bundle.getParcelable("super"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putFloatArray("color", hsv);
		bundle.putParcelable("super", super.onSaveInstanceState());
		return bundle;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		int cx = width / 2;
		int cy = height / 2;
		// Integer shares of the width; height is not used because onMeasure keeps the view square.
		// For a width of 500: gap 25, border 10, triangle 20 and ring 50. That gives outerRadius
		// 250-10-20 = 220, innerRadius 170, centerRadius 145 and a 290 pixel disc bitmap.
		this.gapWidth = width * gapPercent / 100;
		this.borderWidth = width * borderPercent / 100;
        this.triangleSize = width * trianglePercent / 100;

        this.ringWidth = width * ringPercent / 100;

		outerRadius = (width / 2) - borderWidth - triangleSize;
		innerRadius = outerRadius - ringWidth;
		centerRadius = innerRadius - gapWidth;
		outerBorderRect.set(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy
						+ outerRadius);
        innerBorderRect.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy
                + innerRadius);
		wheelBitmap = createColorWheelBitmap(centerRadius * 2, centerRadius * 2);
		rotationMatrix = new Matrix();
		rotationMatrix.preRotate(270, width / 2, height / 2);
        colorRingPath.reset();
        valueRingPath.reset();
        // Arcs start at three o'clock and run clockwise for positive sweeps. The value path
        // therefore goes from the top round the right to the bottom and back along the inner edge,
        // mirroring the colour path.
        colorRingPath.arcTo(outerBorderRect, 270f, -180f);
        colorRingPath.arcTo(innerBorderRect, 90f, 180f);
        valueRingPath.arcTo(outerBorderRect, 270f, 180f);
        valueRingPath.arcTo(innerBorderRect, 90f, -180f);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Here cx and cy are offsets from the centre, not the centre itself.
			int cx = x - this.getWidth() / 2;
			int cy = y - this.getHeight() / 2;
			double d = Math.sqrt(cx * cx + cy * cy);
			// The angle gives hue and the distance over centerRadius gives saturation. For a touch
			// 72.5 pixels straight below the centre with centerRadius 145, atan2 is 90 degrees, so
			// hue is 270 and saturation 0.5.
			if (d <= centerRadius) {
				double angle = Math.atan2(cy, cx);
				float h = (float) (Math.toDegrees(angle) + 180);
				hsv[0] = h;
				float sat = (float) (d / centerRadius);
				sat = Math.max(0f, Math.min(1f, sat));
				hsv[1] = sat;
				invalidate();
			}
			else if (x >= this.getWidth() / 2 && d >= innerRadius){
			
				// With x at or right of centre, atan2 over π lies in -0.5 to 0.5, so adding 0.5
				// maps the top to 0 and the bottom to 1.
				double angle = Math.atan2(cy, cx) / Math.PI;
				double r = 0.5 + angle;
				r = Math.max(0, Math.min(1, r));
				hsv[2] = (float) r;
				invalidate();
			
			}
            if(listener != null){
                listener.onColorChanged(Color.HSVToColor(hsv));
            }
			break;
		}
		default:
			return super.onTouchEvent(event);
		}
		// Returning true for the down event keeps the following move events coming to this view.
		return true;
	}
	
	/**
	 * Writes into the existing hsv array without redrawing or notifying the listener; updateColor
	 * in the dialog follows it with invalidate.
	 */
	public void setColor(int color){
		Color.colorToHSV(color, hsv);
	}
}
