// Stand-in for Mobile Vision's Face: a detected face's box.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public final class Face {

    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;

    /**
     * Library Face also carries id, angles, landmarks, probabilities.
     */
    public Face(PointF position, float width, float height) {
        mPosition = position;
        mWidth = width;
        mHeight = height;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
