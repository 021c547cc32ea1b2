/*
 * Keeps the per-build session id and the logged user's token in memory. The autologin token lives
 * in private SharedPreferences, so it survives restarts. The running login flow is static, so it
 * is shared across instances and reachable without one.
 */
package com.mileren.newton;

import android.content.Context;
import android.content.SharedPreferences;

import com.mileren.newton.oauth.flows.BaseLoginFlow;

import java.util.UUID;

/**
 * The session, the logged user and the running login flow.
 */
public class NewtonStatus {
	private static final String PREFERENCES = "newton_status";
	private static final String AUTOLOGIN_TOKEN = "autologin_token";

	private static BaseLoginFlow m_running_login_flow = null;

	/**
	 * A fresh random UUID per NewtonStatus, so each Newton build starts a new session.
	 */
	private final String m_session_id = UUID.randomUUID().toString();
	private String m_user_token = null;
	private SharedPreferences m_preferences = null;

	public NewtonStatus(Context context) {
		m_preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public String getSessionId() {
		return m_session_id;
	}

	public String getCurrentUserToken() {
		return m_user_token;
	}

	public void setCurrentUserToken(String token) {
		m_user_token = token;
	}

	public boolean isUserLogged() {
		// Logged means only that a user token is held in memory; a stored autologin token alone
		// does not count.
		return m_user_token != null;
	}

	public void saveAutologinToken(String token) {
		m_preferences.edit().putString(AUTOLOGIN_TOKEN, token).apply();
	}

	public String getAutologinToken() {
		return m_preferences.getString(AUTOLOGIN_TOKEN, null);
	}

	public static void setRunningLoginFlow(BaseLoginFlow flow) {
		m_running_login_flow = flow;
	}

	public static BaseLoginFlow getRunningLoginFlowFromActivity() {
		return m_running_login_flow;
	}
}
