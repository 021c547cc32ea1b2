/*
 * Drives every login flow through LoginBuilder against the test backend and records the completion
 * callback's results in outcomes. The tests cover MSISDN-PIN login with token reuse by autologin,
 * refusals for missing values and unknown subscribers, and Facebook login and logout through
 * LoginActivity. They also cover an expired Facebook token and a cancelled Facebook login. Each
 * Facebook test starts from a logged-out LoginManager.
 */
package com.mileren.newton.oauth.flows;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.mileren.newton.NewtonError;
import com.mileren.newton.exceptions.LoginFlowBackendError;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.queue.NewtonTestCase;
import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationEventType;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginFlowTest extends NewtonTestCase {
    /** What the flow's callback heard: "success", or the error. */
    private final List<Object> outcomes = new CopyOnWriteArrayList<>();
    private final IBasicResponse callback = new IBasicResponse() {
        @Override
        public void onSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onFailure(NewtonError error) {
            outcomes.add(error);
        }
    };

    @Before
    public void noFacebookUser() {
        // Clears any Facebook session left by an earlier test, so each flow starts without a
        // current token.
        LoginManager.getInstance().logOut();
    }

    private LoginBuilder builder() throws Exception {
        // Every flow built here reports to the same callback, and therefore to outcomes.
        return newton().getLoginBuilder().setOnFlowCompleteCallback(callback);
    }

    private Object outcome() throws InterruptedException {
        // It waits for exactly one entry and removes it, so the next call waits for the next
        // outcome.
        waitUntil(() -> outcomes.size() == 1);
        return outcomes.remove(0);
    }

    @Test
    public void msisdnPinLoginStoresTheTokensAndIdentifiesTheUser() throws Exception {
        int sent = backend.bodies(BULK).size();
        builder().setMsisdn(SUBSCRIBER).setPin(PIN).setImsi().getMsisdnPinLoginFlow().startLoginFlow();
        assertEquals("success", outcome());
        // Once logged in, building any flow fails inside the builder's check, before
        // startLoginFlow.
        assertThrows(UserAlreadyLoggedException.class, () -> builder().setCustomID("c").getCustomLoginFlow());

        idle(com.mileren.newton.BuildConfig.QUEUE_VALIDITY_TIME);
        waitUntil(() -> backend.bodies(BULK).size() > sent);
        JSONObject identify = sentEvents(sent).get(0);
        assertEquals("identify", identify.getString("event_type"));
        // The identify event's name matches the NewtonLoginFlowType constant of the flow that
        // logged in.
        assertEquals("MSISDN_PIN", identify.getString("name"));

        // the saved autologin token logs the user in again after a restart, until the backend forgets it
        restartApp();
        // After a restart, the autologin token saved by the PIN login is enough for
        // getAutoLoginFlow to pass its checks.
        builder().getAutoLoginFlow().startLoginFlow();
        assertEquals("success", outcome());
        restartApp();
        backend.stop();
        // A newly started backend does not know the saved token, so the next autologin fails with
        // TOKEN_EXPIRED.
        backend = start();
        builder().getAutoLoginFlow().startLoginFlow();
        assertEquals(LoginFlowBackendError.LoginFlowErrorType.TOKEN_EXPIRED, ((LoginFlowBackendError) outcome()).getLoginErrorType());
    }

    @Test
    public void flowsRefuseMissingValuesAndUnknownSubscribers() throws Exception {
        // A missing pin fails while the flow is built.
        assertThrows(NewtonException.class, () -> builder().setMsisdn(SUBSCRIBER).getMsisdnPinLoginFlow());
        // On a fresh start, with no saved autologin token, building the autologin flow fails too.
        assertThrows(NewtonException.class, () -> builder().getAutoLoginFlow());

        // The builder accepts this number, and only the backend's reply turns it into
        // USER_NOT_SUBSCRIBED.
        builder().setMsisdn("3000000000").setPin(PIN).getMsisdnPinLoginFlow().startLoginFlow();
        assertEquals(LoginFlowBackendError.LoginFlowErrorType.USER_NOT_SUBSCRIBED, ((LoginFlowBackendError) outcome()).getLoginErrorType());
    }

    private ShadowActivity loginActivity(Activity host) {
        // The flow asks the host to start LoginActivity for a result. The test builds that
        // activity from the recorded intent, and idle(10) lets its posted work run.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity activity = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        idle(10);
        return shadowOf(activity);
    }

    @Test
    public void facebookLoginAndLogoutRunThroughLoginActivity() throws Exception {
        int oauth = backend.bodies("/login/oauth").size();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookLoginFlow flow = builder().setOAuthProvider(OauthProviderAllowed.FACEBOOK).setActivity(host).getOAuthLoginFlow();
        flow.startLoginFlow();

        ShadowActivity login = loginActivity(host);
        // LoginActivity in turn starts a Facebook activity for a result. Answering it with an
        // access_token extra completes the login.
        Intent facebook = login.getNextStartedActivityForResult().intent;
        login.receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-1"));
        assertEquals(Activity.RESULT_OK, login.getResultCode());
        assertEquals("success", outcome());
        // The Facebook token must be forwarded in the body of the next /login/oauth request.
        assertEquals("fb-token-1", new JSONObject(backend.await("/login/oauth", oauth + 1, 1000)).getString("access_token"));

        // Listening begins before logout, so the single LOGOUT notification is captured.
        List<NewtonNotificationEvent> logouts = listen(NewtonNotificationEventType.LOGOUT);
        flow.startLogoutFlow();
        // Logout also runs through LoginActivity, launched from the same host.
        loginActivity(host);
        idle(10);
        assertEquals(1, logouts.size());
        assertNull(AccessToken.getCurrentAccessToken());
        // After logout, building a flow no longer raises UserAlreadyLoggedException.
        builder().setCustomID("c").getCustomLoginFlow();
    }

    @Test
    public void anExpiredFacebookTokenSignsInAgain() throws Exception {
        // This token expired one second before the test runs.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-expired", new Date(System.currentTimeMillis() - 1000)));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        builder().setOAuthProvider(OauthProviderAllowed.FACEBOOK).setActivity(host).getOAuthLoginFlow().startLoginFlow();

        // An expired token leads LoginActivity to start a fresh Facebook login, and no outcome has
        // been reported yet.
        assertEquals(LoginManager.ACTION_LOGIN, loginActivity(host).getNextStartedActivityForResult().intent.getAction());
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void aCancelledFacebookLoginFails() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        builder().setOAuthProvider(OauthProviderAllowed.FACEBOOK).setActivity(host).getOAuthLoginFlow().startLoginFlow();

        ShadowActivity login = loginActivity(host);
        // A cancelled result ends LoginActivity with RESULT_CANCELED and reports a NewtonError to
        // the callback.
        login.receiveResult(login.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, login.getResultCode());
        assertTrue(outcome() instanceof NewtonError);
    }
}
