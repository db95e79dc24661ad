/*
 * Base Volley request for the app's API: it turns each answer body into a JSONObject on Volley's
 * parsing thread and hands it to the listener. It sends an optional parameter map as Volley's
 * default form body. It also gives the upload subclasses a builder for a multipart body with one
 * file.
 */
package com.renlelia.app.controller._library.httpConnection;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose POST parameters travel as a form body and whose answer is a JSON object.
 */
public class ConnRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;
    private final HashMap<String, String> params;

    public ConnRequest(int method, String url, HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley's default getBody form-encodes this map, while the multipart subclasses pass null
        // here and build their own body instead.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset named in the Content-Type header, and falls back to UTF-8 when none
            // is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException | JSONException e) {
            // An answer that is not a JSON object, or that names an unknown charset, becomes a
            // ParseError for the error listener and never reaches the listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Gets only answers that parsed successfully.
        listener.onResponse(response);
    }

    /**
     * Builds a multipart/form-data body holding one file part, for the upload requests.
     */
    protected static byte[] multipartBody(String boundary, String fileName, String mimeType, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // With boundary "b1" and file "a.jpg", the body is "--b1", the part headers for field name
        // file, a blank line and the raw bytes. It ends with "\r\n--b1--\r\n", and the trailing
        // dashes close the message.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n";
        body.write(head.getBytes(StandardCharsets.UTF_8), 0, head.length());
        body.write(data, 0, data.length);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        body.write(tail, 0, tail.length);
        return body.toByteArray();
    }
}
