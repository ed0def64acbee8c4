/*
 * Supplies a single lazily built Retrofit client that uses Gson conversion, RxJava 2 call adapters
 * and an OkHttp client carrying UnauthorisedInterceptor with 30-second connect and read timeouts.
 */
package com.lanberen.siga.api;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class SigaRestApiV2 {

    private static Retrofit retrofit = null;


    public static Retrofit getClient(Context context, String url) {

        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new UnauthorisedInterceptor(context)).readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS).build();


        // Only the first call's url and context configure the cached instance; later calls return
        // it unchanged and their arguments are not applied.
        if (retrofit==null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClient)
                    .build();
        }
        return retrofit;
    }
}
