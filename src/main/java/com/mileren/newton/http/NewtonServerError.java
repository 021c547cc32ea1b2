/*
 * An HTTP error reply from the Newton backend. It holds the status code, the server's error code
 * and details, and the raw response as the message. Equality and hashing use all four values.
 */
package com.mileren.newton.http;

import com.mileren.newton.NewtonError;

import java.util.Objects;

public class NewtonServerError extends NewtonError {

    private final String TAG = NewtonServerError.class.getCanonicalName();

    private String err_code = null;
    private String err_details = null;
    private long statusCode = 0;

    public long getStatusCode() {
        return statusCode;
    }

    public NewtonServerError(int statusCode, String response, String code, String details) {
        super(response);
        this.err_code = code;
        this.err_details = details;
        // The int status is widened into a long field.
        this.statusCode = statusCode;
    }


    public String getErrorCode() {
        return err_code;
    }


    @Override
    public boolean equals(Object o) {
        // Instances match only when the status, error code, details and message are all equal;
        // nulls in the code or details are compared safely through Objects.equals.
        if (!(o instanceof NewtonServerError))
            return false;
        NewtonServerError other = (NewtonServerError) o;
        return statusCode == other.statusCode && Objects.equals(err_code, other.err_code)
                && Objects.equals(err_details, other.err_details) && Objects.equals(getMessage(), other.getMessage());
    }

    @Override
    public int hashCode() {
        // Uses the same four values as equals, so equal errors hash alike.
        return Objects.hash(statusCode, err_code, err_details, getMessage());
    }

}
