/*
 * Builds and holds the SDK's single shared instance, wiring its parts in a fixed order:
 * NewtonUtils and NewtonStatus first, then the connector configured from manifest meta-data, then
 * the event queue that sends through that connector, then the timer manager that feeds the queue.
 * Construction also installs a process-wide crash handler. When a push sender id is configured, it
 * starts push registration, whose outcome reaches listeners as a PUSH_REGISTRATION notification.
 * Public methods delegate to these parts: logout clears both tokens and publishes LOGOUT, timers
 * go to TimedEventManager, and received pushes become queued events.
 */
package com.mileren.newton;

import android.content.Context;

import com.mileren.newton.events.TimedEventManager;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.exceptions.SimpleObjectException;
import com.mileren.newton.handler.IRegisterAsyncTaskHandler;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.oauth.flows.LoginBuilder;
import com.mileren.newton.push.PushObject;
import com.mileren.newton.queue.EventQueueManager;
import com.mileren.newton.task.RegisterAsyncTask;
import com.mileren.newton.topic.NewtonNotificationEventEnriched;
import com.mileren.newton.topic.NewtonNotificationEventType;
import com.mileren.newton.topic.NewtonNotificationException;
import com.mileren.newton.topic.NewtonNotificationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK: built once per application, then reached through getSharedInstance().
 */
public class Newton {
	private static final String TAG = Newton.class.getCanonicalName();
	/**
	 * Set only by getSharedInstanceWithConfig; it stays null until then, which makes
	 * getSharedInstance throw.
	 */
	private static Newton m_shared_instance = null;

	private Context m_context = null;
	private NewtonUtils m_utils = null;
	private NewtonStatus m_status = null;
	private NewtonConnector m_connector = null;
	private EventQueueManager m_queue_manager = null;
	private NewtonInternalEvents m_internal_events = null;
	private TimedEventManager m_timed_event_manager = null;

	private Newton(Context context, String applicationId) {
		Log.v(TAG, "INIT: " + context + ", applicationId=" + applicationId);
		m_context = context;
		m_utils = new NewtonUtils(context);
		m_status = new NewtonStatus(context);

		// Kept in a local because the crash handler below needs the same base URL, with "/crash"
		// appended.
		String url = m_utils.getMetadataFromManifest("newton_url");
		m_connector = new NewtonConnector(applicationId, m_utils.getMetadataFromManifest("newton_secret"), url,
				m_utils.getMetadataFromManifest("newton_distribution_group"));
		m_queue_manager = new EventQueueManager(context, m_connector, m_utils);
		m_internal_events = new NewtonInternalEvents(m_status);
		m_timed_event_manager = new TimedEventManager(m_queue_manager, m_status);

		// Replaces the default handler for uncaught exceptions on every thread of the process;
		// each new build installs a fresh one.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(context, url + "/crash", applicationId, m_utils));

		// Registration starts only when the manifest has gcm_sender_id; without it no token is
		// requested and no PUSH_REGISTRATION message is ever published.
		String senderId = m_utils.getMetadataFromManifest("gcm_sender_id");
		if (senderId != null)
			new RegisterAsyncTask(senderId, context, new PushRegistrationHandler()).execute();
	}

	/**
	 * Every call builds a new instance and replaces the shared one, re-running all of the
	 * constructor's setup.
	 */
	public static Newton getSharedInstanceWithConfig(Context context, String applicationId) {
		m_shared_instance = new Newton(context, applicationId);
		return m_shared_instance;
	}

	public static Newton getSharedInstance() throws NewtonException {
		if (m_shared_instance == null)
			throw new NewtonException("Newton was not built: call getSharedInstanceWithConfig first.");
		return m_shared_instance;
	}

	public void userLogout() {
		Log.v(TAG, "userLogout");
		// The in-memory token is cleared first, so isUserLogged() turns false and later events
		// carry no user token.
		m_status.setCurrentUserToken(null);
		// Putting null removes the stored key, so getAutologinToken() returns null afterwards.
		m_status.saveAutologinToken(null);
		publish(NewtonNotificationEventType.LOGOUT, new SimpleObject());
	}

	public LoginBuilder getLoginBuilder() {
		return new LoginBuilder(m_queue_manager, m_status, m_internal_events, m_utils, m_context);
	}

	public void timerStart(String name, SimpleObject customData) throws NewtonException {
		m_timed_event_manager.timerStart(name, customData);
	}

	public void timerStop(String name) throws NewtonException {
		m_timed_event_manager.timerStop(name);
	}

	/**
	 * Package-private and reached from GcmBroadcastReceiver; the push becomes a PushReceivedEvent
	 * stamped with the current session and user token, queued with no callback.
	 */
	void onPushReceived(PushObject push) throws NewtonException {
		m_queue_manager.add(m_internal_events.getPushEvent(push), null);
	}

	private void publish(NewtonNotificationEventType topic, SimpleObject message) {
		try {
			NewtonNotificationManager.instance().publish(new NewtonNotificationEventEnriched(topic, message));
		} catch (NewtonNotificationException e) {
			Log.e(TAG, "publish: " + topic + " has no message");
		}
	}

	private void publishPushRegistration(boolean success) {
		Log.v(TAG, "push registration: success=" + success);
		SimpleObject message = new SimpleObject();
		try {
			message.setBool("success", success);
		} catch (SimpleObjectException e) {
			Log.e(TAG, e.getMessage());
		}
		publish(NewtonNotificationEventType.PUSH_REGISTRATION, message);
	}

	/**
	 * Sends the device's push token to the backend and tells the listeners how it went.
	 */
	private class PushRegistrationHandler implements IRegisterAsyncTaskHandler {
		@Override
		public void onSuccess(String token) {
			JSONObject body = new JSONObject();
			try {
				body.put("push_token", token);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			// Each outcome of the backend call publishes one PUSH_REGISTRATION message, with
			// success true or false.
			m_connector.sendAsyncPost(NewtonEndpointType.PUSH_REGISTRATION, body, new IConnectorCallback() {
				@Override
				public void onSuccess(NewtonServerResponse response) {
					publishPushRegistration(true);
				}

				@Override
				public void onFailure(NewtonError error) {
					publishPushRegistration(false);
				}
			});
		}

		@Override
		public void onFail() {
			publishPushRegistration(false);
		}
	}
}
