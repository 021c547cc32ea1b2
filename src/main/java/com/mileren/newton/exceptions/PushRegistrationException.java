/*
 * A push-registration failure that carries a Google Play status code with a developer message; as
 * a direct Throwable subclass it is a checked type.
 */
package com.mileren.newton.exceptions;

public class PushRegistrationException extends Throwable {

    /**
     * Stays 0 unless set through the constructor.
     */
    private int goooglePlayCode = 0;

    public int getGoooglePlayCode() {
        return goooglePlayCode;
    }

    public PushRegistrationException(int googlePlayCode, String errorDeveloperMessage) {
        super(errorDeveloperMessage);
        goooglePlayCode = googlePlayCode;
    }
}
