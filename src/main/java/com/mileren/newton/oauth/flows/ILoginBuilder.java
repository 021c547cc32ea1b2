/*
 * Describes a builder for login flows. Setters collect the login inputs: MSISDN, PIN, custom or
 * external IDs, OAuth provider, custom data, activity, IMSI and completion callback. Each getter
 * builds one concrete flow and may throw NewtonException, UserAlreadyLoggedException or
 * OAuthException.
 */
package com.mileren.newton.oauth.flows;

import android.app.Activity;

import com.mileren.newton.SimpleObject;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.exceptions.OAuthException;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;
import com.mileren.newton.interfaces.IBasicResponse;

interface ILoginBuilder {

    LoginBuilder setMsisdn(String msisdn);
    LoginBuilder setPin(String pin);
    LoginBuilder setCustomID(String customID);
    LoginBuilder setExternalID(String externalID);
    LoginBuilder setAllowCustomLoginSession(boolean customLoginSession);

    LoginBuilder setOAuthProvider(OauthProviderAllowed provider);

    LoginBuilder setCustomData(SimpleObject custom);
    /**
     * These three URL setters return void, so they cannot be chained like the
     * LoginBuilder-returning setters.
     */
    void setWaitingUrl(String url);
    void setReturnUrl(String url);
    void setErrorUrl(String url);

    LoginBuilder setActivity(Activity a);

    /**
     * Takes no argument, so any IMSI value must come from the builder itself.
     */
    LoginBuilder setImsi();
    LoginBuilder setOnFlowCompleteCallback(IBasicResponse cb);


    AutoLoginFlow getAutoLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;
    MsisdnPINLoginFlow getMsisdnPinLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;
    MsisdnURLoginFlow getMsisdnUrLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;
    /**
     * The OAuth getter is typed to return FacebookLoginFlow.
     */
    FacebookLoginFlow getOAuthLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;
    CustomLoginFlow getCustomLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;
    ExternalLoginFlow getExternalLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;
}
