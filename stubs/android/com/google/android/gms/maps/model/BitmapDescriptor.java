// Stand-in for Maps' BitmapDescriptor: remembers the resource id or bitmap a marker icon came from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /**
     * Stand-in accessor: the resource id given to fromResource, or 0.
     */
    public int getResourceId() {
        return mResourceId;
    }

    /**
     * Stand-in accessor: the bitmap given to fromBitmap, or null.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
