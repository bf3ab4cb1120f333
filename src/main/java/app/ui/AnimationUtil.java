/*
 * Builds 300 ms view animations that keep their final frame once they end, so the animated view
 * stays at the end state and does not snap back to the start.
 */
package app.ui;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimationUtil {

    public static Animation createFadeInAnimation() {
        Animation animation = new AlphaAnimation(0F, 1F);
        animation.setDuration(300L);
        // The accelerate curve starts slowly and speeds up, so the view stays nearly transparent
        // early and becomes visible near the end.
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        return animation;
    }

    public static Animation createScaleAnimation(float fromX, float toX, float fromY, float toY,
                                                 int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        // Pivot types are Animation constants: with RELATIVE_TO_SELF, a pivot value of 0.5 scales
        // about the view's centre.
        Animation animation = new ScaleAnimation(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue);
        animation.setDuration(300L);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        return animation;
    }
}
