package com.dorbevan.aibase.common.logger;

/** How important a log line is: RELEASE lines are the ones kept in a release build. */
public enum LogLevel {
	DEBUG, RELEASE
}
