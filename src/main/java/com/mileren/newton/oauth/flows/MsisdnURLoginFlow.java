/*
 * Logs a user in by phone number through a URL-based exchange. checkConditions requires msisdn and
 * all three URLs after the base checks, while imsi stays optional. startLoginFlow sends every
 * value as name/value pairs to the MSISDN-URL endpoint. The URLs come from LoginBuilder's
 * non-chaining setters, so they must have been set before the builder's get call.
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

public class MsisdnURLoginFlow extends BaseLoginFlow implements ILoginFlow {
    private String msisdn = null, imsi = null, waiting_url = null, return_url = null, error_url = null;

    MsisdnURLoginFlow(EventQueueManager qm, NewtonStatus ns, NewtonInternalEvents nie, SimpleObject customData, IBasicResponse cb, String msisdn, String imsi, String waitingUrl, String returnUrl, String errorUrl) {
        super(qm, ns, nie, customData, cb);
        this.msisdn = msisdn;
        this.imsi = imsi;
        this.waiting_url = waitingUrl;
        this.return_url = returnUrl;
        this.error_url = errorUrl;
    }

    @Override
    protected void checkConditions() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        super.checkConditions();
        // imsi is left out of these checks, and the URLs are checked in the order waiting, return,
        // error.
        checkValue("msisdn", msisdn);
        checkValue("waiting_url", waiting_url);
        checkValue("return_url", return_url);
        checkValue("error_url", error_url);
    }

    @Override
    public void startLoginFlow() {
        super.startLoginFlow();
        // Five pairs follow the two type tags, in the same order as the fields.
        sendLoginRequest(NewtonEndpointType.LOGIN_MSISDN_URL, NewtonLoginFlowType.MSISDN_URL, "msisdn", msisdn, "imsi", imsi,
                "waiting_url", waiting_url, "return_url", return_url, "error_url", error_url);
    }
}
