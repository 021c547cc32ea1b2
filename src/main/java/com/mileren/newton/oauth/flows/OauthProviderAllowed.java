/*
 * Providers getOAuthLoginFlow accepts; any other value, including null, makes it throw
 * OAuthException.
 */
package com.mileren.newton.oauth.flows;

public enum OauthProviderAllowed {
    FACEBOOK
}
