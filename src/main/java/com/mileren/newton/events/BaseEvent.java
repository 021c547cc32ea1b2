/*
 * Holds an event's name, type, custom data, session id and user token, with a creation time taken
 * when it is built. toJson turns it into the JSON the backend receives, with the type mapped to a
 * short string and the creation time formatted in UTC.
 */
package com.mileren.newton.events;

import com.mileren.newton.NewtonUtils;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.exceptions.NewtonException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event as the queue stores it and the backend receives it.
 */
public class BaseEvent {
	private static String TAG = BaseEvent.class.getCanonicalName();

	public enum EventType {
		IDENTIFY, PUSH_RECEIVED, TIMED
	}

	private String name = null;
	private SimpleObject custom_data = null;
	private EventType type = null;
	private String session_id = null, user_token = null;
	/**
	 * Set at construction, so it records when the event was built, not when it is sent.
	 */
	private long creation_date = System.currentTimeMillis();

	/**
	 * An empty name throws. A null type is allowed, for subclasses that set it afterwards.
	 */
	public BaseEvent(String name, SimpleObject customData, EventType type, String sessionId, String currentUserToken) throws NewtonException {
		if (name == null || name.isEmpty())
			throw new NewtonException("Invalid event name!");
		this.name = name;
		this.custom_data = customData;
		this.type = type;
		this.session_id = sessionId;
		this.user_token = currentUserToken;
	}

	public String getName() {
		return name;
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public long getCreationDate() {
		return creation_date;
	}

	/**
	 * The queue stores and deletes events under this string, which toJson sends as creation_date.
	 */
	public String getCreationDateAsString() {
		return NewtonUtils.GetUTCdatetimeAsString(creation_date);
	}

	protected String convertEventType() {
		// A null type becomes the string "null", so event_type is always present in the JSON.
		String ret = "null";
		if (type != null) {
			switch (type) {
			case IDENTIFY:
				ret = "identify";
				break;
			case PUSH_RECEIVED:
				ret = "push";
				break;
			case TIMED:
				ret = "timer";
				break;
			}
		}
		return ret;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("event_type", convertEventType());
			json.put("name", name);
			json.put("creation_date", getCreationDateAsString());
			// org.json removes a key whose value is null, so a missing session id or user token
			// leaves that key out.
			json.put("session_id", session_id);
			json.put("user_token", user_token);
			if (custom_data != null)
				json.put("custom_data", custom_data.toJson());
		} catch (JSONException e) {
			// A failed put is only printed; the partly filled object is still returned.
			e.printStackTrace();
		}
		return json;
	}
}
