package com.lanberen.siga.api;

import android.content.Context;
import android.util.Log;

import com.lanberen.siga.service.UserService;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.http.ResponseEntity;

/**
 * Handles a 401 answer to a Retrofit call the way SigaRestApi handles one for its own calls: it
 * logs in again with the stored app data (SigaRestApi.attemptSessionRefresh). When that gives a
 * new token, the request is sent once more with it. When the server refuses (401/403),
 * attemptSessionRefresh has already logged the user out and opened the login screen, and the
 * 401 answer goes back to the caller, as it does when the server cannot be reached.
 */
public class UnauthorisedInterceptor implements Interceptor {

    private static final String TOKEN_HEADER = "x-auth-token";

    private final Context context;

    public UnauthorisedInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (response.code() != 401) {
            return response;
        }

        ResponseEntity refreshed;
        try {
            // Empty when the refresh was refused and the session ended.
            refreshed = SigaRestApi.attemptSessionRefresh(context).toBlocking().firstOrDefault(null);
        } catch (RuntimeException e) {
            Log.i("API SERVICE", "refresh failed: " + e);
            return response;
        }
        if (refreshed == null) {
            return response;
        }

        response.close();
        Request retry = request.newBuilder()
                .header(TOKEN_HEADER, UserService.getToken(context))
                .build();
        return chain.proceed(retry);
    }
}
