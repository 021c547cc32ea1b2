/*
 * Login flow that signs a user in with a stored autologin token. Its checks add a non-empty token
 * to the base check that nobody is logged in. Starting it registers it as the running flow and
 * posts the token to the autologin endpoint.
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

public class AutoLoginFlow extends BaseLoginFlow implements ILoginFlow {
    private String autologin_token = null;

    AutoLoginFlow(EventQueueManager qm, NewtonStatus ns, NewtonInternalEvents nie, SimpleObject customData, IBasicResponse cb, String autologinToken) {
        super(qm, ns, nie, customData, cb);
        this.autologin_token = autologinToken;
    }

    @Override
    protected void checkConditions() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        super.checkConditions();
        checkValue("autologin_token", autologin_token);
    }

    @Override
    public void startLoginFlow() {
        super.startLoginFlow();
        // Body is {"autologin_token": token}; the shared success path then stores any new tokens
        // and concludes the flow.
        sendLoginRequest(NewtonEndpointType.LOGIN_AUTOLOGIN, NewtonLoginFlowType.AUTOLOGIN, "autologin_token", autologin_token);
    }
}
