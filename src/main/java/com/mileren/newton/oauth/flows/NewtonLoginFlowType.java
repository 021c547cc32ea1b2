/*
 * Tags each login flow kind passed to sendLoginRequest; one constant per flow class.
 */
package com.mileren.newton.oauth.flows;

public enum NewtonLoginFlowType {
    AUTOLOGIN, MSISDN_PIN, MSISDN_URL, FACEBOOK, CUSTOM, EXTERNAL
}
