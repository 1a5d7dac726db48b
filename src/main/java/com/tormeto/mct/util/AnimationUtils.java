/*
 * Plays the bounce animation resource on a view, using a custom bounce interpolator built from two
 * fixed numbers.
 */
package com.tormeto.mct.util;

import android.view.View;
import android.view.animation.Animation;

import com.tormeto.mct.R;

public class AnimationUtils {
    public static void startBounceAnimation(View v) {
        Animation enterAnim = android.view.animation.AnimationUtils.loadAnimation(
                v.getContext(),
                R.anim.bounce );
        com.tormeto.mct.model.ui.BounceInterpolator bounceInterpolator =
                new com.tormeto.mct.model.ui.BounceInterpolator(0.2, 20);
        // Setting the interpolator after loading replaces any interpolator the resource itself
        // declares.
        enterAnim.setInterpolator(bounceInterpolator);
        v.startAnimation( enterAnim );
    }

}
