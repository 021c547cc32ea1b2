/*
 * Wraps one JSONObject; setBool stores a flag and rethrows any JSONException as
 * SimpleObjectException.
 */
package com.mileren.newton;

import com.mileren.newton.exceptions.SimpleObjectException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom data that an app attaches to events and that topic notifications carry.
 */
public class SimpleObject {
	private final JSONObject m_data = new JSONObject();

	public void setBool(String key, boolean value) throws SimpleObjectException {
		try {
			m_data.put(key, value);
		} catch (JSONException e) {
			throw new SimpleObjectException(e.getMessage());
		}
	}

	public JSONObject toJson() {
		// Returns the backing object itself, so edits to it change this SimpleObject.
		return m_data;
	}
}
