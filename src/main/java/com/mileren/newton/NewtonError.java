/*
 * Checked exception with a message, handed to the onFailure callbacks of backend requests and
 * login flows.
 */
package com.mileren.newton;

public class NewtonError extends Exception {

	public NewtonError(String message) {
		super(message);
	}
}
