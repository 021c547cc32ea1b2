/*
 * Turns an OkHttp Response into the SDK's result types. A success becomes a plain or JSON
 * response. A failure becomes a NewtonServerError that keeps the status and raw body, plus the
 * code and details when the body is a JSON object.
 */
package com.mileren.newton.http.endpoint;

import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.http.NewtonServerError;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the backend's answers.
 */
public class NewtonEndpoint {

    /**
     * A JSON object body gives a NewtonServerJsonResponse, an empty body a NewtonServerResponse;
     * any other body throws.
     */
    public NewtonServerResponse returnServerResponse(Response response) throws NewtonException, IOException {
        String body = readBody(response);
        // A whitespace-only body counts as empty; for example, a 204 with no body gives a plain
        // response.
        if (body.trim().isEmpty())
            return new NewtonServerResponse(response.code());
        try {
            return new NewtonServerJsonResponse(response.code(), new JSONObject(body));
        } catch (JSONException e) {
            // A body that is not a JSON object, such as an array, fails here.
            throw new NewtonException("Invalid response body: " + body);
        }
    }

    /**
     * The error's code and details come from the body's "code" and "details", where it has them.
     */
    public NewtonServerError returnServerError(Response response) throws IOException {
        String body = readBody(response);
        String code = null, details = null;
        try {
            JSONObject json = new JSONObject(body);
            code = json.optString("code", null);
            details = json.optString("details", null);
        } catch (JSONException e) {
            // not a JSON body: the error keeps only its status and body
        }
        return new NewtonServerError(response.code(), body, code, details);
    }

    private String readBody(Response response) throws IOException {
        // OkHttp's string() consumes the body, so each method reads it through here exactly once.
        return (response.body() == null) ? "" : response.body().string();
    }
}
