/*
 * Shows an email form that switches between sign-up and sign-in, checks the input, posts
 * URL-encoded credentials to a remote service and hands the parsed JSON reply to the hosting
 * activity. onActivityCreated runs the base-class setup hooks in a fixed order and then picks the
 * form from the "sign" argument. Tapping the email field offers device account names plus a
 * custom-entry choice, and every key event re-runs validate() to enable or disable the submit
 * button. onSubmitted checks sign-up fields and sends the request only once the activity's
 * showRules callback runs. currentFormType is the shared state: setForm writes it, and validate
 * and onSubmitted read it.
 */
package com.talvevel.touchthesky.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.downloader.stringdownloader.AsyncStringDownloader;
import com.talvevel.podgate.common.utils.AppInfoUtils;
import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.podgate.common.utils.ToastUtils;
import com.talvevel.touchthesky.BaseFragment;
import com.talvevel.touchthesky.R;
import com.talvevel.touchthesky.model.Response;
import com.talvevel.touchthesky.model.TouchUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;

public class LoginByEmailPage extends BaseFragment {

	public enum FormType {
		SIGN_UP, SIGN_IN
	}

	/**
	 * Only setForm changes this; with no fragment arguments it stays SIGN_UP and the fields keep
	 * the visibility the layout gives them.
	 */
	FormType currentFormType = FormType.SIGN_UP;

	View ivMainLogo;
	EditText edtEmail;
	EditText edtPassword;
	EditText edtPasswordConfirm;
	EditText edtNick;
	Button btnSubmit;

	/**
	 * Kept as a field so the dialog's click callback can index the same array that was shown; it
	 * is cleared after an account is picked.
	 */
	CharSequence[] items;

	ProgressDialog pdLoading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container no view is inflated, and null is returned.
		if (container == null) {
			return null;
		}
		mThisView = inflater.inflate(R.layout.layout_page_login_email, null);

		return mThisView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// bindViews must run first because setListener, setSize and setForm all use the bound
		// fields.
		bindViews();
		setVariables();
		createPage();
		downloadInfo();
		setListener();
		setSize();
		setPage();

