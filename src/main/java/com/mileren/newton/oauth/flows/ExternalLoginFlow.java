/*
 * Logs a user in by an externally issued id. It follows the same two steps as the other flows:
 * LoginBuilder validates it through checkConditions, which requires external_id after the base
 * checks. startLoginFlow then sends that single name/value pair to the external login endpoint.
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

public class ExternalLoginFlow extends BaseLoginFlow implements ILoginFlow {
    private String external_id = null;

    /**
     * Built by LoginBuilder.getExternalLoginFlow, which passes the value given to setExternalID,
     * or null when it was never set.
     */
    ExternalLoginFlow(EventQueueManager qm, NewtonStatus ns, NewtonInternalEvents nie, SimpleObject customData, IBasicResponse cb, String externalId) {
        super(qm, ns, nie, customData, cb);
        this.external_id = externalId;
    }

    @Override
    protected void checkConditions() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        super.checkConditions();
        checkValue("external_id", external_id);
    }

    @Override
    public void startLoginFlow() {
        super.startLoginFlow();
        // The base start runs first, and then the request goes out under the EXTERNAL flow type.
        sendLoginRequest(NewtonEndpointType.LOGIN_EXTERNAL, NewtonLoginFlowType.EXTERNAL, "external_id", external_id);
    }
}
