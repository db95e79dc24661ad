/*
 * Sends an in-memory bitmap to the server as a multipart POST and passes the JSON answer to the
 * listener. The JPEG bytes are made when Volley asks for the body, then wrapped by
 * ConnRequest.multipartBody.
 */
package com.renlelia.app.controller._library.httpConnection;

import android.graphics.Bitmap;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Uploads a bitmap, compressed as JPEG, as the file part of a multipart POST.
 */
public class ConnMultiPartRequestBitmap extends ConnRequest {

    /**
     * Fixed at construction, so the Content-Type header and the body delimiters carry the same
     * value.
     */
    private final String boundary = "renlelia" + System.currentTimeMillis();
    private final Bitmap bitmap;

    public ConnMultiPartRequestBitmap(String url, Bitmap bitmap, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, null, listener, errorListener);
        this.bitmap = bitmap;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Quality is 90 of 100, and the file part is always named image.jpg, whatever the source.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, image);
        return multipartBody(boundary, "image.jpg", "image/jpeg", image.toByteArray());
    }
}
