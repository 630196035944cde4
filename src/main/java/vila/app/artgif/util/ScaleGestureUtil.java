/*
 * Returns the horizontal and vertical finger spans of a pinch. On older platforms both axes fall
 * back to the single overall span.
 */
package vila.app.artgif.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class ScaleGestureUtil {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getScaleSpanX(ScaleGestureDetector detector) {
        // Per-axis spans exist only from Honeycomb on; @TargetApi lets these calls pass lint in
        // the guarded branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return detector.getCurrentSpanX();
        } else {
            return detector.getCurrentSpan();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getScaleSpanY(ScaleGestureDetector detector) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return detector.getCurrentSpanY();
        } else {
            return detector.getCurrentSpan();
        }
    }
}
