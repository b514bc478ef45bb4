/*
 * Stand-in for the Facebook SDK's Request (no sign-in service is rebuilt here). The me-request
 * answers, on the UI thread, with the user that the system properties facebook.user.id,
 * facebook.user.username and facebook.user.name name, or with no user when no id is set.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final GraphUserCallback callback;

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	public void executeAsync() {
		final String id = System.getProperty("facebook.user.id");
		final GraphUser user = id == null ? null : new GraphUser() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getUsername() {
				return System.getProperty("facebook.user.username");
			}

			@Override
			public String getName() {
				return System.getProperty("facebook.user.name");
			}
		};
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(user, new Response());
			}
		});
	}
}
