/*
 * Presents the sign-in screen and drives Facebook login, then registers the Facebook account with
 * the server. After the activity exists, the screen binds its views, wires its buttons and
 * positions them, and keeps a Facebook Session active. The Facebook button shows the rules, opens
 * the session, and on opening fetches the user's profile through the session callback. It then
 * posts the profile in signInByFacebook and hands the parsed result to the activity. The two email
 * buttons instead start LoginByEmailPage in sign-up or sign-in mode.
 */
package com.talvevel.touchthesky.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.downloader.stringdownloader.AsyncStringDownloader;
import com.talvevel.podgate.common.utils.AppInfoUtils;
import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.podgate.common.utils.ResizeUtils.ParentType;
import com.talvevel.podgate.common.utils.ToastUtils;
import com.talvevel.touchthesky.BaseFragmentV4;
import com.talvevel.touchthesky.R;
import com.talvevel.touchthesky.model.Response;
import com.talvevel.touchthesky.model.TouchUser;

public class LoginPage extends BaseFragmentV4 {

	Button btnFacebookLogin;
	Button btnEmailSignUp;
	Button btnEmailLogin;
	View ivMainLogo;
	
	/**
	 * Created on the first Facebook login and reused afterwards; it stays null until then, so
	 * later code checks it before dismissing.
	 */
	ProgressDialog pdLoading;