		Bundle extras = getArguments();
		if (extras != null) {
			// The "sign" value defaults to "up"; any other value, for example "in", selects
			// sign-in, and a missing argument bundle skips this choice.
			if ("up".equals(extras.getString("sign", "up"))) {
				setForm(FormType.SIGN_UP);
			} else {
				setForm(FormType.SIGN_IN);
			}

		}
	}

	/**
	 * Besides showing or hiding the confirm and nick fields and swapping the button art, this sets
	 * the type that validate and onSubmitted branch on.
	 */
	private void setForm(FormType formType) {
		currentFormType = formType;

		if (formType == FormType.SIGN_IN) {
			edtPasswordConfirm.setVisibility(View.GONE);
			edtNick.setVisibility(View.GONE);
			btnSubmit.setBackgroundResource(R.drawable.button_login);
		} else if (formType == FormType.SIGN_UP) {
			edtPasswordConfirm.setVisibility(View.VISIBLE);
			edtNick.setVisibility(View.VISIBLE);
			btnSubmit.setBackgroundResource(R.drawable.button_signup);
		}
	}

	@Override
	protected void bindViews() {
		mainLayout = (FrameLayout) mThisView
				.findViewById(R.id.loginByEmailPage_mainLayout);

		ivMainLogo = mThisView.findViewById(R.id.ivMainLogo);
		edtEmail = (EditText) mThisView.findViewById(R.id.edtEmail);
		edtPassword = (EditText) mThisView.findViewById(R.id.edtPassword);
		edtPasswordConfirm = (EditText) mThisView
				.findViewById(R.id.edtPasswordConfirm);
		edtNick = (EditText) mThisView.findViewById(R.id.edtNick);

		btnSubmit = (Button) mThisView.findViewById(R.id.btnSubmit);
	}

	@Override
	protected void setVariables() {

	}

	@Override
	protected void createPage() {

	}

	@Override
	protected void setListener() {
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSubmitted();
			}
		});

		edtEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.choose_a_account);

				AccountManager mgr = AccountManager.get(getActivity());
				Account[] accounts = mgr.getAccounts();
				// A HashSet drops duplicate names, so an address held by two account types is
				// listed once; its iteration order is not fixed, so the custom entry can appear
				// anywhere in the list.
				HashSet<CharSequence> alItems = new HashSet<CharSequence>();

				alItems.add(getActivity().getString(R.string.custom_input));

				for (int i = 0; i < accounts.length; i++) {
					// Only account names containing "@" are offered, so other account kinds are
					// left out.
					if (accounts[i].name.contains("@"))
						alItems.add(accounts[i].name);
				}

				items = new CharSequence[alItems.size()];
				alItems.toArray(items);

				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// An entry containing "@" is taken as an account address and copied into
						// the field; any other entry switches the field to manual typing.
						if (((String) items[which]).contains("@")) {
							edtEmail.setText(items[which]);
							edtEmail.setSelected(true);
							items = null;
						} else {
							// Making the field focusable and removing its click listener means
							// later taps edit the text instead of reopening the chooser.
							edtEmail.setFocusable(true);
							edtEmail.setFocusableInTouchMode(true);
							edtEmail.setText("");
							edtEmail.setOnClickListener(null);
							edtEmail.requestFocusFromTouch();
							// simulate a tap so the keyboard opens for custom input
							edtEmail.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The 50 ms delay lets the focus request settle; the down and
									// up events at (0,0) are recycled after dispatch because
									// obtain draws them from a shared pool.
									MotionEvent motionEventDown = MotionEvent
											.obtain(SystemClock
													.uptimeMillis(),
													SystemClock.uptimeMillis(),
													MotionEvent.ACTION_DOWN, 0,
													0, 0);
									MotionEvent motionEventUp = MotionEvent
											.obtain(SystemClock
													.uptimeMillis(),
													SystemClock.uptimeMillis(),
													MotionEvent.ACTION_UP, 0,
													0, 0);
									edtEmail.dispatchTouchEvent(motionEventDown);
									edtEmail.dispatchTouchEvent(motionEventUp);
									motionEventDown.recycle();
									motionEventUp.recycle();
								}
							}, 50);
						}
					}
				});
				builder.create().show();
			}
		});

		// While focused a field is marked selected, and after it loses focus it stays selected
		// only if it holds text, so filled fields keep that state.
		View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setSelected(true);
				} else {
					EditText et = (EditText) v;
					if (et.getText().toString().length() != 0)
						v.setSelected(true);
					else
						v.setSelected(false);
				}
			}
		};
		edtEmail.setOnFocusChangeListener(ofcl);
		edtPassword.setOnFocusChangeListener(ofcl);
		edtPasswordConfirm.setOnFocusChangeListener(ofcl);
		edtNick.setOnFocusChangeListener(ofcl);

		View.OnKeyListener okl = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Runs on every key event and returns false, so the key still reaches the field
				// while the button state is recomputed.
				btnSubmit.setEnabled(validate());
				return false;
			}
		};

		edtEmail.setOnKeyListener(okl);
		edtPassword.setOnKeyListener(okl);
		edtPasswordConfirm.setOnKeyListener(okl);
		edtNick.setOnKeyListener(okl);
	}

	/**
	 * Only checks for emptiness: email and password always, plus confirm and nick on sign-up; for
	 * example, a sign-up form with an empty nick returns false even when the passwords match.
	 * Password equality is checked in onSubmitted instead.
	 */
	protected boolean validate() {
		boolean result = true;
		if (edtEmail.getText().toString().length() == 0)
			result = false;

		if (edtPassword.getText().toString().length() == 0)
			result = false;

		if (currentFormType == FormType.SIGN_UP) {
			if (edtPasswordConfirm.getText().toString().length() == 0)
				result = false;

			if (edtNick.getText().toString().length() == 0)
				result = false;
		}

		return result;
	}

	@Override
	protected void setSize() {
		ResizeUtils.setBasicValues(mActivity, 640);

		ResizeUtils.viewResize(265, 53, ivMainLogo,
				ResizeUtils.ParentType.FrameLayout, Gravity.CENTER_HORIZONTAL,
				new int[] { 0, 140, 0, 0 }, new int[4]);

		ResizeUtils.viewResize(450, 73, edtEmail,
				ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY,
				new int[4], new int[] { 15, 15, 15, 15 });

		ResizeUtils.viewResize(450, 73, edtPassword,
				ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY,
				new int[] { 0, 25, 0, 0 }, new int[] { 15, 15, 15, 15 });

		ResizeUtils.viewResize(450, 73, edtPasswordConfirm,
				ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY,
				new int[] { 0, 25, 0, 0 }, new int[] { 15, 15, 15, 15 });

		ResizeUtils.viewResize(450, 73, edtNick,
				ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY,
				new int[] { 0, 25, 0, 0 }, new int[] { 15, 15, 15, 15 });

		ResizeUtils.viewResize(232, 75, btnSubmit,
				ResizeUtils.ParentType.LinearLayout, Gravity.CENTER_HORIZONTAL,
				new int[] { 0, 90, 0, 0 }, new int[4]);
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

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * URL-encodes as UTF-8 so characters such as & or = in user input cannot split the form body;
	 * for example "a&b" becomes "a%26b". If the encoding is rejected, the raw text is used.
	 */
	private static String encodeValue(CharSequence value) {
		try {
			return URLEncoder.encode(value.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value.toString();
		}
	}

	public void onSubmitted() {
		// For sign-up the first failed check shows its toast and stops; the order is email,
		// password, then confirmation match. The nick is not checked here, and sign-in posts
		// without any checks in this method.
		switch (currentFormType) {
		case SIGN_UP:
			if (edtEmail.getText().toString().length() == 0) {
				ToastUtils.showToast(R.string.you_didnt_enter_an_email);
				return;
			} else if (edtPassword.getText().toString().length() == 0) {
				ToastUtils.showToast(R.string.you_didnt_enter_a_password);
				return;
			} else if (!edtPassword.getText().toString()
					.equals(edtPasswordConfirm.getText().toString())) {
				ToastUtils.showToast(R.string.password_confirmation_is_failed);
				return;
			}

			// The sign-up request is deferred until the activity runs this callback from
			// showRules.
			mActivity.showRules(new Runnable() {
				@Override
				public void run() {
					onSignUpSubmitted();
				}
			});
			break;
		case SIGN_IN:
			onSignInSubmitted();
			break;
		default:
			break;
		}
	}

	public void onSignUpSubmitted() {
		// The dialog is kept in pdLoading so that both the error path and the completion path of
		// the listener can cancel it.
		pdLoading = ProgressDialog.show(mActivity, "TouchTheSky",
				"Signing Up...");

		String url = "https://android.service.example/ci/touchusers/sign_up.json";
		String key = "signup";
		// The body starts with the string from AppInfoUtils, followed by bracketed touchuser
		// fields, each value encoded by encodeValue.
		String post_value = AppInfoUtils.getAddedString()
				+ "&touchuser[email]=" + encodeValue(edtEmail.getText())
				+ "&touchuser[pw]=" + encodeValue(edtPassword.getText())
				+ "&touchuser[nick]=" + encodeValue(edtNick.getText());

		OLog.i("sign up url : " + url);

		AsyncStringDownloader.OnCompletedListener ocl = new AsyncStringDownloader.OnCompletedListener() {

			@Override
			public void onErrorRaised(String url, Exception e) {
				e.printStackTrace();
				pdLoading.cancel();
				ToastUtils.showToast(R.string.network_has_some_problem);
			}

			@Override
			public void onCompleted(String url, String result) {
				Response resp = Response.parseFromJsonString(result);

				if (resp != null) {
					// Any nonzero success value counts as success; switching to sign-in keeps the
					// typed email and password, because setForm does not clear the fields.
					if (resp.success != 0) {
						// success
						mActivity.hideClouds();
						ToastUtils.showToast(resp.message);
						setForm(FormType.SIGN_IN);
					} else {
						// fail
						ToastUtils.showToast(resp.message);
					}
				} else {
					// error
					ToastUtils.showToast("sign up failed");
				}
				pdLoading.cancel();
			}
		};

		AsyncStringDownloader.download(url, key, ocl, post_value);
	}

	public void onSignInSubmitted() {
		pdLoading = ProgressDialog.show(mActivity, "TouchTheSky",
				"Signing In...");

		String url = "https://android.service.example/ci/touchusers/sign_in.json?";
		String key = "sigin";
		String post_value = AppInfoUtils.getAddedString()
				+ "&touchuser[email]=" + encodeValue(edtEmail.getText())
				+ "&touchuser[pw]=" + encodeValue(edtPassword.getText());

		OLog.i("sign in url : " + url);

		AsyncStringDownloader.OnCompletedListener ocl = new AsyncStringDownloader.OnCompletedListener() {

			@Override
			public void onErrorRaised(String url, Exception e) {
				e.printStackTrace();
				pdLoading.cancel();
				ToastUtils.showToast(R.string.network_has_some_problem);
			}

			@Override
			public void onCompleted(String url, String result) {
				// Parsed with the "user" key, and resp.data is then read as the user object.
				Response resp = Response.parseFromJsonString(result, "user");

				if (resp != null) {
					// A success value of 1 pops the back stack and passes the user to the
					// activity, and 2 starts verification; any other value only shows the message,
					// which is toasted for every parsed reply.
					if (resp.success == 1) {
						// success login
						TouchUser user = TouchUser
								.parseFromJsonObject(resp.data);
						mActivity.getFragmentManager().popBackStack();
						mActivity.onSignInCompleted(user);
						mActivity.hideClouds();
					} else if (resp.success == 2) {
						// need verify
						mActivity.onSignVerifyReady();
						mActivity.hideClouds();
					}
					ToastUtils.showToast(resp.message);
				} else {
					// error
					ToastUtils.showToast(R.string.signing_in_is_failed);
				}
				// Runs after every parsed or unparsed reply, so the dialog closes on each
				// completion path.
				pdLoading.cancel();
			}
		};

		AsyncStringDownloader.download(url, key, ocl, post_value);
	}
}
