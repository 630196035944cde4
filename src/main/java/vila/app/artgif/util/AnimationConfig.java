/*
 * Builds animation settings: enabled by default, a decelerating interpolator, and the platform's
 * short animation duration read from system resources at construction.
 */
package vila.app.artgif.util;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class AnimationConfig {
    private boolean enabled = true;
    private int duration;
    private Interpolator interpolator = new DecelerateInterpolator();

    public AnimationConfig(Context context) {
        duration = context.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
    }
}
