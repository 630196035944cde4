/*
 * A 2D point whose homogeneous weight w starts at 1, ready for MatrixUtil.
 */
package vila.app.artgif.util;

public class HomogeneousPoint {
    public float x;
    public float y;
    public float w = 1;

    public HomogeneousPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
