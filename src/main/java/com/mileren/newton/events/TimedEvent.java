package com.mileren.newton.events;

import com.mileren.newton.Log;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.exceptions.NewtonException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class represents a timed event
 *
 */
class TimedEvent extends BaseEvent {
    private static String TAG = BaseEvent.class.getCanonicalName();
    private TimedEventType time_type = TimedEventType.START;
    /**
     * m_period stays -1 until setInterval is called; in a heartbeat, -1/1000 is serialised as
     * period 0.
     */
    private long m_period = -1, m_delta_seconds = 0;

    // if provided, active_timers represents a list of the active timers - their names
    private String active_timers = null;

    private TimedEvent(String name, SimpleObject customData,
			BaseEvent.EventType eventType, String sessionId, String currentUserToken) throws NewtonException {
		super(name, customData, eventType, sessionId, currentUserToken);
		
		setType(eventType == null ? EventType.TIMED : eventType);
	}

    TimedEvent(String name,
               String sessionId,
               String currentUserToken) throws NewtonException {
        this(name, null, BaseEvent.EventType.TIMED, sessionId, currentUserToken);
    }

    TimedEvent(String name, SimpleObject customData,
			   String sessionId,
               String currentUserToken) throws NewtonException {
        this(name, customData, BaseEvent.EventType.TIMED, sessionId, currentUserToken);
    }

    /**
     * Sets the list of the currently active timers - their names
     * @param activeTimers names of the active timers
     */
    void setTimers(List<String> activeTimers) {
        // List.toString gives "[a, b]"; stripping the brackets stores "a, b". An empty list stores
        // "". The list must not be null.
        this.active_timers = activeTimers.toString().substring(1, activeTimers.toString().length()-1);
    }


    /**
     * Sets the type of timer event to be used
     */
    void setTimedEventType(TimedEventType type) {
        this.time_type = type;
    }



    /**
     * return a string representing the currently set event type
     */
    @Override
    protected String convertEventType() {
        // A null or non-TIMED type yields the literal "null"; TIMED with a null time_type yields
        // plain "timer".
        String ret = "null";

        if (getType() != null) {
            switch (getType()) {
                case TIMED:
                    ret = "timer";
                    if (time_type != null) {
                        switch (time_type) {
                            case START:
                                ret +=  " start";
                                break;
                            case STOP:
                                ret +=  " stop";
                                break;
                            case BEAT:
                                ret +=  " heartbeat";
                                break;
                        }
                    }
                    break;
            }
        }

        return ret;
    }

    /**
     * Sets the interval of time for which the event is active
     * @param delta in millis
     */
    void setInterval(long delta) {
        this.m_period = delta;
    }



    /**
     * method to set the duration of the associated timer event
     */
    void setDelta(long seconds) {
        m_delta_seconds = seconds;
    }

    /**
     * method for retrieving the previously set time delta
     */
    long getDelta() {
        return m_delta_seconds;
    }




    /**
     * returns the event as a JSONObject. Conversion is due to HTTP POST generation
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();


        Log.v(TAG, "toJson: json=" + json);
        if (time_type != null) {
            if (time_type == TimedEventType.BEAT) {
                try {
                    JSONArray json_array = new JSONArray();
                    // Splits on ", ", the separator that setTimers produces, so a name that itself
                    // contains ", " comes out as several names; no timers give an empty array. A BEAT
                    // event needs setTimers to have been called before serialising.
                    String[] timer_names = active_timers.isEmpty() ? new String[0] : active_timers.split("\\, ");
                    for (String tname : timer_names) {
                        json_array.put(tname);
                    }
                    json.put("timers", json_array);
                    // Milliseconds to whole seconds with integer division, for example 90500
                    // becomes 90.
                    json.put("period", m_period/1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (time_type == TimedEventType.STOP) {
                try {
                    // "end" is the time toJson runs, not the time the timer stopped.
                    json.put("end", NewtonUtils.GetUTCdatetimeAsString());
                    // Seconds, as stored by setDelta.
                    json.put("delta", this.getDelta());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return json;
    }
}
