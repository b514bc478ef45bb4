/*
 * Runs the whole app as one flow over the current touch: a user signs in, receives a mission,
 * opens the camera, uploads a picture and then waits for a reward delivered by push. Each step's
 * callback sets a TouchStatus value and, where needed, swaps the page in the fragment frame;
 * showTouchPage maps the status back to a page, so onCreate resumes from the restored status. The
 * user, mission and picture are held both in fields and in storage, and the clear methods reset
 * both together. Location fixes and push intents feed in from outside.
 */
package com.talvevel.touchthesky;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.podgate.common.utils.SharedPrefsUtils;
import com.talvevel.podgate.common.utils.ToastUtils;
import com.talvevel.podgate.common.views.DialogPopup;
import com.talvevel.touchthesky.fragments.CameraPage;
import com.talvevel.touchthesky.fragments.LoginPage;
import com.talvevel.touchthesky.fragments.MissionLoadingPage;
import com.talvevel.touchthesky.fragments.NotificationsPage;
import com.talvevel.touchthesky.fragments.TransferPage;
import com.talvevel.touchthesky.fragments.WebBrowserPage;
import com.talvevel.touchthesky.model.TouchMission;
import com.talvevel.touchthesky.model.TouchNotification;
import com.talvevel.touchthesky.model.TouchPic;
import com.talvevel.touchthesky.model.TouchStatus;
import com.talvevel.touchthesky.model.TouchUser;

import java.io.IOException;
import java.util.List;

