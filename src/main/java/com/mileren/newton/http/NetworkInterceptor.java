/*
 * An OkHttp interceptor that logs the method and URL before passing the request down the chain,
 * then the response code once proceed returns. Headers and bodies are not logged, and the response
 * is returned unchanged.
 */
package com.mileren.newton.http;

import com.mileren.newton.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and the code of its response.
 */
class NetworkInterceptor implements Interceptor {
    private static final String TAG = NetworkInterceptor.class.getCanonicalName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Log.v(TAG, "--> " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        Log.v(TAG, "<-- " + response.code() + " " + request.url());
        return response;
    }
}
