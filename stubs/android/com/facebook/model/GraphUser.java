/*
 * Stand-in for the Facebook SDK's GraphUser (no sign-in service is rebuilt here).
 */
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getUsername();

	String getName();
}