	/**
	 * The same callback instance is added in onStart and removed in onStop, so the pair must share
	 * this field.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container there is nothing to show, so no view is built.
		if (container == null) {
			return null;
		}

		mThisView = inflater.inflate(R.layout.layout_page_login, null);
		return mThisView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// bindViews runs first because setListener and setSize use the buttons it assigns.
		bindViews();
		setVariables();
		createPage();
		downloadInfo();
		setListener();
		setSize();
		setPage();

		mActivity.showClouds();
		
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		// Reuses an already active session; otherwise it restores one saved by
		// onSaveInstanceState, or creates a new one, and makes it the active session.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
		}
	}

	@Override
	protected void bindViews() {
		mainLayout = (FrameLayout) mThisView
				.findViewById(R.id.loginPage_mainLayout);
		ivMainLogo = mThisView.findViewById(R.id.ivMainLogo);
		btnFacebookLogin = (Button) mThisView
				.findViewById(R.id.btnFacebookLogin);
		btnEmailSignUp = (Button) mThisView.findViewById(R.id.btnEmailSignUp);
		btnEmailLogin = (Button) mThisView.findViewById(R.id.btnEmailLogin);
	}

	@Override
	protected void setVariables() {
	}

	@Override
	protected void createPage() {
	}

	@Override
	protected void setListener() {
		btnFacebookLogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				mActivity.hideClouds();
				// loginFacebook runs only through this Runnable, so showRules decides when
				// Facebook login starts.
				mActivity.showRules(new Runnable() {
					@Override
					public void run() {
						loginFacebook();
					}
				});
			}
		});

		btnEmailSignUp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoginByEmailPage lepf = new LoginByEmailPage();
				Bundle args = new Bundle();
				// "up" opens the email page for sign-up; the Email Login button passes "in"
				// instead.
				args.putString("sign", "up");
				mActivity.startPage(lepf, args, true);
			}
		});

		btnEmailLogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoginByEmailPage lepf = new LoginByEmailPage();
				Bundle args = new Bundle();
				args.putString("sign", "in");
				mActivity.startPage(lepf, args, true);
			}
		});
	}

	@Override
	protected void setSize() {
		// Runs before the viewResize calls below.
		ResizeUtils.setBasicValues(mActivity, 640);

		// Each call passes width, height, parent type and gravity, then two four-value arrays;
		// only the second value of the first array is set, giving vertical offsets 140, -120, 50
		// and 280.
		ResizeUtils.viewResize(265, 53, ivMainLogo, ParentType.FrameLayout, Gravity.CENTER_HORIZONTAL, new int[] { 0, 140, 0, 0 }, new int[] { 0, 0, 0, 0 });

		ResizeUtils.viewResize(450, 120, btnFacebookLogin, ParentType.FrameLayout, Gravity.CENTER, new int[] { 0, -120, 0, 0 },
				new int[] { 0, 0, 0, 0 });

		ResizeUtils.viewResize(450, 120, btnEmailSignUp, ParentType.FrameLayout, Gravity.CENTER, new int[] { 0, 50, 0, 0 }, new int[] { 0, 0, 0, 0 });
		
		ResizeUtils.viewResize(320, 100, btnEmailLogin, ParentType.FrameLayout, Gravity.CENTER, new int[] { 0, 280, 0, 0 }, new int[] { 0, 0, 0, 0 });
	}

	@Override
	protected void downloadInfo() {
	}

	@Override
	protected void setPage() {
	}

	@Override
	protected View getSubjectView() {
		return null;
	}

	@Override
	protected int getContentViewId() {
		return 0;
	}

	@Override
	public boolean onBackKeyPressed() {
		return false;
	}

	@Override
	public void onRefreshClicked() {
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {

			// Once the session is open, the profile request runs asynchronously. Any other state
			// only closes the progress dialog.
			if (session.isOpened()) {
				Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user,
							com.facebook.Response response) {
						if (user != null) {
							String fb_id = user.getId();
							String email = null;
							if(user.getUsername() != null) {
								email = user.getUsername()+"@facebook.com";
							} else {
								email = user.getId();
							}
							String nick = user.getName();
							signInByFacebook(fb_id, email, nick);
						} else {
							ToastUtils.showToast("User is null");
							pdLoading.dismiss();
						}
					}
				}).executeAsync();
			} else {
				if (pdLoading != null) {
					pdLoading.dismiss();
				}
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Attaching here means session changes are delivered only while the fragment is started.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}


	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the login activity's result to the session, which then opens and calls
		// statusCallback.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Saves the session so onActivityCreated can restore it after recreation.
		Session.saveSession(session, outState);
	}



	protected void loginFacebook() {
		Session session = Session.getActiveSession();

		if(pdLoading == null) {
			pdLoading = ProgressDialog.show(mActivity, "TouchTheSky", "페이스북으로 로그인 중입니다");
		} else {
			pdLoading.show();
		}
		// A session that has been created but never opened is opened for reading in place. An
		// opened or closed one is replaced through openActiveSession with login UI allowed.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		} else {
			Session.openActiveSession(getActivity(), this, true, statusCallback);
		}
	}

	protected void signInByFacebook(String fb_id, String email, String nick) {
		String url = "https://android.example/ci/touchusers/sign_in.json";
		String key = "fbsignup";

		// The body is the shared string from AppInfoUtils followed by URL-encoded fb_id, email and
		// nick fields.
		String post_value = AppInfoUtils.getAddedString()+"&touchuser[fb_id]="+Uri.encode(fb_id)+"&touchuser[email]="+Uri.encode(email)+"&touchuser[nick]="+Uri.encode(nick);
		
		OLog.i("sign up url : " + url + "?" + post_value);

		AsyncStringDownloader.OnCompletedListener ocl = new AsyncStringDownloader.OnCompletedListener() {
			
			@Override
			public void onErrorRaised(String url, Exception e) {
				e.printStackTrace();
				pdLoading.cancel();
				ToastUtils.showToast(R.string.network_has_some_problem);
			}
			
			@Override
			public void onCompleted(String url, String result) {
				Response resp = Response.parseFromJsonString(result, "user");
				if(resp != null) {
					// A success of 1 signs the user in with the parsed "user" data, and 2 asks the
					// activity to verify the sign-up. Any other value only closes the dialog.
					if(resp.success == 1) {
						TouchUser user = TouchUser.parseFromJsonObject(resp.data);
						mActivity.onSignInCompleted(user);
					} else if(resp.success == 2){
						mActivity.onSignVerifyReady();
					}
				} else {
					ToastUtils.showToast("sign in failed");
				}
				
				if(pdLoading != null) {
					pdLoading.cancel();
				}
			}
		};
		
		AsyncStringDownloader.download(url, key, ocl, post_value);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the activity's reference to this page once it is destroyed.
		mActivity.lpf = null;
	}

}
