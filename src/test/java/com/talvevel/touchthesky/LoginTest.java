/*
 * Exercises sign-up and sign-in by e-mail, the e-mail account chooser and the social login path
 * against the backend stub that Host.launch starts. The helpers act on whatever fragment is on
 * top, so each flow first opens the e-mail page from the login page. The stub records each sent
 * mail in BackendServer.mails, which lets a test follow the verify link as a user would.
 */
package com.talvevel.touchthesky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.talvevel.touchthesky.fragments.LoginByEmailPage;
import com.talvevel.touchthesky.model.TouchUser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Set by each test before the helpers run; page() reads the activity's top fragment through
	 * it.
	 */
	private MainActivity activity;

	/**
	 * Throws when no fragment is on top, as after a failed sign-in returns to the login page.
	 */
	private View page() {
		return activity.getTopFragment().getView();
	}

	private void openEmailPage(int buttonId) {
		Host.click(activity.lpf.getView().findViewById(buttonId));
		assertTrue(activity.getTopFragment() instanceof LoginByEmailPage);
	}

	private void type(int id, String text) {
		((EditText) page().findViewById(id)).setText(text);
	}

	private void submit() {
		Host.click(page().findViewById(R.id.btnSubmit));
	}

	/**
	 * Checks for null first, since no toast may exist yet; it matches on contains because a reply
	 * may carry more text around the expected words.
	 */
	private void waitForToast(final String text) throws Exception {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text);
			}
		});
	}

	/**
	 * Both password fields get the same value; the rules dialog appears only after a valid submit
	 * and must be accepted before the reply comes.
	 */
	private void signUp(String email, String password, String reply) throws Exception {
		openEmailPage(R.id.btnEmailSignUp);
		type(R.id.edtEmail, email);
		type(R.id.edtPassword, password);
		type(R.id.edtPasswordConfirm, password);
		type(R.id.edtNick, "Mina");
		submit();
		Host.agreeToRules();
		waitForToast(reply);
	}

	@Test
	public void signUpChecksTheFormSendsItAndSwitchesToSignIn() throws Exception {
		activity = Host.launch().get();
		openEmailPage(R.id.btnEmailSignUp);
		// The mail count taken now shows afterwards that invalid forms sent nothing.
		int mails = BackendServer.mails.size();

		submit();
		assertEquals(activity.getString(R.string.you_didnt_enter_an_email), ShadowToast.getTextOfLatestToast());
		type(R.id.edtEmail, "mina@example.com");
		submit();
		assertEquals(activity.getString(R.string.you_didnt_enter_a_password), ShadowToast.getTextOfLatestToast());
		// The passwords differ only by the trailing " d"; they hold &, = and a space, characters
		// with meaning in URL-encoded forms, and the sign-in test later uses this password in
		// full.
		type(R.id.edtPassword, "a&b=c d");
		type(R.id.edtPasswordConfirm, "a&b=c");
		submit();
		assertEquals(activity.getString(R.string.password_confirmation_is_failed), ShadowToast.getTextOfLatestToast());
		// Invalid forms never reach the rules dialog.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertEquals(mails, BackendServer.mails.size());

		// A random address makes each run sign up a new account.
		String email = UUID.randomUUID() + "@example.com";
		type(R.id.edtEmail, email);
		type(R.id.edtPasswordConfirm, "a&b=c d");
		type(R.id.edtNick, "Mina");
		submit();
		Host.agreeToRules();
		waitForToast("A mail was sent to " + email);
		// After success the form turns into sign-in: the nick and confirmation fields are hidden.
		assertEquals(View.GONE, page().findViewById(R.id.edtNick).getVisibility());
		assertEquals(View.GONE, page().findViewById(R.id.edtPasswordConfirm).getVisibility());

		Host.pressBack(activity);
		// Signing up again with the same address gets the "already taken" reply.
		signUp(email, "other", email + " is already taken");
	}

	@Test
	public void signInWaitsForTheVerifiedAccount() throws Exception {
		activity = Host.launch().get();
		String email = UUID.randomUUID() + "@example.com";
		signUp(email, "a&b=c d", "A mail was sent");
		// The newest recorded mail is the verify link for this address.
		String verifyLink = BackendServer.mails.get(BackendServer.mails.size() - 1);
		Host.pressBack(activity);

		openEmailPage(R.id.btnEmailLogin);
		type(R.id.edtEmail, email);
		type(R.id.edtPassword, "a&b=c d");
		submit();
		waitForToast("Verify your e-mail first");
		// An unverified account closes the e-mail page and leaves the login page on top.
		assertNull(activity.getTopFragment());
		assertTrue(activity.lpf.isResumed());

		// Opening the link is what verifies the account on the stub.
		InputStream mail = new URL(verifyLink).openStream();
		mail.close();
		openEmailPage(R.id.btnEmailLogin);
		type(R.id.edtEmail, email);
		// The password without its trailing " d" is wrong, so no user is set.
		type(R.id.edtPassword, "a&b=c");
		submit();
		waitForToast("Wrong e-mail or password");
		assertNull(activity.currentUser);

		type(R.id.edtPassword, "a&b=c d");
		submit();
		waitForToast("Welcome, Mina");
		assertEquals(email, activity.currentUser.email);
		// The signed-in user is also persisted where TouchUser.restore finds it.
		assertEquals(email, TouchUser.restore(activity).email);
		assertSame(activity.mpf, activity.getTopFragment());
	}

	@Test
	public void theEmailFieldOffersTheDevicesAccounts() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// Of these two accounts only the com.google one is offered, so the list holds it and the
		// custom input entry, 2 items.
		shadowOf(accounts).addAccount(new Account("mina@example.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("mina_phone", "com.other"));
		activity = Host.launch().get();
		openEmailPage(R.id.btnEmailLogin);

		Host.click(page().findViewById(R.id.edtEmail));
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView list = chooser.getListView();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(list.getAdapter().getItem(i).toString());
		assertEquals(2, items.size());
		assertTrue(items.contains("mina@example.com"));
		assertTrue(items.contains(activity.getString(R.string.custom_input)));

		shadowOf(list).performItemClick(items.indexOf("mina@example.com"));
		EditText field = (EditText) page().findViewById(R.id.edtEmail);
		assertEquals("mina@example.com", field.getText().toString());

		// custom input: the field is emptied and tapped for the keyboard
		Host.click(field);
		list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(activity.getString(R.string.custom_input)))
				shadowOf(list).performItemClick(i);
		// Lets delayed posts run before the keyboard is checked.
		Host.animate(100);
		assertEquals("", field.getText().toString());
		assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}

	@Test
	public void facebookSignsInTheUserOfTheSession() throws Exception {
		// The name has an ampersand, spaces and non-ASCII text, which must come back unchanged as
		// the nick.
		activity = Host.signedIn("Jun & Min-ji 박");

		assertEquals("Jun & Min-ji 박", activity.currentUser.nick);
		assertTrue(activity.currentUser.email.endsWith("@facebook.com"));
		assertNull(activity.lpf);
	}

	@Test
	public void facebookWithoutUserSaysSo() throws Exception {
		// Clears the user id that Host.signedIn sets as a system property, so the stubbed login
		// has no user.
		System.clearProperty("facebook.user.id");
		activity = Host.launch().get();
		Host.click(activity.lpf.getView().findViewById(R.id.btnFacebookLogin));
		Host.agreeToRules();

		assertEquals("User is null", ShadowToast.getTextOfLatestToast());
		assertNull(activity.currentUser);
	}
}
