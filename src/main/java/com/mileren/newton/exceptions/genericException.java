/*
 * Extends RuntimeException, so methods may throw it without declaring it.
 */
package com.mileren.newton.exceptions;

/**
 * Unchecked, for failures that callers are not expected to handle.
 */
public class genericException extends RuntimeException {
    public genericException(String message) {
        super(message);
    }
}
