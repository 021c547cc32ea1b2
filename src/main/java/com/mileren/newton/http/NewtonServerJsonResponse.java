/*
 * A status code plus the parsed JSON object, built by NewtonEndpoint when the body is non-empty;
 * login flows read their tokens from it.
 */
package com.mileren.newton.http;

import org.json.JSONObject;

/**
 * A successful answer of the backend with a JSON object body.
 */
public class NewtonServerJsonResponse extends NewtonServerResponse {
    private JSONObject body = null;

    public NewtonServerJsonResponse(int code, JSONObject body) {
        super(code);
        this.body = body;
    }

    public JSONObject getResponseBody() {
        return body;
    }
}
