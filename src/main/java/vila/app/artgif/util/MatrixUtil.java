/*
 * Applies an android Matrix to points by hand. The matrix's nine values become a row-major 3x3
 * array, which is multiplied by the column vector (x, y, w).
 */
package vila.app.artgif.util;

import android.graphics.Matrix;

public class MatrixUtil {

    public static HomogeneousPoint transformPoint(Matrix matrix, HomogeneousPoint point) {
        float[] ar = new float[9];
        matrix.getValues(ar);
        float[][] ms = new float[3][3];
        ms[0] = new float[]{ar[0], ar[1], ar[2]};
        ms[1] = new float[]{ar[3], ar[4], ar[5]};
        ms[2] = new float[]{ar[6], ar[7], ar[8]};
        float[][] pts = new float[3][1];
        pts[0] = new float[]{point.x};
        pts[1] = new float[]{point.y};
        pts[2] = new float[]{point.w};
        ms = multiplyMatrices(ms, pts);
        // Only the first two result rows are kept, so w in the returned point is back to 1.
        // Example: a translation by (10, 5) applied to (2, 3) gives (12, 8).
        return new HomogeneousPoint(ms[0][0], ms[1][0]);
    }

    public static float[] transformCoords(Matrix matrix, float x, float y) {
        HomogeneousPoint ret = transformPoint(matrix, new HomogeneousPoint(x, y));
        return new float[]{ret.x, ret.y};
    }

    public static float[][] multiplyMatrices(float[][] A, float[][] B) {
        int mA = A.length;
        int nA = A[0].length;
        int mB = B.length;
        int nB = B[0].length;

        // The product needs A's column count to equal B's row count. For a 3x3 times a 3x1 that
        // count is 3.
        if (nA != mB) throw new IllegalArgumentException("A:Rows: " + nA + " did not match B:Columns " + mB + ".");

        float[][] C = new float[mA][nB];
        for (int i = 0; i < mA; i++)
            for (int j = 0; j < nB; j++)
                C[i][j] = 0;

        for (int i = 0; i < mA; i++) { // aRow
            for (int j = 0; j < nB; j++) { // bColumn
                for (int k = 0; k < nA; k++) // aColumn
                    C[i][j] += A[i][k] * B[k][j];
            }
        }

        return C;
    }
}
