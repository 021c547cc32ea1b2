/*
 * Kinds of timed event: start, stop and the periodic heartbeat.
 */
package com.mileren.newton.events;

enum TimedEventType {
    START, STOP, BEAT
}
