/*
 * Logs a user in with a phone number and PIN. LoginBuilder validates the flow through
 * checkConditions, which requires msisdn and pin after the base checks. startLoginFlow sends
 * msisdn, pin and the optional imsi to the MSISDN-PIN endpoint. The tests show a successful run
 * stores an autologin token and emits an identify event named MSISDN_PIN.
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

public class MsisdnPINLoginFlow extends BaseLoginFlow implements ILoginFlow {
    private String msisdn = null, pin = null, imsi = null;

    MsisdnPINLoginFlow(EventQueueManager qm, NewtonStatus ns, NewtonInternalEvents nie, SimpleObject customData, IBasicResponse cb, String msisdn, String pin, String imsi) {
        super(qm, ns, nie, customData, cb);
        this.msisdn = msisdn;
        this.pin = pin;
        this.imsi = imsi;
    }

    @Override
    protected void checkConditions() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        super.checkConditions();
        // msisdn is checked before pin, so a call that lacks both reports msisdn. imsi is
        // deliberately not required.
        checkValue("msisdn", msisdn);
        checkValue("pin", pin);
    }

    @Override
    public void startLoginFlow() {
        super.startLoginFlow();
        // imsi is sent even when null, as the third name/value pair.
        sendLoginRequest(NewtonEndpointType.LOGIN_MSISDN_PIN, NewtonLoginFlowType.MSISDN_PIN, "msisdn", msisdn, "pin", pin, "imsi", imsi);
    }
}
