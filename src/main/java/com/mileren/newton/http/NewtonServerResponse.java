/*
 * Holds only the HTTP status code; NewtonEndpoint returns it as is when the body is empty.
 */
package com.mileren.newton.http;

/**
 * A successful answer of the backend.
 */
public class NewtonServerResponse {
    private int code = 0;

    public NewtonServerResponse(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
