/*
 * Thrown by a login flow's checks when a user token is already held.
 */
package com.mileren.newton.exceptions;

public class UserAlreadyLoggedException extends Exception {
    public UserAlreadyLoggedException(String message) {
        super(message);
    }
}
