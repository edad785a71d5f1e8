/*
 * Declares a synchronous GET on /get_tonos whose JSON body becomes a GetTonosResponse.
 */
package com.fendenix.tonosnotificaciones.webservices;

import com.fendenix.tonosnotificaciones.webservices.pojos.GetTonosResponse;

import retrofit.http.GET;

public interface ApiService {

    @GET("/get_tonos")
    GetTonosResponse getTonos();
}
