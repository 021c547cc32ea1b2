// Stand-in for the Facebook SDK: a graph request answered in memory on the main looper.
// GET /me describes the current token's user (id and name); DELETE /me/permissions revokes the token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Set<String> REVOKED = new HashSet<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.object, response));
    }

    /**
     * Stored but never read, so requested fields change nothing in the answer.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answered from memory on the main looper instead of over the network; returns nothing,
     * whereas the SDK's returns the running task.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = respond();
            if (callback != null)
                callback.onCompleted(response);
        });
    }

    private GraphResponse respond() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        String token = accessToken == null ? null : accessToken.getToken();
        if (token == null || current == null || !token.equals(current.getToken()) || current.isExpired() || REVOKED.contains(token))
            return error("Invalid OAuth access token");
        String path = graphPath == null ? "" : graphPath.replaceAll("/+$", "");
        if (httpMethod == HttpMethod.DELETE && path.equals("/me/permissions")) {
            REVOKED.add(token);
            return new GraphResponse(null, null);
        }
        if (httpMethod == HttpMethod.GET && path.equals("/me")) {
            // Derived from the token's hash, so the same token always yields the same user id.
            String id = String.valueOf(1_000_000_000L + (token.hashCode() & 0xffffffffL));
            try {
                JSONObject me = new JSONObject();
                me.put("id", id);
                me.put("name", "User " + id);
                return new GraphResponse(me, null);
            } catch (JSONException e) {
                return error(e.getMessage());
            }
        }
        return error("Unsupported request: " + httpMethod + " " + graphPath);
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
