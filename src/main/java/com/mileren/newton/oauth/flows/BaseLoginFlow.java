/*
 * Holds what every login flow needs: the queue, whose connector sends its requests; the status,
 * where tokens land; and the flow's custom data and callback. A flow starts by registering itself
 * as the static running flow, then sendLoginRequest posts its fields. On the answer the tokens are
 * stored, an identify event is queued, and concludeFlow clears the running flow and calls the
 * callback once. Subclasses add checks by overriding checkConditions and calling super first.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.Log;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.exceptions.LoginFlowBackendError;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.exceptions.OAuthException;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerError;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every login flow shares: its checks, the running flow, the identify event and the end.
 */
public class BaseLoginFlow {

    protected static String TAG = BaseLoginFlow.class.getCanonicalName();

    private EventQueueManager eventQueueManager = null;
    private NewtonStatus newtonStatus = null;
    private NewtonInternalEvents newtonInternalEvents = null;
    private SimpleObject customData = null;
    /**
     * May be null; concludeFlow then only clears the running flow.
     */
    private IBasicResponse callback = null;

    public BaseLoginFlow(EventQueueManager eventQueueManager, NewtonStatus newtonStatus, NewtonInternalEvents newtonInternalEvents,
                         SimpleObject customData, IBasicResponse callback) {
        this.eventQueueManager = eventQueueManager;
        this.newtonStatus = newtonStatus;
        this.newtonInternalEvents = newtonInternalEvents;
        this.customData = customData;
        this.callback = callback;
    }

    public void startLoginFlow() {
        Log.v(TAG, "startLoginFlow: " + this);
        // Static, so starting a new flow replaces any other running one in the process.
        NewtonStatus.setRunningLoginFlow(this);
    }

    protected void checkConditions() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        // Only the in-memory user token counts; a stored autologin token alone does not block a
        // login.
        if (newtonStatus.isUserLogged())
            throw new UserAlreadyLoggedException("A user is already logged in.");
    }

    protected static void checkValue(String name, String value) throws NewtonException {
        if (value == null || value.isEmpty())
            throw new NewtonException("Missing " + name + " for this login flow.");
    }

    protected NewtonConnector getConnector() {
        // Reuses the queue's connector, so login requests carry the same credentials as events.
        return eventQueueManager.getConnector();
    }

    protected NewtonStatus getNewtonStatus() {
        return newtonStatus;
    }

    protected void sendIdentifyEvent(NewtonLoginFlowType type) {
        try {
            // Queued with no callback; a failure to build the event is only logged and does not
            // stop the flow.
            eventQueueManager.add(newtonInternalEvents.getIdentifyEvent(type, customData), null);
        } catch (NewtonException e) {
            Log.e(TAG, "sendIdentifyEvent: " + e.getMessage());
        }
    }

    protected void concludeFlow() {
        // The running flow is cleared before the callback runs, so a callback may start another
        // flow.
        NewtonStatus.setRunningLoginFlow(null);
        if (callback != null)
            callback.onSuccess();
    }

    protected void concludeFlow(NewtonError error) {
        NewtonStatus.setRunningLoginFlow(null);
        if (callback != null)
            callback.onFailure(error);
    }

    /**
     * Posts the fields (name, value, name, value...) to the endpoint. The answer's tokens are
     * stored, the identify event sent and the flow concluded; a backend error code ends it with a
     * LoginFlowBackendError.
     */
    protected void sendLoginRequest(NewtonEndpointType endpoint, final NewtonLoginFlowType type, Object... fields) {
        JSONObject body = new JSONObject();
        try {
            // Fields must come in name/value pairs with String names; an odd count reads past the
            // array's end, so ("a", 1, "b") throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fields.length; i += 2)
                body.put((String) fields[i], fields[i + 1]);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        getConnector().sendAsyncPost(endpoint, body, new IConnectorCallback() {
            @Override
            public void onSuccess(NewtonServerResponse response) {
                // An empty success body arrives as a plain NewtonServerResponse: no tokens are
                // read, but the identify event and conclusion still follow.
                if (response instanceof NewtonServerJsonResponse) {
                    JSONObject answer = ((NewtonServerJsonResponse) response).getResponseBody();
                    // Tokens are stored before the identify event is built, so that event carries
                    // the new user token.
                    if (answer.has("session_token"))
                        getNewtonStatus().setCurrentUserToken(answer.optString("session_token"));
                    if (answer.has("autologin_token"))
                        getNewtonStatus().saveAutologinToken(answer.optString("autologin_token"));
                }
                sendIdentifyEvent(type);
                concludeFlow();
            }

            @Override
            public void onFailure(NewtonError error) {
                // Only a server error with a backend code becomes a LoginFlowBackendError; other
                // failures reach the callback unchanged.
                if (error instanceof NewtonServerError && ((NewtonServerError) error).getErrorCode() != null)
                    concludeFlow(new LoginFlowBackendError(((NewtonServerError) error).getErrorCode()));
                else
                    concludeFlow(error);
            }
        });
    }
}
