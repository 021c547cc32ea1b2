/*
 * Collects login inputs through chainable setters and hands out one flow object per login kind.
 * Each getter passes the stored values, the shared queue, status and event objects, and the
 * completion callback into a new flow. It then runs the flow's checkConditions through checked, so
 * a flow with missing values or a user already logged in never reaches the caller. Values persist
 * across getter calls, so one builder can produce several flows.
 */
package com.mileren.newton.oauth.flows;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.exceptions.OAuthException;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.queue.EventQueueManager;

/**
 * Keeps what the app sets and builds the login flow it asks for, once that flow's conditions hold.
 */
public class LoginBuilder implements ILoginBuilder {

    private EventQueueManager eventQueueManager = null;
    private NewtonStatus newtonStatus = null;
    private NewtonInternalEvents newtonInternalEvents = null;
    private NewtonUtils newtonUtils = null;
    private Context context = null;

    /**
     * These stay as last set and are never cleared. A second get call on the same builder reuses
     * them.
     */
    private String msisdn = null, pin = null, imsi = null, customID = null, externalID = null;
    private String waitingUrl = null, returnUrl = null, errorUrl = null;
    private boolean allowCustomLoginSession = false;
    /**
     * Stays null until setOAuthProvider is called, and getOAuthLoginFlow rejects null.
     */
    private OauthProviderAllowed provider = null;
    private SimpleObject customData = null;
    private Activity activity = null;
    private IBasicResponse callback = null;

    public LoginBuilder(EventQueueManager qm, NewtonStatus ns, NewtonInternalEvents nie, NewtonUtils utils, Context context) {
        this.eventQueueManager = qm;
        this.newtonStatus = ns;
        this.newtonInternalEvents = nie;
        this.newtonUtils = utils;
        this.context = context;
    }

    @Override
    public LoginBuilder setMsisdn(String msisdn) {
        this.msisdn = msisdn;
        return this;
    }

    @Override
    public LoginBuilder setPin(String pin) {
        this.pin = pin;
        return this;
    }

    @Override
    public LoginBuilder setCustomID(String customID) {
        this.customID = customID;
        return this;
    }

    @Override
    public LoginBuilder setExternalID(String externalID) {
        this.externalID = externalID;
        return this;
    }

    @Override
    public LoginBuilder setAllowCustomLoginSession(boolean customLoginSession) {
        this.allowCustomLoginSession = customLoginSession;
        return this;
    }

    @Override
    public LoginBuilder setOAuthProvider(OauthProviderAllowed provider) {
        this.provider = provider;
        return this;
    }

    @Override
    public LoginBuilder setCustomData(SimpleObject custom) {
        this.customData = custom;
        return this;
    }

    /**
     * Unlike the other setters, the three URL setters return void and cannot be chained. They must
     * be called as separate statements before getMsisdnUrLoginFlow.
     */
    @Override
    public void setWaitingUrl(String url) {
        this.waitingUrl = url;
    }

    @Override
    public void setReturnUrl(String url) {
        this.returnUrl = url;
    }

    @Override
    public void setErrorUrl(String url) {
        this.errorUrl = url;
    }

    @Override
    public LoginBuilder setActivity(Activity a) {
        this.activity = a;
        return this;
    }

    /**
     * Reads the SIM's subscriber id; it stays null where the app may not read it.
     */
    @Override
    public LoginBuilder setImsi() {
        try {
            // The catch covers only SecurityException, and it also overwrites any value read by an
            // earlier call.
            imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (SecurityException e) {
            imsi = null;
        }
        return this;
    }

    @Override
    public LoginBuilder setOnFlowCompleteCallback(IBasicResponse cb) {
        this.callback = cb;
        return this;
    }

    @Override
    public AutoLoginFlow getAutoLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        // The token is read from newtonStatus rather than from a setter. The tests expect a
        // NewtonException here when no token has been saved.
        return checked(new AutoLoginFlow(eventQueueManager, newtonStatus, newtonInternalEvents, customData, callback,
                newtonStatus.getAutologinToken()));
    }

    @Override
    public MsisdnPINLoginFlow getMsisdnPinLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        // imsi is passed through but not checked by the flow, so it may be null when setImsi was
        // never called or the read was refused.
        return checked(new MsisdnPINLoginFlow(eventQueueManager, newtonStatus, newtonInternalEvents, customData, callback,
                msisdn, pin, imsi));
    }

    @Override
    public MsisdnURLoginFlow getMsisdnUrLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        // All five values go to the flow, and only imsi may be missing there.
        return checked(new MsisdnURLoginFlow(eventQueueManager, newtonStatus, newtonInternalEvents, customData, callback,
                msisdn, imsi, waitingUrl, returnUrl, errorUrl));
    }

    @Override
    public FacebookLoginFlow getOAuthLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        // The provider is tested before any flow is built. A null provider yields the message
        // "Unsupported OAuth provider: null".
        if (provider != OauthProviderAllowed.FACEBOOK)
            throw new OAuthException("Unsupported OAuth provider: " + provider);
        // This flow receives newtonUtils and the activity instead of customData, so setCustomData
        // has no effect on OAuth logins.
        return checked(new FacebookLoginFlow(eventQueueManager, newtonStatus, newtonInternalEvents, newtonUtils, callback, activity));
    }

    @Override
    public CustomLoginFlow getCustomLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        return checked(new CustomLoginFlow(eventQueueManager, newtonStatus, newtonInternalEvents, customData, callback,
                customID, allowCustomLoginSession));
    }

    @Override
    public ExternalLoginFlow getExternalLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        return checked(new ExternalLoginFlow(eventQueueManager, newtonStatus, newtonInternalEvents, customData, callback,
                externalID));
    }

    /**
     * The generic return keeps each getter's concrete flow type. When the check throws, the new
     * flow is simply dropped and the builder is unchanged.
     */
    private <T extends BaseLoginFlow> T checked(T flow) throws NewtonException, UserAlreadyLoggedException, OAuthException {
        flow.checkConditions();
        return flow;
    }
}
