/*
 * Stand-in for the Facebook SDK's SessionState (no sign-in service is rebuilt here).
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED
}
