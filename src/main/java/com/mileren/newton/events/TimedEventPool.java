package com.mileren.newton.events;

import com.mileren.newton.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * pool of timers of current activity
 *
 */
class TimedEventPool {
    private static final String TAG = TimedEventPool.class.getCanonicalName();

    private List<TimedEvent> m_pool = new ArrayList<TimedEvent>();

    /**
     * Standard constructor
     */
    TimedEventPool() {
        this.m_pool = new ArrayList<TimedEvent>();
    }

    private List<TimedEvent> getPool() {
        return this.m_pool;
    }

    /**
     * adds an event to the list, if it was not already present.
     *
     * @return true if the event was added, false if it was already in the list
     */
    boolean add(TimedEvent timedEvent) {
        boolean ret = true;

        // This duplicate check uses equals, whereas contains(TimedEvent) below matches by name, so
        // the two can disagree.
        if (!m_pool.contains(timedEvent))
            m_pool.add(timedEvent);
        else {
            Log.v(TAG, "add: failed. Element already in list");
            ret = false;
        }

        return ret;
    }

    /**
     * removes the provided event
     *
     * @return true if the element was removed, false otherwise (i.e. element not in list, etc)
     */
    boolean remove(TimedEvent timedEvent) {
        // Removes only the first element equal to the argument.
        return m_pool.remove(timedEvent);
    }

    /**
     * Removes all items
     */
    void removeAll() {
        m_pool.clear();
    }

    /**
     * Check if the timedEvent match any active timer in the list
     * match rule --> name
     *
     * @return true whether there is a match, false otherwise
     */
    boolean contains(TimedEvent timedEvent) {
        boolean ret = false;

        for (TimedEvent e : m_pool) {
            // Every pooled event must have a non-null name, or this comparison throws.
            if (e.getName().equals(timedEvent.getName())) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * gets the event with the provided name
     *
     * @return the matching event, or null if none
     */
    TimedEvent get(String timerName) {
        TimedEvent ret = null;

        for (TimedEvent element : m_pool) {
            // Searches in insertion order and returns the first match if names repeat.
            if (element.getName().equals(timerName)) {
                ret = element;
                break;
            }
        }

        return ret;
    }

    /**
     * gets the size of the pool
     */
    int size() {
        return m_pool.size();
    }

    /**
     * gets the iterator of the pool
     */
    Iterator<TimedEvent> getIterator() {
        // Changing the pool during iteration, other than through Iterator.remove, makes the
        // ArrayList iterator throw ConcurrentModificationException.
        return m_pool.iterator();
    }



    /**
     * gets a list of the timed event names
     */
    List<String> getNamesList() {
        // Names come back in insertion order, in the form TimedEvent.setTimers expects.
        List<String> ret = new ArrayList<String>();


        for (BaseEvent e: m_pool) {
            ret.add(e.getName());
        }


        return ret;
    }


}
