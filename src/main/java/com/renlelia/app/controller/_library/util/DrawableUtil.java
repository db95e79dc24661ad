/*
 * bitmapFromUrl blocks on an HttpURLConnection and feeds the other download helpers, which scale
 * the result to fit a box and may wrap it in a Drawable. handleSamplingAndRotationBitmap opens the
 * content Uri three times: for its bounds, for a sampled decode, and for its EXIF orientation tag.
 */
package com.renlelia.app.controller._library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image helpers: downloads (to be run off the main thread), scaling and cropping, and reading a
 * picked or shot photo at a workable size and the right way up.
 */
public class DrawableUtil {

    /**
     * Target for the longer side of decoded photos: sampling stops once halving again would drop
     * below it.
     */
    private static final int MAX_PHOTO_SIDE = 1024;

    public static Bitmap bitmapFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // Gives null, not an exception, when the bytes are not an image the platform can
            // decode.
            return BitmapFactory.decodeStream(in);
        } finally {
            // Runs even when reading fails, so the connection is released on every path.
            connection.disconnect();
        }
    }

    /**
     * Downloads the image and scales it down, keeping its proportions, to fit maxWidth x maxHeight.
     */
    public static Bitmap bitmapFromUrlMaxSize(String url, int maxWidth, int maxHeight) throws IOException {
        Bitmap bitmap = bitmapFromUrl(url);
        // A null bitmap passes through, and images already inside the box come back unchanged, so
        // this only ever scales down.
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight))
            return bitmap;
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Fitting 2000x1000 into 500x500 gives a scale of min(0.25, 0.5) = 0.25 and a result of
        // 500x250. Math.max keeps very thin images at least one pixel, so 4000x2 gives 500x1
        // rather than 500x0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static Drawable drawableFromUrlMaxSize(Context context, String url, int maxWidth, int maxHeight) throws IOException {
        return new BitmapDrawable(context.getResources(), bitmapFromUrlMaxSize(url, maxWidth, maxHeight));
    }

    /**
     * Crops the centred square out of the bitmap.
     */
    public static Bitmap rectangleToSquareCenter(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A 400x300 bitmap gives a side of 300, taken from x 50, y 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    /**
     * Decodes the image at uri sampled down to about MAX_PHOTO_SIDE pixels and turned as its EXIF
     * orientation says.
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and allocates no pixel memory.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        // Steps in powers of two. For 4000x3000, 4000/2 = 2000 carries on and 4000/4 = 1000 stops,
        // so inSampleSize is 2 and the decode is about 2000x1500. Images under 2048 on their
        // longer side decode at full size, and if the bounds pass failed, outWidth is -1 and the
        // loop does not run.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_PHOTO_SIDE)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;

        Bitmap bitmap;
        // Each pass reopens the Uri because the previous stream has been read to its end.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // Also catches a failed bounds pass, which decodes to null here.
        if (bitmap == null)
            throw new IOException("Not an image: " + uri);

        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        // Only the three plain rotations are handled, and mirrored or other orientation values
        // leave the bitmap as decoded.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotates into a new, filtered bitmap, and a turn of 90 or 270 swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
