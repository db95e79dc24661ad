// Stand-in for Mobile Vision's Frame: the image handed to a detector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public final class Frame {

    private final Bitmap mBitmap;

    private Frame(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public static final class Builder {
        private Bitmap mBitmap;

        public Builder setBitmap(Bitmap image) {
            mBitmap = image;
            return this;
        }

        /**
         * Builds even without a bitmap; the library throws IllegalStateException.
         */
        public Frame build() {
            return new Frame(mBitmap);
        }
    }
}
