/*
 * Sends every request the app makes to its HTTP API and returns each outcome to a ConnCallback.
 * Each endpoint method builds a URL from the base address in IP, fills a params map with form
 * fields and, for authenticated calls, a headers map holding apiKey, then adds the request to the
 * ConnSingleton queue. Four builders create the requests: POST, GET (which moves params into the
 * query string), multipart Bitmap upload and multipart audio-file upload. All four attach the same
 * listener logic, which turns the outcome into one of the API_* codes and calls callback with that
 * code, the params map built for the request, and the JSON body or null. Volley delivers results
 * asynchronously, so a caller must act inside its callback, not after the endpoint method returns.
 */
package com.renlelia.app.controller._library.httpConnection;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.renlelia.app.model.localDB.Warning;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase cuenta con todos los metodos de comunicacion con el servidor del projecto.
 *
 * Si necesitas usar otro servidor y por tanto otra conexion, crea una nueva clase con el mismo esquema que esta (la misma estructura)
 * pero cambia los metodos que llaman al servidor
 */

public class ConnManager
{
    private static final String TAG = "ConnManager";
    // Dirección del servidor con el API
    private static String IP;
    static {
        // The base address is read once, when the class loads, from the system property api.url,
        // with a built-in default as fallback. Every endpoint URL below is this value plus a path,
        // so changing the property after the class has loaded has no effect.
        IP = System.getProperty("api.url", "https://api.service.example");
    }

    protected Context context;

    /**
     * Obtained from ConnSingleton.getInstance with the constructor's context. Every endpoint
     * method hands its request to this object's addToRequestQueue, so all traffic from this class
     * goes through it.
     */
    public ConnSingleton connSingleton;

    /**
     * Outcome codes passed as the first argument of ConnCallback.callback. Only API_OK comes from
     * a successful response; the others each match one Volley error type in the error listeners
     * below.
     */
    public static final int API_OK = 0;
    public static final int API_TIME_OUT = 1;
    public static final int API_NO_CONNECTION = 2;
    public static final int API_AUTH_FAILURE = 3;
    public static final int API_SERVER = 4;
    public static final int API_NETWORK = 5;
    public static final int API_PARSE = 6;

    /**
     * Only the queue lookup and the stored context happen here. No request is sent until an
     * endpoint method is called.
     */
    public ConnManager( Context context )
    {
        connSingleton = ConnSingleton.getInstance(context);
        this.context = context;
    }

