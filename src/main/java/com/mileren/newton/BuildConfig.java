package com.mileren.newton;

/**
 * Build settings of the Newton SDK.
 */
public final class BuildConfig {
  public static final String VERSION_NAME = "1.0";
  // Milliseconds for each of connect, read and write.
  public static final Integer CONNECTION_TIMEOUT = 10000;
  public static final int QUEUE_NO_NETWORK_MAX_ATTEMPTS = 5;
  public static final int HTTPCLIENT_MAX_EVENTS_ACCEPTED = 50;
  // Milliseconds between two events added to the queue.
  public static final long ADD_TO_QUEUE_MIN_TRESHOLD = 10L;
  // Milliseconds queued data waits before it is sent in a block smaller than the full one.
  public static final long QUEUE_VALIDITY_TIME = 30000L;
  // Milliseconds between two heartbeats of the running timers.
  public static final long HEARTBEAT_PERIOD = 60000L;
}
