/*
 * Stand-in for the Facebook SDK's Session (no sign-in service is rebuilt here). Opening a session
 * always succeeds: the state becomes OPENED and each status callback is called once.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		/**
		 * The fragment is ignored, as no login screen is started; in the Facebook SDK the login
		 * flow is started from it.
		 */
		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static final String SAVED_STATE = "com.facebook.Session.state";

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Gives back the session saved in the bundle, or null when none was saved.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		if (!bundle.containsKey(SAVED_STATE))
			return null;
		Session session = new Session(context);
		session.state = (SessionState) bundle.getSerializable(SAVED_STATE);
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putSerializable(SAVED_STATE, session.state);
	}

	public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(fragment).setCallback(callback));
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		state = SessionState.OPENED;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, state, null);
	}

	/**
	 * Always reports the result as not handled; the SDK's Session reads the login activity's
	 * result here to finish opening.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
