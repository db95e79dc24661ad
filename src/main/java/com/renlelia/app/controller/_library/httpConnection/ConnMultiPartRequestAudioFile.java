/*
 * Sends a local audio recording to the server as a multipart POST, and the JSON answer reaches the
 * listener through ConnRequest. Volley reads the Content-Type header and the body from the two
 * overrides, and the body is built by ConnRequest.multipartBody.
 */
package com.renlelia.app.controller._library.httpConnection;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Uploads the recorded audio file at filePath as the file part of a multipart POST.
 */
public class ConnMultiPartRequestAudioFile extends ConnRequest {

    /**
     * Fixed once per request, so the Content-Type header and the body delimiters carry the same
     * value.
     */
    private final String boundary = "renlelia" + System.currentTimeMillis();
    private final String filePath;

    public ConnMultiPartRequestAudioFile(String url, String filePath, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, null, listener, errorListener);
        this.filePath = filePath;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            File audio = new File(filePath);
            // The whole file is read into memory when Volley asks for the body, and ".m4a" is
            // added to the file's own name, so "rec" is sent as "rec.m4a".
            return multipartBody(boundary, audio.getName() + ".m4a", "audio/mp4", Files.readAllBytes(audio.toPath()));
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so a missing or unreadable file is wrapped
            // in one and the request fails through the error listener.
            throw new AuthFailureError("Audio file not readable: " + filePath, e);
        }
    }
}
