/*
 * Logs a user in with an id the app chooses. LoginBuilder constructs the flow and runs
 * checkConditions on it before returning it. That check adds a test of custom_id after the base
 * checks. startLoginFlow then runs the base start and sends the id, together with the
 * allow_custom_login_session flag, to the custom login endpoint as name/value pairs.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.exceptions.OAuthException;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.queue.EventQueueManager;

public class CustomLoginFlow extends BaseLoginFlow implements ILoginFlow {
    private String custom_id = null;
    private boolean allow_custom_login_session = false;

    /**
     * This constructor is package-private, so it is reached through LoginBuilder, whose checked
     * helper validates the flow before any caller can start it.
     */
    CustomLoginFlow(EventQueueManager qm, NewtonStatus ns, NewtonInternalEvents nie, SimpleObject customData, IBasicResponse cb, String customId, boolean allowCustomLoginSession) {
        super(qm, ns, nie, customData, cb);
        this.custom_id = customId;
        this.allow_custom_login_session = allowCustomLoginSession;
    }

    @Override
    protected void checkConditions() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        // The base conditions are checked before custom_id, so when both fail, the base exception
        // is the one the caller sees.
        super.checkConditions();
        checkValue("custom_id", custom_id);
    }

    @Override
    public void startLoginFlow() {
        super.startLoginFlow();
        // The arguments after the two type tags alternate name then value, and the boolean travels
        // as the value of its own pair.
        sendLoginRequest(NewtonEndpointType.LOGIN_CUSTOM, NewtonLoginFlowType.CUSTOM, "custom_id", custom_id, "allow_custom_login_session", allow_custom_login_session);
    }
}
