package vila.app.artgif.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

/**
 * Below API 11 there is no per-axis span, so both axes fall back to the combined span.
 */
public class ScaleGestureUtil {

    @TargetApi(11)
    public static float getScaleSpanX(ScaleGestureDetector detector) {
        if (Build.VERSION.SDK_INT >= 11) {
            return detector.getCurrentSpanX();
        } else {
            return detector.getCurrentSpan();
        }
    }

    @TargetApi(11)
    public static float getScaleSpanY(ScaleGestureDetector detector) {
        if (Build.VERSION.SDK_INT >= 11) {
            return detector.getCurrentSpanY();
        } else {
            return detector.getCurrentSpan();
        }
    }
}
