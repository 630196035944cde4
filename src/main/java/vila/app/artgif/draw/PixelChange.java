/*
 * One pixel's new colour at integer coordinates, held as a float point.
 */
package vila.app.artgif.draw;

import android.graphics.PointF;

public class PixelChange {
    public PointF point;
    public int color;
    public PixelChange(int _x, int _y, int col) {
        point = new PointF(_x, _y);
        color = col;
    }
}
