/*
 * Each constant holds its path, which NewtonConnector appends to the base URL; login flows and
 * push registration pick the constant for their request.
 */
package com.mileren.newton.http.endpoint;

/**
 * The backend's endpoints, each with its path.
 */
public enum NewtonEndpointType {
    EVENTS_TRACK_BULK("/events/track/bulk"),
    LOGIN_OAUTH("/login/oauth"),
    LOGIN_AUTOLOGIN("/login/autologin"),
    LOGIN_MSISDN_PIN("/login/msisdn/pin"),
    LOGIN_MSISDN_URL("/login/msisdn/url"),
    LOGIN_CUSTOM("/login/custom"),
    LOGIN_EXTERNAL("/login/external"),
    PUSH_REGISTRATION("/push/register");

    private final String path;

    NewtonEndpointType(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