/**
 * Hosts every page in one container: LoginPage through the support library, the others as native
 * fragments. It keeps the current touch and moves it from page to page.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Each sound names the raw resource that playSound plays.
	 */
	public enum SoundEnum {
		VOICE_TOUCH_IS_ARRIVED(R.raw.touchisarrived);

		final int resId;

		SoundEnum(int resId) {
			this.resId = resId;
		}
	}

	/**
	 * The prefs file and the flag that isFirstRunning checks; only whether the key exists matters,
	 * not its value.
	 */
	private static final String PREF_NAME = "TouchTheSky";
	private static final String KEY_FIRST_TOUCH_UPLOADED = "firstTouchUploaded";

	/**
	 * Restored from storage in onCreate; a null currentUser sends onCreate and clearTouch to
	 * LoginPage.
	 */
	public TouchUser currentUser;
	public TouchStatus currentStatus;
	public TouchMission currentMission;
	public TouchPic currentPic;
	/**
	 * Set only by updateLocation, so it stays null until a network fix is known; locationString
	 * starts empty and keeps its last value when geocoding fails or finds nothing.
	 */
	public Location myLocation;
	public String locationString = "";
	public Typeface tfAdventBold1;

	/**
	 * The last page of each kind started here; the callbacks below call into them after a null
	 * check.
	 */
	public LoginPage lpf;
	public NotificationsPage npf;
	public MissionLoadingPage mpf;
	public CameraPage cpf;
	public TransferPage tpf;

	FrameLayout mainFrame;
	View ivLeftCloud, ivRightCloud;
	View btnTabTimeline, btnTabTouch, btnTabNotification;
	DialogPopup exitPopup;
	Geocoder geocoder;

	/**
	 * Every new network fix goes through updateLocation, the same path as the last known fix at
	 * start-up; the other callbacks do nothing.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			updateLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_main);
		// Setup runs before the views are built, so the exit popup in createPage is sized from
		// this activity's screen width.
		SetupClass.setupApplication(this);

		// Order matters: setListener attaches to the popup and tab buttons that bindViews and
		// createPage provide.
		bindViews();
		createPage();
		setListener();

		currentUser = TouchUser.restore(this);
		currentStatus = TouchStatus.restore(this);
		currentMission = TouchMission.restore(this);
		currentPic = TouchPic.restore(this);

		// The geocoder must exist before the first updateLocation call; the last known network fix
		// may be null, which updateLocation ignores. Updates are then requested with a minimum
		// interval of 60,000 ms and a minimum distance of 100 m.
		geocoder = new Geocoder(this);
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		updateLocation(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);

		// Registers this device for push under GCMIntentService's sender id.
		GCMRegistrar.register(this, GCMIntentService.SENDER_ID);

		// With no stored user only LoginPage shows; otherwise the restored status picks the page.
		if (currentUser == null)
			showLoginPage();
		else
			showTouchPage();
		// Runs after the first page is up, so a push that launched the activity is handled on top
		// of it; false because that page has only just been made.
		openPush(getIntent(), false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A push opened while the activity already exists arrives here; true tells openPush the
		// touch page may already be showing.
		openPush(intent, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
	}

	protected void bindViews() {
		mainFrame = (FrameLayout) findViewById(R.id.mainActivity_mainFrame);
		ivLeftCloud = findViewById(R.id.ivLeftCloud);
		ivRightCloud = findViewById(R.id.ivRightCloud);
		btnTabTimeline = findViewById(R.id.btnTabTimeline);
		btnTabTouch = findViewById(R.id.btnTabTouch);
		btnTabNotification = findViewById(R.id.btnTabNotification);
	}

	protected void createPage() {
		tfAdventBold1 = Typeface.DEFAULT_BOLD;

		// The popup is added invisible and sized 640 by 400 units, centred, with zero margins;
		// with basicWidth 640 that is the full screen width and 400/640 of it in height.
		// confirmExit shows it.
		exitPopup = new DialogPopup(this);
		exitPopup.setVisibility(View.INVISIBLE);
		ResizeUtils.viewResize(640, 400, exitPopup, ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[4]);
		mainFrame.addView(exitPopup);
	}

	protected void setListener() {
		exitPopup.setOnConfirmClickedListener(new DialogPopup.OnConfirmClickedListener() {
			@Override
			public void onConfirmClicked(int mode, Bundle bundle) {
				// Only the exit mode closes the activity; other popup modes do nothing here.
				if (mode == DialogPopup.MODE_EXIT)
					finish();
			}
		});

		btnTabTouch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTouchPage();
			}
		});

		btnTabTimeline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the timeline address from the current status in the web page, on the back
				// stack.
				openNotification(currentStatus.getTimelineUrl());
			}
		});

		btnTabNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new NotificationsPage each time, on the back stack so back or
				// hideNotificationPage returns to the page below.
				npf = new NotificationsPage();
				startPage(npf, null, true);
			}
		});
	}

	/**
	 * The last known place, and its "place, country" text when the geocoder knows it.
	 */
	private void updateLocation(Location location) {
		// A null fix, as getLastKnownLocation gives with no history, leaves the previous values.
		if (location == null)
			return;
		myLocation = location;
		try {
			// With one result, for example locality Paris and country France, locationString
			// becomes "Paris, France"; a missing part is concatenated as the text null.
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty())
				locationString = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the page in the container at once, so the page fields can be set right after.
	 */
	public void startPage(Fragment fragment, Bundle args, boolean addToBackStack) {
		fragment.setArguments(args);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.mainActivity_fragmentFrame, fragment);
		if (addToBackStack)
			ft.addToBackStack(null);
		ft.commit();
		// Without this the commit would run later, and getTopFragment called right after would
		// still find the old page.
		getFragmentManager().executePendingTransactions();
	}

	public Fragment getTopFragment() {
		return getFragmentManager().findFragmentById(R.id.mainActivity_fragmentFrame);
	}

	private void startRootPage(Fragment fragment, Bundle args) {
		// Popping every entry inclusively and at once empties the native back stack, so the new
		// page becomes the root.
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		startPage(fragment, args, false);
	}

	private void showLoginPage() {
		// LoginPage goes through the support manager, so the native back stack and getTopFragment
		// do not see it; onBackPressed and onSignInCompleted reach it through lpf.
		lpf = new LoginPage();
		getSupportFragmentManager().beginTransaction().replace(R.id.mainActivity_fragmentFrame, lpf).commit();
	}

	/**
	 * The page for the touch's status: a held mission shows again by itself; an opened reward pic
	 * ends the touch.
	 */
	private void showTouchPage() {
		// Statuses set later, ON_UPLOADING, UPLOAD_COMPLETED and REWARDPIC_READY, fall to the
		// default branch and show TransferPage as root.
		switch (currentStatus.getTouchStatus()) {
		case NONE:
		case MISSION_RECEIVED:
		case CAMERA_OPENED:
			showMissionLoadingPage(currentMission != null);
			break;
		case REWARDPIC_OPENED:
			// clearAllStatus keeps the user and the first-run flag, and through clearTouch(false)
			// it shows a mission page that does not auto-load.
			clearAllStatus(false, false, false);
			break;
		default:
			TransferPage page = new TransferPage();
			startRootPage(page, null);
			tpf = page;
			break;
		}
	}

	/**
	 * Always replaces the whole native back stack with a new page, passing autoLoadMission as an
	 * argument under that key.
	 */
	public void showMissionLoadingPage(boolean autoLoadMission) {
		MissionLoadingPage page = new MissionLoadingPage();
		Bundle args = new Bundle();
		args.putBoolean("autoLoadMission", autoLoadMission);
		startRootPage(page, args);
		mpf = page;
	}

	public void hideNotificationPage() {
		// Pops one entry asynchronously, returning to the page below the notifications page.
		getFragmentManager().popBackStack();
	}

	/**
	 * The web page is stacked, so back returns to the page shown before it.
	 */
	public void openNotification(String uri) {
		Bundle args = new Bundle();
		args.putString("url", uri);
		startPage(new WebBrowserPage(), args, true);
	}

	public void showClouds() {
		setVisibility(View.VISIBLE, ivLeftCloud, ivRightCloud);
	}

	public void hideClouds() {
		setVisibility(View.GONE, ivLeftCloud, ivRightCloud);
	}

	public void showTabs() {
		setVisibility(View.VISIBLE, btnTabTimeline, btnTabTouch, btnTabNotification);
	}

	public void hideTabs() {
		setVisibility(View.GONE, btnTabTimeline, btnTabTouch, btnTabNotification);
	}

	private static void setVisibility(int visibility, View... views) {
		for (View view : views)
			view.setVisibility(visibility);
	}

	/**
	 * The page on top decides first; only when it leaves the key does the activity go back.
	 */
	@Override
	public void onBackPressed() {
		// Only a BaseFragment on top can consume the key; otherwise LoginPage gets the chance, if
		// one was made.
		Fragment top = getTopFragment();
		boolean handled = top instanceof BaseFragment ? ((BaseFragment) top).onBackKeyPressed() : lpf != null && lpf.onBackKeyPressed();
		if (handled)
			return;
		// An unconsumed key pops one native page; with an empty stack FragmentActivity's default
		// handling runs.
		if (getFragmentManager().getBackStackEntryCount() > 0)
			getFragmentManager().popBackStack();
		else
			super.onBackPressed();
	}

	public void confirmExit() {
		Bundle bundle = new Bundle();
		// The mode in the bundle matches the MODE_EXIT check in the confirm listener set in
		// setListener.
		bundle.putInt("mode", DialogPopup.MODE_EXIT);
		bundle.putInt("messageResId", R.string.do_you_want_to_exit);
		exitPopup.showPopup(bundle);
	}

	/**
	 * Runs onAgreed only when the user agrees to the terms.
	 */
	public void showRules(final Runnable onAgreed) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.terms_and_conditions)
				.setMessage(R.string.privacy_policy)
				.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onAgreed.run();
					}
				})
				.setNegativeButton("Disagree", null)
				.show();
	}

	public void showAlert(String message, final View.OnClickListener onOkClicked, boolean cancelable) {
		// A translucent full-screen dialog with its own layout; cancelable decides whether back
		// can dismiss it without OK.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.layout_dialog_alert);
		dialog.setCancelable(cancelable);
		((TextView) dialog.findViewById(R.id.tvDialogMessage)).setText(message);
		dialog.findViewById(R.id.btnDialogOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the callback runs; a null callback only closes it.
				dialog.dismiss();
				if (onOkClicked != null)
					onOkClicked.onClick(v);
			}
		});
		dialog.show();
	}

	/**
	 * True until the first touch is uploaded.
	 */
	public boolean isFirstRunning() {
		// onUploadCompleted writes the key and clearAllStatus with asFirstRunning removes it.
		return !SharedPrefsUtils.checkPrefs(PREF_NAME, KEY_FIRST_TOUCH_UPLOADED);
	}

	public void onSignInCompleted(TouchUser user) {
		// The user is saved before the page is picked, so a later onCreate restores the user and
		// skips login.
		TouchUser.save(this, user);
		currentUser = user;
		// LoginPage lives in the support manager, so it has to be removed there; startRootPage
		// clears only the native manager.
		if (lpf != null)
			getSupportFragmentManager().beginTransaction().remove(lpf).commit();
		showTouchPage();
	}

	/**
	 * The account waits for its e-mail to be verified: back to LoginPage.
	 */
	public void onSignVerifyReady() {
		// Pops all native pages asynchronously; LoginPage in the support manager is untouched.
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void onMissionReceived(TouchMission mission) {
		// A null mission counts as a network problem: the status and stored mission stay as they
		// were.
		if (mission == null) {
			ToastUtils.showToast(R.string.network_has_some_problem);
			return;
		}
		currentMission = mission;
		TouchMission.save(this, mission);
		// The mission is kept in the field and in storage before mpf is told it loaded.
		currentStatus.setTouchStatus(TouchStatus.Status.MISSION_RECEIVED);
		if (mpf != null)
			mpf.onMissionLoaded();
	}

	public void onBeginCamera() {
		// The camera page is stacked above the mission page; CAMERA_OPENED maps to the mission
		// page in showTouchPage.
		currentStatus.setTouchStatus(TouchStatus.Status.CAMERA_OPENED);
		cpf = new CameraPage();
		startPage(cpf, null, true);
	}

	/**
	 * Ends the current touch and shows a new mission page. signOut also forgets the user, and
	 * asFirstRunning makes the next touch a first one again.
	 */
	public void clearAllStatus(boolean autoLoadMission, boolean signOut, boolean asFirstRunning) {
		// The mission is cleared whatever the flags; clearTouch then resets the picture and
		// status.
		currentMission = null;
		TouchMission.clear(this);
		if (signOut) {
			currentUser = null;
			TouchUser.clear(this);
		}
		// Removing the flag makes isFirstRunning true again.
		if (asFirstRunning)
			SharedPrefsUtils.removeVariableFromPrefs(PREF_NAME, KEY_FIRST_TOUCH_UPLOADED);
		clearTouch(autoLoadMission);
	}

	/**
	 * Ends the current touch; the mission stored last becomes the current one.
	 */
	public void clearAllStatusWithoutMission() {
		// Reloads the stored mission instead of dropping it, and the new mission page auto-loads
		// it.
		currentMission = TouchMission.restore(this);
		clearTouch(true);
	}

	private void clearTouch(boolean autoLoadMission) {
		currentPic = null;
		TouchPic.clear(this);
		// A new TouchStatus replaces the old one in memory and in storage before the page is
		// picked.
		currentStatus = new TouchStatus(this);
		TouchStatus.save(currentStatus);
		// With no user LoginPage shows; otherwise the mission page becomes the only native page.
		if (currentUser == null)
			showLoginPage();
		else
			showMissionLoadingPage(autoLoadMission);
	}

	public void onUploadStarted() {
		// ON_UPLOADING falls to showTouchPage's default branch, so TransferPage becomes the root
		// page and tpf points at it.
		currentStatus.setTouchStatus(TouchStatus.Status.ON_UPLOADING);
		showTouchPage();
	}

	public void onUploadCompleted(TouchPic pic) {
		currentPic = pic;
		TouchPic.save(this, pic);
		currentStatus.setTouchStatus(TouchStatus.Status.UPLOAD_COMPLETED);
		SharedPrefsUtils.addDataToPrefs(PREF_NAME, KEY_FIRST_TOUCH_UPLOADED, "true");
		// tpf is told only if a TransferPage has been made in this activity.
		if (tpf != null)
			tpf.onUploadCompleted();
	}

	/**
	 * Back to the mission, whose cloud turns into the camera button again.
	 */
	public void onUploadFailed() {
		currentStatus.setTouchStatus(TouchStatus.Status.MISSION_RECEIVED);
		showMissionLoadingPage(true);
	}

	public void onRewardPicReady() {
		// The status is set first, so a later showTouchPage also sees REWARDPIC_READY and shows
		// TransferPage.
		currentStatus.setTouchStatus(TouchStatus.Status.REWARDPIC_READY);
		if (tpf != null)
			tpf.onRewardPicReady();
	}

	public void openRewardPic() {
		// Marking it opened means the next showTouchPage, from the touch tab or onCreate, clears
		// the touch and starts a new mission page.
		currentStatus.setTouchStatus(TouchStatus.Status.REWARDPIC_OPENED);
		openNotification(currentStatus.getRewardNotification().uri);
	}

	/**
	 * A push's notification was opened. PushReceiver stored a reward in the status, which the touch
	 * page shows; any other push opens its uri. toShownPage: the touch page was there before.
	 */
	private void openPush(Intent intent, boolean toShownPage) {
		// Intents without a gcm_msg extra, such as a plain launch, are ignored.
		String gcm_msg = intent.getStringExtra("gcm_msg");
		if (gcm_msg == null)
			return;
		TouchNotification push = TouchNotification.createFromJsonString(gcm_msg);
		// Every type other than reward opens its uri in the web page.
		if (!push.type.contentEquals("reward")) {
			openNotification(push.uri);
			return;
		}
		// The in-memory status is older than what the receiver wrote to storage, so it is reloaded
		// before any page reads it.
		currentStatus = TouchStatus.restore(this);
		// A page made in onCreate replays the stored reward by itself.
		if (tpf == null || !tpf.isAdded())
			showTouchPage();
		else if (toShownPage)
			tpf.onRewardPicReceived(push);
	}

	public void shareTouch(String url, String title, String text) {
		// A plain-text share sheet; the url follows the text after a space, so text "Look" and url
		// u give "Look u".
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
		startActivity(Intent.createChooser(intent, title));
	}

	public void playSound(SoundEnum sound) {
		// Each call makes its own player, released when it finishes, so sounds can overlap.
		MediaPlayer player = MediaPlayer.create(this, sound.resId);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
