/*
 * Checked exception with a message; login flows declare it from checkConditions.
 */
package com.mileren.newton.exceptions;

public class OAuthException extends Exception {
    public OAuthException(String message) {
        super(message);
    }
}
