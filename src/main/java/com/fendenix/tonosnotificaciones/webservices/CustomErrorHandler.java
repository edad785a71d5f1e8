/*
 * Logs the HTTP status of a failed request, only when a response exists, and hands back the
 * original error unchanged.
 */
package com.fendenix.tonosnotificaciones.webservices;

import android.util.Log;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CustomErrorHandler implements ErrorHandler {
    @Override
    public Throwable handleError(RetrofitError cause) {
        Response r = cause.getResponse();
        // Network failures carry no response, so they log nothing.
        if (r != null)
            Log.v("MIA", "HUBO UN ERROR EN UN REQUEST: " + r.getStatus());
        return cause;
    }
}
