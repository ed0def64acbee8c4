package com.lanberen.siga.api;

import android.content.Context;

/**
 * The Retrofit services of the backend, on the shared SigaRestApiV2 client.
 */
public class UtilsApi {

    /**
     * The backend's address unless the JVM system property siga.api.url names another one (the
     * setting SigaRestApi's url follows too).
     */
    public static final String DEFAULT_URL = "https://api.example";

    public static String getBaseUrl() {
        return System.getProperty("siga.api.url", DEFAULT_URL);
    }

    public static AssociateAccountApiService getAssociateAccountApiService(Context context) {
        return SigaRestApiV2.getClient(context.getApplicationContext(), getBaseUrl()).create(AssociateAccountApiService.class);
    }

    public static DenouncementApiService getDenouncementAPIService(Context context) {
        return SigaRestApiV2.getClient(context.getApplicationContext(), getBaseUrl()).create(DenouncementApiService.class);
    }
}
