/*
 * Animates a Circle's angle from its value at construction to a target angle, setting the blended
 * angle and requesting layout on each frame.
 */
package com.lanberen.siga.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanberen.siga.ui.views.Circle;

public class CircleAngleAnimation extends Animation {

    private Circle circle;

    private float oldAngle;
    private float newAngle;

    public CircleAngleAnimation(Circle circle, int newAngle) {
        this.oldAngle = circle.getAngle();
        this.newAngle = newAngle;
        this.circle = circle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {

        // Linear blend: old 0, new 360 and interpolatedTime 0.25 give 90.
        float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);

        circle.setAngle(angle);
        circle.requestLayout();
    }
}
