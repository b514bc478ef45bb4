/*
 * Stand-in for the Facebook SDK's LoggingBehavior (no sign-in service is rebuilt here).
 */
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
