/*
 * Animates a view's height from one value to another, fading the view in while it grows and out
 * while it shrinks.
 */
package taldato.dianbao.taldato;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAppearAnimation extends Animation {
    protected final View view;
    protected final int originalHeight;
    protected float perValue;

    public HeightAppearAnimation(View view, int fromHeight, int toHeight) {
        this.view = view;
        this.originalHeight = fromHeight;
        this.perValue = toHeight - fromHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Height at time t is fromHeight + (toHeight - fromHeight) * t; for example, 0 to 200
        // gives 100 at t = 0.5.
        view.getLayoutParams().height = (int) (originalHeight + perValue
                * interpolatedTime);
        // Growing fades in from 0 to 1. Shrinking or no change fades out, for example alpha 0.75
        // at t = 0.25.
        if (perValue > 0.f){
            view.setAlpha(interpolatedTime);
        }else {
            view.setAlpha(1-interpolatedTime);
        }
        view.requestLayout();
    }


    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
