/*
 * Sends HTTP requests for the SDK through a shared OkHttp client. The client follows redirects,
 * retries failed connections, runs a network interceptor and uses one timeout value from
 * BuildConfig. Each instance keeps its own headers and content type, and every request it builds
 * copies them, so set them before calling post or get. The sync methods return the raw Response.
 * The async methods log the request, enqueue it, and pass the reply to the NewtonEndpoint. The
 * endpoint turns it into a NewtonServerResponse or a NewtonServerError for the IConnectorCallback.
 */
package com.mileren.newton.http;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.Log;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.http.endpoint.NewtonEndpoint;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class HttpComponent {

    private static final String TAG = HttpComponent.class.getCanonicalName();

    private static String NEWTON_DOMAIN = "newton.pm";
    /**
     * Static, so every instance sends through the client built by the most recently constructed
     * HttpComponent.
     */
    private static OkHttpClient okHttpClient;

    private NewtonUtils newtonUtils = null;

    private String content_type = null;
    private HashMap<String, String> headers = new HashMap<>();

    HttpComponent() {
        // Connect, read and write timeouts all take the same BuildConfig.CONNECTION_TIMEOUT value,
        // read as milliseconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(BuildConfig.CONNECTION_TIMEOUT.intValue(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .readTimeout(BuildConfig.CONNECTION_TIMEOUT.intValue(), TimeUnit.MILLISECONDS)
                .writeTimeout(BuildConfig.CONNECTION_TIMEOUT.intValue(), TimeUnit.MILLISECONDS);

        // A network interceptor runs once for each request that goes on the wire, including each
        // hop of a followed redirect.
        builder.addNetworkInterceptor(new NetworkInterceptor());

        okHttpClient = builder.build();
    }

    HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setContentType(String content_type) {
        // MediaType.parse returns null for text it cannot read, such as "json" with no slash; the
        // stored type is then cleared rather than kept.
        MediaType ct = MediaType.parse(content_type);
        if (ct != null) {
            this.content_type = ct.toString();
        } else {
            this.content_type = null;
        }
    }

    String getContentType() {
        return content_type;
    }

    public void addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        // A repeated key replaces the earlier value, so each header name is sent once.
        if (headers.containsKey(key)) {
            headers.remove(key);
        }
        headers.put(key, value);
    }

    /**
     * Blocks the calling thread until the response arrives. The caller owns the returned Response
     * and must close it.
     */
    public Response syncPost(String url, String body) throws IOException {
        Request request = preparePostRequest(url, body);
        return okHttpClient.newCall(request).execute();

    }

    public Response syncGet(String url) throws IOException {
        Request request = prepareGetRequest(url);
        return okHttpClient.newCall(request).execute();
    }

    public void post(String url, String body, final NewtonEndpoint endpoint, final IConnectorCallback cb) {
        Request request = preparePostRequest(url, body);
        // Logs the full request body at debug level.
        Log.d(TAG, String.format("Sending request %n%s %n%s %n%s %n%s", "Method: " + request.method(), "Url: " + request.url(), "Headers: " + request.headers(), "Body: " + body));
        performHttpRequestAsync(request, endpoint, cb);
    }

    public void get(String url, final NewtonEndpoint endpoint, final IConnectorCallback cb) {
        Request request = prepareGetRequest(url);
        Log.d(TAG, String.format("Sending request %n%s %n%s %n%s", "Method: " + request.method(), "Url: " + request.url(), "Headers: " + request.headers()));
        performHttpRequestAsync(request, endpoint, cb);
    }

    private Request preparePostRequest(String url, String body) {
        // Uses whatever content_type setContentType last stored.
        MediaType JSON = MediaType.parse(content_type);

        RequestBody requestBody = RequestBody.create(JSON, body);

        Request.Builder bld = new Request.Builder();

        for (String s : getHeaders().keySet()) {
            bld.addHeader(s, getHeaders().get(s));
        }

        // addHeader appends, so a User-Agent added through this component's headers is sent
        // alongside this one and does not replace it.
        bld.addHeader("User-Agent", NewtonUtils.getUserAgent());

        Request request = bld.url(url)
                .post(requestBody)
                .build();
        return request;
    }

    private Request prepareGetRequest(String url) {

        Request.Builder bld = new Request.Builder();

        for (String s : getHeaders().keySet()) {
            bld.addHeader(s, getHeaders().get(s));
        }

        bld.addHeader("User-Agent", NewtonUtils.getUserAgent());

        Request request = bld.url(url).get().build();
        return request;
    }


    /**
     * OkHttp runs these callbacks on its own background thread, so cb is never called on the
     * thread that called post or get.
     */
    private void performHttpRequestAsync(Request request, final NewtonEndpoint endpoint, final IConnectorCallback cb) {
        okHttpClient.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                // Covers transport errors such as timeouts or refused connections; no HTTP status
                // exists here.
                cb.onFailure(new NewtonError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // For example, 200 and 204 go to the success path; 299 and anything above, such as
                // 404 or 500, go to the failure path.
                if (response.code() < 299) {
                    manageSuccessResponses(response, endpoint, cb);
                } else {
                    manageFailureResponses(response, endpoint, cb);
                }
            }
        });
    }


    private void manageFailureResponses(Response response, NewtonEndpoint endpoint, IConnectorCallback cb) throws IOException {

        // The endpoint decides how the error body becomes a NewtonServerError.
        NewtonServerError newtonResponse = endpoint.returnServerError(response);
        cb.onFailure(newtonResponse);
    }

    private void manageSuccessResponses(Response response, NewtonEndpoint endpoint, IConnectorCallback cb) throws IOException {

        try {
            NewtonServerResponse newtonResponse = endpoint.returnServerResponse(response);
            cb.onSuccess(newtonResponse);
        } catch (NewtonException ex) {
            // A body the endpoint cannot turn into a response is reported as a plain NewtonError
            // carrying the parse message.
            cb.onFailure(new NewtonError(ex.getMessage()));
        }

    }


}