    /**
     * The same params map is captured twice: it goes to ConnRequest, and it is passed back
     * unchanged in every callback, so the caller can tell which request a result belongs to. A
     * null headers map means the request's default headers are used.
     */
    public ConnRequest postRequest( String url, final HashMap<String, String> params, final ConnCallback connCallback, final Map<String, String> headers )
    {
        return new ConnRequest( Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        connCallback.callback(API_OK, params, response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Stays null unless the error carries a server body that parses as a JSON
                        // object, so callbacks must accept a null response on any non-OK code.
                        JSONObject result = null;

                        try
                        {
                            // Volley sets networkResponse only when the server actually answered.
                            // Errors such as a timeout or no connection usually have none, and
                            // result then stays null.
                            if( (error.networkResponse != null) )
                            {
                                // The raw body bytes are decoded as UTF-8 whatever charset the
                                // server declared. An unsupported-encoding exception here would
                                // fall through to the outer catch, and no callback would run.
                                String json = new String(error.networkResponse.data, "utf-8");
                                // An error body that is not valid JSON, such as an HTML error
                                // page, leaves result null; the code is still reported below.
                                try { result = new JSONObject(json); } catch (JSONException notJson) { result = null; }
                            }

                            // The tests run in order and the first match wins. In Volley,
                            // NoConnectionError is a subclass of NetworkError, so it has to be
                            // tested before NetworkError or it would be reported as API_NETWORK.
                            // An error that matches none of the six types reaches no callback at
                            // all.
                            if ( error instanceof TimeoutError )
                            {
                                connCallback.callback(API_TIME_OUT, params, result);
                            } else if( error instanceof NoConnectionError )
                            {
                                connCallback.callback(API_NO_CONNECTION, params, result);
                            } else if( error instanceof AuthFailureError )
                            {
                                connCallback.callback(API_AUTH_FAILURE, params, result);
                            } else if( error instanceof ServerError )
                            {
                                // A ServerError usually carries the server's response, so on this
                                // code the callback is the most likely to receive a parsed JSON
                                // error body.
                                connCallback.callback(API_SERVER, params, result);
                            } else if( error instanceof NetworkError )
                            {
                                connCallback.callback(API_NETWORK, params, result);
                            } else if( error instanceof ParseError )
                            {
                                // Raised when the request could not turn a response into the
                                // expected JSON. It is reported with API_PARSE and whatever body
                                // was parsed above.
                                connCallback.callback(API_PARSE, params, result);
                            }

                        // Si hubo una excepción al tagear el error se reseña
                        } catch (Exception e)
                        {
                            // This catch also covers exceptions thrown inside the caller's own
                            // callback, because the callbacks run inside the try block. Such
                            // exceptions are only printed and are not passed back to the caller.
                            e.printStackTrace();
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A non-null map replaces the parent's headers entirely rather than merging with
                // them. For example, the map holding only apiKey becomes the full header set for
                // that request.
                if(headers == null)
                    return super.getHeaders();
                else
                    return headers;
            }
        };
    }

    /**
     * Registration sends name, email, phone and password as four params and no apiKey header,
     * because no key exists yet at this point.
     */
    public void createAccount( String name, String email, String phone, String password, final ConnCallback connCallback )
    {
        String url = IP + "/api/account/register";

        HashMap<String, String> params = new HashMap<>();
        params.put( "name", name );
        params.put( "email", email );
        params.put( "phone", phone );
        params.put( "password", password );

        // A null headers value makes getHeaders fall back to the parent request's defaults.
        connSingleton.addToRequestQueue(postRequest( url, params, connCallback, null ));
    }

    /**
     * Posts only email and password, without headers. Any key the server returns arrives in the
     * JSON response given to the callback.
     */
    public void login( String email, String password, final ConnCallback connCallback )
    {
        String url = IP + "/api/login";

        HashMap<String, String> params = new HashMap<>();
        params.put( "email", email );
        params.put( "password", password );

        connSingleton.addToRequestQueue(postRequest( url, params, connCallback, null ));
    }

    /**
     * Same request as login, except that the request object is tagged with operation before it is
     * queued.
     */
    public void loginWithTag( String email, String password, String operation, final ConnCallback connCallback )
    {
        String url = IP + "/api/login";

        HashMap<String, String> params = new HashMap<>();
        params.put( "email", email );
        params.put( "password", password );

        ConnRequest loginRequest = postRequest( url, params, connCallback, null );
        // The tag must be set before the request is queued. Volley can then cancel every queued
        // request that shares the tag, for example all pending logins for one operation.
        loginRequest.setTag(operation);

        connSingleton.addToRequestQueue(loginRequest);
    }

    /**
     * Sends only the email. The authCode used by changePassword is obtained through a separate
     * channel, not through this response path.
     */
    public void sendEmailAuthCode( String email, final ConnCallback connCallback )
    {
        String url = IP + "/api/account/email/auth/code";

        HashMap<String, String> params = new HashMap<>();
        params.put( "email", email );

        connSingleton.addToRequestQueue(postRequest( url, params, connCallback, null));
    }

    /**
     * The authCode goes in the same form body as the new password, alongside the email that
     * identifies the account.
     */
    public void changePassword( String email, String password, String authCode, final ConnCallback connCallback )
    {
        String url = IP + "/api/account/change/password";

        HashMap<String, String> params = new HashMap<>();
        params.put( "email", email );
        params.put( "password", password );
        params.put( "authCode", authCode );

        connSingleton.addToRequestQueue(postRequest( url, params, connCallback, null ));
    }

    /**
     * Here the token arrives as accessToken but is sent under the same apiKey header name the
     * other authenticated methods use. The body always holds termsAccepted set to "1".
     */
    public void sendTermsAccepted( String accessToken, final ConnCallback connCallback )
    {
        Log.i( "DEBUG","AccessToken: [redacted]" );
        String url = IP + "/api/user/terms/accepted";

        HashMap<String, String> params = new HashMap<>();
        params.put( "termsAccepted", "1" );

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", accessToken );

        connSingleton.addToRequestQueue(postRequest( url, params, connCallback, headers ));
    }

    /**
     * The region goes into the URL path, while type, address, coordinates and description go into
     * the form body. A null type string would throw NullPointerException in the switch before any
     * request is built.
     */
    public void sendWarning( String apiKey, String region, String type, String address, double lat, double lng, String description, final ConnCallback connCallback )
    {
        String url = IP + "/api/user/warning/" + region;

        HashMap<String, String> params = new HashMap<>();
        int typeCode;
        // Maps the type word to its numeric code. For example, "radar" gives 1 and "theft" gives
        // 3, while any word outside the five listed, or one with different letter case, gives -1.
        switch ( type )
        {
            case "control": typeCode = 0; break;
            case "radar": typeCode = 1; break;
            case "helicopter": typeCode = 2; break;
            case "theft": typeCode = 3; break;
            case "incidence": typeCode = 4; break;
            default: typeCode = -1; break;
        }
        switch ( typeCode )
        {
            case 0: typeCode = 0; break;
            case 1: typeCode = 1; break;
            case 2: typeCode = 2; break;
            case 3: typeCode = 3; break;
            case 4: typeCode = 4; break;
            default: typeCode = -1; break;
        }
        // The body always carries a numeric string: "0" to "4", or "-1" for an unknown type.
        params.put( "type", String.valueOf(typeCode) );
        params.put( "address", address );
        // String.valueOf on a double uses Java's standard formatting. For example, 40.5 becomes
        // "40.5", but 0.0001 becomes "1.0E-4", and that string is what the server receives.
        params.put( "lat", String.valueOf(lat) );
        params.put( "lng", String.valueOf(lng) );
        params.put( "description", description );

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * The body is empty, so the warning token in the admin path and the apiKey header carry the
     * whole request.
     */
    public void deleteWarning( String token, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/admin/warning/" + token + "/delete";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * Same shape as deleteWarning: empty body, token in the path and the apiKey header. Only the
     * path suffix is different.
     */
    public void validateWarning( String token, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/warning/" + token + "/validation";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * Another empty-body POST that differs from validateWarning only in its final path segment.
     */
    public void finishWarning( String token, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/warning/" + token + "/finished";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * The int type is sent as its decimal string in the body. No mapping or range check is done
     * here, so any value, including a negative one, reaches the server as given.
     */
    public void spamWarning( String token, String apiKey, int type, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        params.put( "type", String.valueOf(type) );
        String url = IP + "/api/user/warning/" + token + "/spam";


        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * The comment text goes in the body and the warning token at the end of the path.
     */
    public void sendCommentByWarning( String token, String apiKey, String comment, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        params.put( "comment", comment );
        String url = IP + "/api/user/comment/" + token;

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * Sends only name and phone. The account is selected by the apiKey header, not by any
     * identifier in the body.
     */
    public void updateProfile( String apiKey, String name, String phone, final ConnCallback connCallback  )
    {
        HashMap<String, String> params = new HashMap<>();
        params.put( "name", name );
        params.put( "phone", phone );
        String url = IP + "/api/user/person";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * This method and the two after it share one pattern: an empty body, the warning token in an
     * admin path, and a final segment that selects which part of the warning is removed.
     */
    public void deleteWarningDescription( String warningDBToken, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/admin/warning/" + warningDBToken + "/delete/description";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    public void deleteWarningPhoto( String warningDBToken, String apiKey, final ConnCallback connCallback  )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/admin/warning/" + warningDBToken + "/delete/photo";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    public void deleteWarningAudio( String warningDBToken, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/admin/warning/" + warningDBToken + "/delete/audio";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * Same admin pattern, keyed by a comment token instead of a warning token.
     */
    public void deleteComment( String commentDBToken, String apiKey, final ConnCallback connCallback  )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/admin/comment/" + commentDBToken + "/delete";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * Targets the author of the warning rather than the warning itself. The comment-based method
     * after it does the same starting from a comment token.
     */
    public void deleteProfilePhotoByWarning( String warningDBToken, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/admin/warning/" + warningDBToken + "/delete/author/photo";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    public void deleteProfilePhotoByComment( String commentDBToken, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/admin/comment/" + commentDBToken + "/delete/author/photo";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * The status int is sent as its decimal string, with no range check here.
     */
    public void changeAuthorStatusByWarning( String warningDBToken, String apiKey, int status, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        params.put( "status", String.valueOf(status) );

        String url = IP + "/api/user/admin/warning/" + warningDBToken + "/change/author/status";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * Same as changeAuthorStatusByWarning, but reached through a comment token.
     */
    public void changeAuthorStatusByComment( String commentDBToken, String apiKey, int status, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        params.put( "status", String.valueOf(status) );

        String url = IP + "/api/user/admin/comment/" + commentDBToken + "/change/author/status";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * Both values are trimmed before they are put into the body, so " north " is sent as "north".
     * A null region or warning throws NullPointerException here, and no request is made.
     */
    public void notificationReady( String region, String warning, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        params.put( "region", region.trim() );
        params.put( "warning", warning.trim() );
        String url = IP + "/api/user/notification";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }

    /**
     * Removes the caller's own profile photo. Unlike the admin deletes, the account is identified
     * only by the apiKey header.
     */
    public void deleteProfilePhoto( String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>( );
        String url = IP + "/api/user/person/delete/photo";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postRequest( url, params, connCallback, headers ) );
    }


    /**
     * Los parametros en un GET se pasan por el URL del request con ? y separados por &
     */
    public ConnRequest getRequest(String url, final HashMap<String, String> params, final ConnCallback connCallback, final Map<String, String> headers )
    {
        // GET requests send no body, so null is passed in place of params, and params is instead
        // encoded into the URL by getParams. The callback still receives the original map.
        return new ConnRequest( Request.Method.GET, url + getParams(params), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        connCallback.callback(API_OK, params, response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        JSONObject result = null;

                        try
                        {
                            // Same classification as in postRequest. The result is null unless a
                            // server body parses as JSON, and an error type outside the six listed
                            // reaches no callback.
                            if( (error.networkResponse != null) )
                            {
                                String json = new String(error.networkResponse.data, "utf-8");
                                try { result = new JSONObject(json); } catch (JSONException notJson) { result = null; }
                            }

                            // NoConnectionError is again tested before NetworkError, because in
                            // Volley it is a subclass of NetworkError.
                            if ( error instanceof TimeoutError )
                            {
                                connCallback.callback(API_TIME_OUT, params, result);
                            } else if( error instanceof NoConnectionError )
                            {
                                connCallback.callback(API_NO_CONNECTION, params, result);
                            } else if( error instanceof AuthFailureError )
                            {
                                connCallback.callback(API_AUTH_FAILURE, params, result);
                            } else if( error instanceof ServerError )
                            {
                                connCallback.callback(API_SERVER, params, result);
                            } else if( error instanceof NetworkError )
                            {
                                connCallback.callback(API_NETWORK, params, result);
                            } else if( error instanceof ParseError )
                            {
                                connCallback.callback(API_PARSE, params, result);
                            }

                            // Si hubo una excepción al tagear el error se reseña
                        } catch (Exception e)
                        {
                            // Exceptions thrown by the caller's callback are also swallowed here,
                            // because the callback runs inside the try block.
                            e.printStackTrace();
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // En caso de que se necesite enviar cabeceras en la petición
                if(headers == null)
                    return super.getHeaders();
                else
                    return headers;
            }
        };
    }

    /**
     * Permite armar el String de los parametros a enviar en una petición GET a partir de un HashMap
     * @param params HashMap
     * @return String con los parámetros a enviar en una petición GET, empezando por "?"
     */
    private String getParams( HashMap<String, String> params )
    {
        // Builds the pairs in HashMap iteration order, which is not insertion order. Keys and
        // values are joined exactly as given, with no URL encoding.
        String sParams = "";
        if( params != null ) {
            for ( Map.Entry<String, String> e : params.entrySet() ) {
                // Puts "&" only between pairs. For example, {a=1, b=2} gives "a=1&b=2", and a
                // single entry gives no separator.
                if ( sParams.length() != 0 ) {
                    sParams += "&";
                }
                sParams += e.getKey() + "=" + e.getValue();
            }
        }
        // The "?" is always prepended. A null or empty map yields just "?", so every GET endpoint
        // below, which all pass an empty map, requests a URL ending in "?".
        return "?" + sParams;
    }

    /**
     * The date and region name are spliced raw into the path, so their format must match what the
     * server expects for these segments. The query part stays empty.
     */
    public void getWarningByRegionAndDate( String apiKey,String date, String regionName, final ConnCallback connCallback )
    {
        String url = IP + "/api/user/warnings/" + regionName + "/date/" + date;

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( getRequest( url, params, connCallback, headers ) );
    }

    /**
     * This method and the GET methods after it share one pattern: an empty params map, path
     * segments taken from the arguments, and the apiKey header as the only credential.
     */
    public void getPoiTypes( String apiKey, String regionName, final ConnCallback connCallback )
    {
        String url = IP + "/api/user/poi/" + regionName + "/types";

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( getRequest( url, params, connCallback, headers ) );
    }

    /**
     * Returns the points of interest for one region, with the region name as the last path
     * segment.
     */
    public void getPois( String apiKey, String regionName,  final ConnCallback connCallback )
    {
        String url = IP + "/api/user/pois/" + regionName;

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( getRequest( url, params, connCallback, headers ) );
    }

    /**
     * Same region path as getPois, with a final "/active" segment.
     */
    public void getActivePoisIds( String apiKey, String regionName,  final ConnCallback connCallback )
    {
        String url = IP + "/api/user/pois/" + regionName + "/active";

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( getRequest( url, params, connCallback, headers ) );
    }

    /**
     * The path has no arguments, so the apiKey header alone decides whose roles are returned.
     */
    public void getUserRoles( String apiKey, final ConnCallback connCallback )
    {
        String url = IP + "/api/user/roles";

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( getRequest( url, params, connCallback, headers ) );
    }

    /**
     * GET on the same warning path that the POST actions extend with suffixes such as
     * "/validation".
     */
    public void getWarningById( String token, String apiKey, final ConnCallback connCallback )
    {
        String url = IP + "/api/user/warning/" + token;

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( getRequest( url, params, connCallback, headers ) );
    }

    /**
     * Requests all comments for a warning, using the warningId string as the path segment.
     */
    public void getCommentsByWarningId( String warningId, String apiKey, final ConnCallback connCallback )
    {
        String url = IP + "/api/user/comments/" + warningId ;

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( getRequest( url, params, connCallback, headers ) );
    }

    /**
     * The path segment comes from warning.getWarningToken() through String.valueOf, which turns
     * any value type into text. A null warning throws NullPointerException before the request is
     * built.
     */
    public void getCommentsByWarningAndDate( Warning warning, String date, String apiKey, final ConnCallback connCallback )
    {
        String url = IP + "/api/user/comments/" + String.valueOf(warning.getWarningToken()) + "/date/" + date;

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( getRequest( url, params, connCallback, headers ) );
    }

    /**
     * Uses the same path that updateProfile posts to. The HTTP method alone tells reading the
     * profile apart from updating it.
     */
    public void getPerson( String apiKey, final ConnCallback connCallback )
    {
        String url = IP + "/api/user/person";

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( getRequest( url, params, connCallback, headers ) );
    }

    /**
     * Looks up content for a region, with the region name as the last path segment.
     */
    public void getAdversatingByRegion( String apiKey, String region, final ConnCallback connCallback )
    {
        String url = IP + "/api/user/pub/" + region;

        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( getRequest( url, params, connCallback, headers ) );
    }

    /**
     * Unlike postRequest, params is not passed to the request; only the Bitmap and the URL are.
     * The map is kept only so it can be returned to the callback.
     */
    public ConnMultiPartRequestBitmap postMultiPartRequestFromBitmap( String url, final Bitmap imgFile, final HashMap<String, String> params, final ConnCallback connCallback, final Map<String, String> headers )
    {
        // ConnMultiPartRequestBitmap takes the Bitmap as its payload. The listeners below repeat
        // the same code mapping as the POST and GET builders.
        return new ConnMultiPartRequestBitmap( url, imgFile,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        connCallback.callback(API_OK, params, response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        JSONObject result = null;

                        try
                        {
                            // When there is no server response, or its body is not JSON, result
                            // stays null.
                            if( (error.networkResponse != null) )
                            {
                                String json = new String(error.networkResponse.data, "utf-8");
                                try { result = new JSONObject(json); } catch (JSONException notJson) { result = null; }
                            }

                            // Same order as the other builders: NoConnectionError is checked
                            // before its parent class NetworkError.
                            if ( error instanceof TimeoutError )
                            {
                                connCallback.callback(API_TIME_OUT, params, result);
                            } else if( error instanceof NoConnectionError )
                            {
                                connCallback.callback(API_NO_CONNECTION, params, result);
                            } else if( error instanceof AuthFailureError )
                            {
                                connCallback.callback(API_AUTH_FAILURE, params, result);
                            } else if( error instanceof ServerError )
                            {
                                connCallback.callback(API_SERVER, params, result);
                            } else if( error instanceof NetworkError )
                            {
                                connCallback.callback(API_NETWORK, params, result);
                            } else if( error instanceof ParseError )
                            {
                                connCallback.callback(API_PARSE, params, result);
                            }

                            // Si hubo una excepción al tagear el error se reseña
                        } catch (Exception e)
                        {
                            // Exceptions from the classification or from the caller's callback end
                            // here and are only printed.
                            e.printStackTrace();
                        }
                    }
                }
        ){
            // Headers override the parent class's headers in the same way as postRequest: a
            // non-null map is used on its own.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if(headers == null)
                    return super.getHeaders();
                else
                    return headers;
            }
        };
    }

    /**
     * The map image, the warning photo and the profile photo all go through the same Bitmap
     * upload. They differ only in the URL path.
     */
    public void sendWarningMap( Bitmap bitmap, String warningDBToken, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        // The uploadType=formData query is part of the fixed URL string, while the warning token
        // goes into the path before it.
        String url = IP + "/api/user/warning/" + warningDBToken + "/map?uploadType=formData";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postMultiPartRequestFromBitmap( url, bitmap, params, connCallback, headers ) );
    }

    /**
     * Same as sendWarningMap, except that the final path segment before the query is "photo".
     */
    public void sendWarningPhoto( Bitmap bitmap, String warningDBToken, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/warning/" + warningDBToken + "/photo?uploadType=formData";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postMultiPartRequestFromBitmap( url, bitmap, params, connCallback, headers ) );
    }

    /**
     * The profile photo needs no token in the path. The apiKey header alone identifies the
     * account.
     */
    public void sendProfilePhoto( Bitmap bitmap, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/person/photo?uploadType=formData";

        HashMap<String, String> headers = new HashMap<>();
        headers.put( "apiKey", apiKey );

        connSingleton.addToRequestQueue( postMultiPartRequestFromBitmap( url, bitmap, params, connCallback, headers ) );
    }

    /**
     * The audio is passed to the request as a file path, not as bytes, so the file must still
     * exist when the queued request runs. As with the Bitmap builder, params goes only to the
     * callback.
     */
    public ConnMultiPartRequestAudioFile postMultiPartRequestFromAudioFile( final String url, final String filePath, final HashMap<String, String> params, final ConnCallback connCallback, final Map<String, String> headers )
    {
        // ConnMultiPartRequestAudioFile receives the URL and file path. The listeners follow the
        // same outcome-to-code mapping as the other builders.
        return new ConnMultiPartRequestAudioFile( url, filePath,
            new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                connCallback.callback(API_OK, params, response);
            }
        },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    JSONObject result = null;

                    try
                    {
                        // When there is no server response, or its body is not JSON, result stays
                        // null.
                        if( (error.networkResponse != null) )
                        {
                            String json = new String(error.networkResponse.data, "utf-8");
                            try { result = new JSONObject(json); } catch (JSONException notJson) { result = null; }
                        }

                        // Classification order matches the other builders, so no-connection
                        // failures are reported as API_NO_CONNECTION rather than API_NETWORK.
                        if ( error instanceof TimeoutError )
                        {
                            connCallback.callback(API_TIME_OUT, params, result);
                        } else if( error instanceof NoConnectionError )
                        {
                            connCallback.callback(API_NO_CONNECTION, params, result);
                        } else if( error instanceof AuthFailureError )
                        {
                            connCallback.callback(API_AUTH_FAILURE, params, result);
                        } else if( error instanceof ServerError )
                        {
                            connCallback.callback(API_SERVER, params, result);
                        } else if( error instanceof NetworkError )
                        {
                            connCallback.callback(API_NETWORK, params, result);
                        } else if( error instanceof ParseError )
                        {
                            connCallback.callback(API_PARSE, params, result);
                        }

                        // Si hubo una excepción al tagear el error se reseña
                    } catch (Exception e)
                    {
                        // Any failure while decoding, classifying or running the callback is only
                        // printed. The caller gets no further notice.
                        e.printStackTrace();
                    }
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if(headers == null)
                    return super.getHeaders();
                else
                    return headers;
            }
        };
    }

    /**
     * The audio upload follows the same URL pattern as the photo and map uploads, with "audio" as
     * the final path segment.
     */
    public void sendWarningAudio( String filePath, String warningDBToken, String apiKey, final ConnCallback connCallback )
    {
        HashMap<String, String> params = new HashMap<>();
        String url = IP + "/api/user/warning/" + warningDBToken + "/audio?uploadType=formData";

        HashMap<String, String> headers = new HashMap<>();
        headers.put("apiKey", apiKey);

        // Only queues the upload. The result reaches connCallback later, with an empty params map.
        connSingleton.addToRequestQueue( postMultiPartRequestFromAudioFile( url, filePath, params, connCallback, headers ));
    }
}
