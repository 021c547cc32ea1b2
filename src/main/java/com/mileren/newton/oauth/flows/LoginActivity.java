/*
 * Runs a Facebook sign-in or sign-out inside a short-lived activity and reports the outcome both
 * as the activity result and to the running Newton login flow. Callers build the launch intent
 * with the static request methods, which put the requested action in the ".action" extra. onCreate
 * reads that extra and either posts a logout, reuses a valid cached token, or posts a login whose
 * outcome comes back through onActivityResult to the registered Facebook callback. Each handled
 * path ends in setResultOKAndQuit or setResultKOAndQuit, which pack the login flags and token into
 * the result and notify Newton once per activity run. The flags and token are static, so they
 * carry over between launches of this activity.
 */
package com.mileren.newton.oauth.flows;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mileren.newton.Log;
import com.mileren.newton.Newton;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.exceptions.NewtonException;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity
{
	private static final String	TAG			= LoginActivity.class.getCanonicalName();
	private static final String	PERMISSIONS	= "public_profile";

	// Guards against notifying the Newton instance more than once per activity run
	private static final AtomicBoolean engineNotified = new AtomicBoolean(false);

	/**
	 * _is_logged picks OK or cancelled in setResultAndQuit; _is_already_logged marks a session
	 * reused from the cached token rather than obtained by a fresh login.
	 */
	private static boolean 		_is_logged = false;
	private static boolean 		_is_already_logged = false;
	/**
	 * Static token read by buildParameters and by the flow notification; a logout sets it back to
	 * null.
	 */
	private static String 		_fb_access_token = null;
	private CallbackManager     callbackManager = null;
	private AccessTokenTracker  accessTokenTracker = null;

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		super.onActivityResult(requestCode, responseCode, data);
		Log.v(TAG, "onActivityResult --- requestCode=" + requestCode + ", responseCode=" + responseCode + ", data=" + data);
		// Hands the login screen's result to the SDK, which then calls onSuccess, onCancel or
		// onError of the callback registered in onCreate.
		callbackManager.onActivityResult(requestCode, responseCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
		// Reset here as well as in onCreate so that the next launch can notify Newton again.
		engineNotified.set(false);

		if(accessTokenTracker != null)
			accessTokenTracker.stopTracking();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
        engineNotified.set(false);
		// The SDK has to be initialized before the callback manager, the tracker and the
		// AccessToken calls below use it.
		FacebookSdk.sdkInitialize(getApplicationContext());

		callbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker()
        {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
			{
				Log.v(TAG, "onCurrentAccessTokenChanged:  oldAccessToken=" + oldAccessToken + ", currentAccessToken=" + currentAccessToken);
            }
        };

		/*
		onCancel, onError are invoked when Login attempt was not a success.
		*/
		FacebookCallback<LoginResult> cb = new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				Log.v(TAG, "onSuccess");
				setAccessToken(loginResult.getAccessToken().getToken());
				// _is_logged becomes true only if the token just stored is non-null.
				_is_logged = (getAccessToken() != null);
				setResultAndQuit();
			}

			@Override
			public void onCancel()
			{
				Log.v(TAG, "onCancel");
                _is_logged = false;
				setResultKOAndQuit();
			}

			@Override
			public void onError(FacebookException exception)
			{
				Log.v(TAG, "onError");
				// getCause() can return null; the empty catch keeps that from stopping the
				// cancelled result below.
				try
				{
					Log.v(TAG, exception.getCause().toString());
				} catch(Exception ex) { }
				_is_logged = false;
				setResultKOAndQuit();
			}
		};

		// The callback must be registered before _invoke_login runs, because the login outcome is
		// delivered only to it.
		LoginManager.getInstance().registerCallback(callbackManager, cb);

		// A logout request takes precedence and skips the cached-token check. An expired cached
		// token counts as none, so a login request signs in again.
		if(isLogoutRequest())
			_invoke_logout();
		else
		{
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken != null && !accessToken.isExpired())
			{
				Log.v(TAG, "onCreate: found local access token [" + accessToken + "]");
				Log.v(TAG, "onCreate: access token: isExpired: " + accessToken.isExpired());
				setAccessToken(accessToken.getToken());

				_is_logged = (getAccessToken() != null);
				// A reused cached token is reported with .is_already_logged set to true.
				if (_is_logged)
					_is_already_logged = true;

				Log.v(TAG, "onCreate: access token: _is_logged: " + _is_logged);
				setResultAndQuit();
			}
            else
			{
				// With no valid token, only an explicit login request opens the Facebook login.
				if(isLoginRequest())
					_invoke_login();
			}
		}
	}



	private void _invoke_login()
	{
        // onCreate runs on the main thread, so posting to the main looper with a 10 ms delay
        // starts the login only after onCreate has returned.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable()
         {
             @Override
             public void run()
			{
					Log.v(TAG, "_invoke_login");
					LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList(PERMISSIONS));
             }
         }, 10);
	}


	private void _invoke_logout()
	{
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable()
         {
             @Override
             public void run()
			{
				Log.v(TAG, "_invoke_logout");
				// The permission revocation runs asynchronously, so the flags are cleared and the
				// OK result is reported without waiting for it.
				LoginActivity.disconnectFromFacebook();
				_is_logged = false;
				_is_already_logged = false;
				LoginActivity.this.setAccessToken(null);
				LoginActivity.this.setResultOKAndQuit();
             }
         }, 10);
	}


	/**
	 * An id of zero or one character counts as not logged. A JSON error leaves _is_logged
	 * unchanged. Either way the activity finishes through setResultAndQuit.
	 */
	final GraphRequest.GraphJSONObjectCallback onUserInfo = new GraphRequest.GraphJSONObjectCallback()
	{
		@Override
		public void onCompleted (JSONObject object, GraphResponse response)
		{
			Log.v(TAG, "onUserInfo completed.");
			try
			{
				String id = object.getString("id");
				String name = object.getString("name");
				Log.v(TAG, "id=" + id + ", name=" + name);
				_is_logged = (id.length() <= 1) ? false : true;
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			setResultAndQuit();
		}
	};

	private void _invoke_get_fb_userinfo_async(LoginResult loginResult)
	{
		// Sends a "me" request limited to the id and name fields and delivers the answer to
		// onUserInfo.
		GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), onUserInfo);
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id, name");
		request.setParameters(parameters);
		request.executeAsync();
	}



	private Intent buildParameters()
	{
		Intent data = new Intent();
		data.putExtra(".is_logged", isFacebookLogged());
		// isAlreadyLogged can clear the static flag when the user is not logged in, so this extra
		// carries the corrected value.
		data.putExtra(".is_already_logged", isAlreadyLogged());
		data.putExtra(".oauth_provider", NewtonLoginFlowType.FACEBOOK.toString());
		data.putExtra(".oauth_access_token", getAccessToken());
		return data;
	}

	private void setResultAndQuit()
	{
		if(_is_logged)
			setResultOKAndQuit();
		else
			setResultKOAndQuit();
	}

	private void setResultOKAndQuit()
	{
		Log.v(TAG, "setResultOKAndQuit --- Login/Logout success");
		setResult(Activity.RESULT_OK, buildParameters());
		// finish() only schedules destruction, so the notification still runs. onDestroy resets
		// the notify flag afterwards.
		this.finish();
		notifyNewtonSharedInstance();
	}

	private void setResultKOAndQuit()
	{
		Log.v(TAG, "setResultKOAndQuit --- Login/Logout failed");
		setResult(Activity.RESULT_CANCELED, buildParameters());
		this.finish();
		notifyNewtonSharedInstance();
	}

	private void notifyNewtonSharedInstance()
	{
		try
		{
			// If there is no shared instance, the method returns before setting the flag, and no
			// flow is concluded.
			Newton.getSharedInstance();
		}
		catch(NewtonException e)
		{
			Log.e(TAG, "notifyNewtonSharedInstance:: no valid instance of Newton was found!");
			return;
		}

		if(engineNotified.get())
			Log.v(TAG, "notifyNewtonSharedInstance:: already notified!");
		else
		{
			// The flag is set before the flow is concluded, so a second result call in the same
			// run only logs.
			engineNotified.set(true);
			// The running flow has to be a FacebookLoginFlow, or this cast throws.
			FacebookLoginFlow facebookFlow = (FacebookLoginFlow) NewtonStatus.getRunningLoginFlowFromActivity();
			Log.v(TAG, "notifyNewtonSharedInstance");
			// A login request concludes the flow with the token when logged in, or with a
			// cancellation error otherwise. A logout request concludes nothing.
			if(isLoginRequest())
			{
				if (isFacebookLogged())
				{
					if (isAlreadyLogged())
						facebookFlow.concludeFlow(getAccessToken());
					else
						facebookFlow.concludeFlow(getAccessToken());
				}
				else
					facebookFlow.concludeFlow(new NewtonError("RequestParam Canceled by the User"));
			}
			else if(isLogoutRequest())
				Log.v(TAG, "triggerLogoutEvent --- callback intentionally not invoked. TBD");
		}
	}




	private boolean isFacebookLogged()
	{
		Log.v(TAG, "isFacebookLogged: " + _is_logged);
		return _is_logged;
	}

	private boolean isAlreadyLogged()
	{
		Log.v(TAG, "isAlreadyLogged: " + _is_already_logged);
		// Keeps "already logged" from being reported without "logged". Example: a cached-token run
		// sets both flags, then a later run's onCancel sets only _is_logged to false.
		if(_is_already_logged && !_is_logged)
		{
			Log.w(TAG, "isAlreadyLogged: resetting status because not logged. Please check the code..");
			_is_already_logged = false;
		}
		return _is_already_logged;
	}





	private boolean isLoginRequest()
	{
		boolean ret = false;
		Intent intent = getIntent();
		if(intent != null)
		{
			String action = intent.getStringExtra(".action");
			// Both request checks read the same extra, so an intent can be a login or a logout but
			// not both. A missing intent or extra gives false.
			if(action != null && action.equals("make-login"))
				ret = true;
			else
				ret = false;
		}
		Log.v(TAG, "isLoginRequest: " + ret);
		return ret;
	}

	private boolean isLogoutRequest()
	{
		boolean ret = false;
		Intent intent = getIntent();
		if(intent != null)
		{
			String action = intent.getStringExtra(".action");
			if(action != null && action.equals("make-setAnonymousToken"))
				ret = true;
			else
				ret = false;
		}
		Log.v(TAG, "isLogoutRequest: " + ret);
		return ret;
	}




	public static Intent getLoginRequestIntent(Activity context)
	{
		return makeOAuthRequestIntent(context, "make-login");
	}


	public static Intent getLogoutRequestIntent(Activity context)
	{
		return makeOAuthRequestIntent(context, "make-setAnonymousToken");
	}

	private static Intent makeOAuthRequestIntent(Activity context, String action)
	{
		String className = LoginActivity.class.getName();
		Intent intent = new Intent();
		intent.putExtra(".action", action);
		// The explicit component points at this activity within the calling activity's package.
		intent.setComponent(new ComponentName(context, className));
		return intent;
	}

	private void setAccessToken(String token)
	{
		_fb_access_token = token;
	}

	private String getAccessToken()
	{
		return _fb_access_token;
	}






	private static void disconnectFromFacebook()
	{
		Log.v(TAG, "disconnectFromFacebook: making disconnection..");

		if(AccessToken.getCurrentAccessToken() == null)
			Log.v(TAG, "disconnectFromFacebook::already logged out");
		else
		{
			// A DELETE on /me/permissions/ revokes the app's granted permissions. Only when it
			// succeeds are the local session logged out and Newton told; an error is only logged.
			GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback()
			{
				@Override
				public void onCompleted(GraphResponse graphResponse)
				{
					Log.v(TAG, "disconnectFromFacebook::onCompleted:: graphResponse=" + graphResponse);
					if (graphResponse.getError() == null)
					{
						LoginManager.getInstance().logOut();
						notify_logout_to_newton();
					}
					else
						Log.e(TAG, graphResponse.getError().getErrorMessage());
				}
			});
			graphRequest.executeAsync();
		}
	}

	private static void notify_logout_to_newton()
	{
		// Without a shared Newton instance the logout is only logged.
		try { Newton.getSharedInstance().userLogout();
		} catch (NewtonException e) {
			Log.e(TAG, "notify_logout_to_newton:: no valid instance of Newton was found!");
		}
	}
}
