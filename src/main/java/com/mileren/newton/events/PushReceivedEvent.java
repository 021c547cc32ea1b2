/*
 * Builds a push-event record of type PUSH_RECEIVED whose JSON adds the push id, a lower-case push
 * type name and whether the push was opened or only notified.
 */
package com.mileren.newton.events;

import com.mileren.newton.exceptions.NewtonException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceivedEvent extends BaseEvent {
	private static final String name = "push-event";
	private static String TAG = PushReceivedEvent.class.getCanonicalName();
	private String push_type="standard", push_action="notified", push_id=null;
	public enum PushType {
		STANDARD, BACKGROUND, RICH
	}
	

	public PushReceivedEvent(boolean isOpened, 
			String sessionId, String currentUserToken, String push_id, PushType pushType) throws NewtonException {
		
		super(name, null, BaseEvent.EventType.PUSH_RECEIVED, sessionId, currentUserToken);
		this.push_id = push_id; 

		setPushType(pushType);
		
		if(isOpened)
			this.push_action="opened";
		else
			this.push_action="notified";
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = super.toJson();
		try {
			// With org.json, putting a null push_id drops the key instead of writing null.
			obj.put("push_id", push_id);
			obj.put("push_type", push_type);
			obj.put("push_action", push_action);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private void setPushType(PushType pushType){
		// A null pushType throws NullPointerException here; STANDARD keeps the field's initial
		// "standard".
		switch (pushType) {
		case BACKGROUND:
			this.push_type="background";
			break;
		case RICH:
			this.push_type="rich";
			break;
		case STANDARD:
			this.push_type="standard";
			default:
				break;
		}
		
	}
	
}
