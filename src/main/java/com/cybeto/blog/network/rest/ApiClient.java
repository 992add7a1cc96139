/*
 * Hands out Retrofit instances that share one lazily created OkHttpClient with 60-second connect,
 * read and write timeouts. getClient caches a Retrofit whose base URL comes from the AppConfig
 * saved in Prefs, while getBaseClient builds a new one on every call against a fixed base URL.
 * resetApiClient drops the cached instance so the next getClient picks up a changed config.
 */
package com.cybeto.blog.network.rest;

import com.cybeto.blog.app.EndPoints;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.network.model.AppConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static Retrofit retrofit = null;
    private static OkHttpClient okHttpClient;

    private static int REQUEST_TIMEOUT = 60;

    public static Retrofit getClient() {

        if (okHttpClient == null)
            initOkHttp();

        // If no AppConfig has been saved yet, retrofit stays null, getClient returns null, and the
        // next call tries again.
        if (retrofit == null) {
            AppConfig appConfig = Prefs.with(MyApplication.getInstance().getApplicationContext()).getAppConfig();
            if(appConfig!=null){
                retrofit = new Retrofit.Builder()
                        .baseUrl(appConfig.getBaseUrl())
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
            }
        }
        return retrofit;
    }

    private static void initOkHttp() {
        OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS);
        okHttpClient = httpClient.build();
    }

    public static Retrofit getBaseClient() {

        if (okHttpClient == null)
            initOkHttp();

        // The JVM system property blog.api.url replaces EndPoints.BASE_URL when it is set.
        Retrofit baseRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("blog.api.url", EndPoints.BASE_URL))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return baseRetrofit;
    }

    /**
     * The OkHttpClient is kept; only the Retrofit is rebuilt on the next getClient.
     */
    public static void resetApiClient() {
        retrofit = null;
    }

}
