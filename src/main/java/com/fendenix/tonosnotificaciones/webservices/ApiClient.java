/*
 * Builds a Retrofit REST client over OkHttp and offers one blocking call that fetches the tone
 * list. The constructor sets one-minute read and connect timeouts, full request and response
 * logging and CustomErrorHandler, then creates the ApiService proxy that getTonosResponse
 * delegates to.
 */
package com.fendenix.tonosnotificaciones.webservices;

import com.squareup.okhttp.OkHttpClient;
import com.fendenix.tonosnotificaciones.webservices.pojos.GetTonosResponse;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

public class ApiClient{ 

    private ApiService apiService;
    private static final String BASE_URL = "https://service.example/api_tonos/api";

    public ApiClient() {
        OkHttpClient mOkHttp = new OkHttpClient();
        mOkHttp.setReadTimeout(1, TimeUnit.MINUTES);
        mOkHttp.setConnectTimeout(1, TimeUnit.MINUTES);

        RestAdapter mRestAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)

                // The system property tonos.api.url points the app at another server, such as the
                // stand-in in stubs/servicio.
                .setEndpoint(System.getProperty("tonos.api.url", BASE_URL))
                .setClient(new OkClient(mOkHttp)).setErrorHandler(new CustomErrorHandler())
                .build();

        // The proxy turns each annotated ApiService method into an HTTP call made on the calling
        // thread.
        apiService = mRestAdapter.create(ApiService.class);
    } 
    /**
     * Failures arrive as a RetrofitError after CustomErrorHandler has logged them.
     */
    public GetTonosResponse getTonosResponse() throws RetrofitError {
        return apiService.getTonos();
    } 
}
