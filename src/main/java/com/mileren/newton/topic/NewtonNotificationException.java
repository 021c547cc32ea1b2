/*
 * Checked exception thrown for a null listener or a null event payload.
 */
package com.mileren.newton.topic;

public class NewtonNotificationException extends Exception {}
