/*
 * Google variant of the login flow, built on BaseLoginFlow with no fourth base argument. Its
 * startLoginFlow throws genericException on every call.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.exceptions.OAuthException;
import com.mileren.newton.exceptions.genericException;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.queue.EventQueueManager;

public class GoogleLoginFlow extends BaseLoginFlow implements ILoginFlow {

    private static String TAG = GoogleLoginFlow.class.getCanonicalName();

    public GoogleLoginFlow(EventQueueManager eventQueueManager, NewtonStatus newtonStatus, NewtonInternalEvents newtonInternalEvents, IBasicResponse callback) throws OAuthException {
        super(eventQueueManager, newtonStatus, newtonInternalEvents, null, callback);

    }

    @Override
    public void startLoginFlow() {
        // Because ILoginFlow's startLoginFlow declares no checked exceptions, genericException
        // here has to be unchecked.
        throw new genericException("Method not implemented yet");
    }
}
