/*
 * Checked exception for invalid SDK calls, such as using an unbuilt instance.
 */
package com.mileren.newton.exceptions;

public class NewtonException extends Exception {
    public NewtonException(String message) {
        super(message);
    }
}
