/*
 * Builds the SDK's own events from the shared NewtonStatus, stamping each with the session id and
 * user token that are current when it is built.
 */
package com.mileren.newton;

import com.mileren.newton.events.BaseEvent;
import com.mileren.newton.events.PushReceivedEvent;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.oauth.flows.NewtonLoginFlowType;
import com.mileren.newton.push.PushObject;

/**
 * Builds the events that the SDK sends on its own.
 */
public class NewtonInternalEvents {
	private NewtonStatus m_status = null;

	public NewtonInternalEvents(NewtonStatus status) {
		m_status = status;
	}

	public BaseEvent getIdentifyEvent(NewtonLoginFlowType type, SimpleObject customData) throws NewtonException {
		// The flow type's enum name becomes the event name, so each identify event is named after
		// its login flow.
		return new BaseEvent(type.name(), customData, BaseEvent.EventType.IDENTIFY, m_status.getSessionId(), m_status.getCurrentUserToken());
	}

	public PushReceivedEvent getPushEvent(PushObject push) throws NewtonException {
		return new PushReceivedEvent(false, m_status.getSessionId(), m_status.getCurrentUserToken(), push.getPushId(), push.getPushType());
	}
}
