package com.lanberen.siga.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view with an angle in degrees (360 is a full circle). CircleAngleAnimation turns it by
 * changing the angle.
 */
public class Circle extends View {

    private float angle;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }
}
