package com.renlelia.app.controller._library.httpConnection;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Clase base para retornar los resultados de manera asincrona
 */

public abstract class ConnCallback
{
    /**
     * Recibe el código de resultado de ConnManager, los parámetros enviados y la respuesta del servidor
     */
    public void callback( int code, HashMap<String, String> params, JSONObject response) {};
}
