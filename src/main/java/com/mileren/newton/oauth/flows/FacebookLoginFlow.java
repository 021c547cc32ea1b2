/*
 * Logs a user in through Facebook and exchanges the Facebook token for a Newton session.
 * startLoginFlow runs the base checks, then opens LoginActivity with the login request code;
 * logout uses a separate code. The caller's activity receives the result and hands the token to
 * concludeFlow. concludeFlow posts it to the OAuth login endpoint. On success it stores the
 * session and autologin tokens, sends an identify event and ends the flow through the base class.
 * Any server or transport error ends the flow with that error.
 */
package com.mileren.newton.oauth.flows;

import android.app.Activity;

import com.mileren.newton.Log;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.exceptions.OAuthException;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginFlow extends BaseLoginFlow implements ILoginFlow {

    private static String TAG = FacebookLoginFlow.class.getCanonicalName();

    private Activity activity = null;
    private NewtonUtils newtonUtils = null;


    protected FacebookLoginFlow(EventQueueManager qm, NewtonStatus ns, NewtonInternalEvents nie, NewtonUtils utils, IBasicResponse cb, Activity activity) throws OAuthException {
        // The base class gets no fourth argument here.
        super(qm, ns, nie, null, cb);
        this.activity = activity;
        this.newtonUtils = utils;
        // TAG in BaseLoginFlow is static, so this rename applies to the class as a whole, not just
        // this instance.
        BaseLoginFlow.TAG = FacebookLoginFlow.class.getSimpleName();
    }


    /*
        Request codes passed to startActivityForResult(),
        so the caller can recognize the results of the
        login and logout activities.
     */
    private static final int _loginRequestId = 10002;
    private static final int _logoutRequestId = 10003;


    public static int getLoginRequestId() {
        return _loginRequestId;
    }

    public static int getLogoutRequestId() {
        return _logoutRequestId;
    }

    /**
     * Logout the current Facebook session.
     */
    public void startLogoutFlow() {
        Log.v(TAG, "startLogoutFlow");
        // The result returns to the given activity's onActivityResult under the logout request
        // code.
        activity.startActivityForResult(LoginActivity.getLogoutRequestIntent(this.activity), getLogoutRequestId());
    }


    @Override
    public void startLoginFlow() {
        // Runs the base class's start logic before the Facebook activity is launched.
        super.startLoginFlow();
        // The result returns to the given activity's onActivityResult under the login request
        // code.
        activity.startActivityForResult(LoginActivity.getLoginRequestIntent(this.activity), getLoginRequestId());
    }


    @Override
    protected void checkConditions() throws NewtonException, UserAlreadyLoggedException, OAuthException {
        // Base conditions are checked first; then the activity, the Facebook SDK, the manifest
        // activity entry and the Facebook application id are checked in that order, and the first
        // one missing throws OAuthException.
        super.checkConditions();

        if (activity == null)
            throw new OAuthException("Invalid activity! Must me an activity! (" + activity + ")");

        if (!newtonUtils.isFacebookSDKAvailable())
            throw new OAuthException("Cannot use this method because Facebook SDK is missing. Please check the documentation.");

        if (!newtonUtils.checkFacebookActivityInManifest(activity))
            throw new OAuthException("The Facebook activity for Newton SDK was not declared in the Android Manifest. Please check the documentation.");

        if (newtonUtils.getMetadataFromManifest("com.facebook.sdk.ApplicationId") == null)
            throw new OAuthException("The Facebook ApplicationId was not declared in the Android Manifest. Please check the Facebook documentation.");

    }


    protected void concludeFlow(String facebookToken) {

        JSONObject body = new JSONObject();
        try {

            // The body sends the Facebook token as access_token and names the provider through
            // OauthProviderAllowed.FACEBOOK.
            body.put("access_token", facebookToken);
            body.put("oauther", OauthProviderAllowed.FACEBOOK.toString());

        } catch (JSONException ex) {

            // A JSONException is only logged, and the request below is still sent with whatever
            // fields were set.
            Log.e(TAG, ex.getMessage());

        }

        super.getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_OAUTH, body, new IConnectorCallback() {
            @Override
            public void onSuccess(NewtonServerResponse response) {
                try {
                    // The reply is taken to be a JSON response; session_token and autologin_token
                    // are read from its body.
                    NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse) response;
                    getNewtonStatus().setCurrentUserToken(jsonResponse.getResponseBody().getString("session_token"));
                    getNewtonStatus().saveAutologinToken(jsonResponse.getResponseBody().getString("autologin_token"));
                } catch (JSONException ex) {
                    // If session_token is missing, the autologin token is not saved either, yet
                    // the identify event and flow completion below still run.
                    Log.e(TAG, ex.getMessage());
                }
                sendIdentifyEvent(NewtonLoginFlowType.FACEBOOK);
                concludeFlow();
            }

            @Override
            public void onFailure(NewtonError error) {
                concludeFlow(error);
            }
        });
    }


}
