/*
 * Builds each request URL from the manifest base URL plus an endpoint path and posts a JSON body
 * through a fresh HttpComponent. The Authorization value is computed from the application id,
 * secret, full URL and exact body string, so the signed string is the one sent. Answers are read
 * by a NewtonEndpoint and reported to the callback.
 */
package com.mileren.newton.http;

import com.mileren.newton.Log;
import com.mileren.newton.http.endpoint.NewtonEndpoint;
import com.mileren.newton.http.endpoint.NewtonEndpointType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the SDK's requests to the backend, each signed with the iPawn Authorization header.
 */
public class NewtonConnector {
    private static final String TAG = NewtonConnector.class.getCanonicalName();

    private String application_id = null;
    private String secret = null;
    private String base_url = null;
    private String distribution_group = null;

    public NewtonConnector(String applicationId, String secret, String baseUrl, String distributionGroup) {
        Log.v(TAG, "INIT: baseUrl=" + baseUrl);
        this.application_id = applicationId;
        this.secret = secret;
        this.base_url = baseUrl;
        this.distribution_group = distributionGroup;
    }

    public void sendAsyncPost(NewtonEndpointType type, JSONObject body, IConnectorCallback cb) {
        // For example, a base URL of X with PUSH_REGISTRATION gives X/push/register.
        post(base_url + type.getPath(), body.toString(), new NewtonEndpoint(), cb);
    }

    public void sendAsyncPost(NewtonEndpointType type, JSONArray body, IConnectorCallback cb) {
        post(base_url + type.getPath(), body.toString(), new NewtonEndpoint(), cb);
    }

    public void post(String url, String body, NewtonEndpoint endpoint, IConnectorCallback cb) {
        // A new component per request, so headers set here apply to this request only.
        HttpComponent http = new HttpComponent();
        http.setContentType("application/json");
        http.addHeader("Authorization", new IPawn(distribution_group).getAuthorization(application_id, secret, url, body));
        http.post(url, body, endpoint, cb);
    }
}
