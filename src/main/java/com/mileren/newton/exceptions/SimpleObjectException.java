/*
 * A checked exception that only carries a message.
 */
package com.mileren.newton.exceptions;

public class SimpleObjectException extends Exception {
    public SimpleObjectException(String message) {
        super(message);
    }
}
