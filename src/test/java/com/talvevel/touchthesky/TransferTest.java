/*
 * Follows a touch through its exchange with the backend replacement: before each test a touch from
 * Paris waits on the server, and most tests sign in, register the device and send their own touch
 * to get a reward picture back by push. Pushes are read from BackendServer.gcmOutbox, handed to
 * the app's GCM service as RECEIVE intents, and the posted notification is opened by giving its
 * saved intent back to the activity. The stored TouchStatus is checked as it moves through
 * REWARDPIC_RECEIVED and REWARDPIC_OPENED back to NONE.
 */
package com.talvevel.touchthesky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvevel.touchthesky.fragments.MissionLoadingPage;
import com.talvevel.touchthesky.fragments.TransferPage;
import com.talvevel.touchthesky.fragments.WebBrowserPage;
import com.talvevel.touchthesky.model.TouchPic;
import com.talvevel.touchthesky.model.TouchStatus;
import com.talvevel.touchthesky.receiver.PushReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	@Before
	public void aTouchFromParisWaitsOnTheServer() throws Exception {
		// A static field, so it is reset before each test; a value left by an earlier test would
		// belong to that test's context.
		PushReceiver.notiManager = null;
		Host.touchFromAnotherUser(48.8566, 2.3522, "Paris, France");
	}

	/**
	 * Scans all messages sent to GCM while holding the outbox's lock; the last one to regId naming
	 * the touchpic id wins, and null means none has been sent yet.
	 */
	private static String pushFor(String regId, int touchpicId) {
		String found = null;
		synchronized (BackendServer.gcmOutbox) {
			for (String[] message : BackendServer.gcmOutbox)
				if (message[0].equals(regId) && message[1].contains("\"touchpic_id\":" + touchpicId))
					found = message[1];
		}
		return found;
	}

	/** GCM delivers the message; returns the notification that the app posts for it. */
	private static Notification deliverPush(MainActivity activity, String message) throws Exception {
		Host.deliverToGcmService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", message));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait is for exactly one notification, so the manager must hold none before this
		// push.
		Host.waitFor(() -> shadowOf(manager).size() == 1);
		return shadowOf(manager).getNotification(PushReceiver.NOTIFICATION_ID);
	}

	/** The user opens the notification; Android pauses the running activity for its new intent. */
	private static void open(Notification notification) {
		// Robolectric keeps the intent the PendingIntent wraps, so the activity gets what a tap on
		// the notification would send.
		Host.controller.pause().newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
	}

	@Test
	public void anUploadedTouchWaitsForItsRewardWithTheMapOnItsPlace() throws Exception {
		MainActivity activity = Host.signedIn("Mina");
		String regId = Host.registerDevice();
		Host.animate(60000); // a minute later, when the app asks for the place again
		// The place fixed here becomes the touch's location string, joined as city, country.
		Host.locate(activity, -23.5505, -46.6333, "São Paulo", "Brazil");

		Host.sendTouch(activity);
		assertEquals("São Paulo, Brazil", activity.currentPic.location_string);

		// Right after sending, the reward is attached, the current picture is stored (restore
		// gives the same index) and the app no longer counts as first running.
		TouchPic reward = activity.currentPic.rewardTargetPic;
		assertNotNull(reward);
		assertEquals(activity.currentPic.indexno, TouchPic.restore(activity).indexno);
		assertFalse(activity.isFirstRunning());
		TransferPage page = activity.tpf;
		assertSame(page, activity.getTopFragment());
		// The transfer page's map thread, read by reflection; its flight target's corner must be
		// the reward's place as the thread converts it.
		Object map = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "cmvMap"), "mapThread");
		float[] rewardPlace = ReflectionHelpers.callInstanceMethod(map, "getPointFromLocation",
				ReflectionHelpers.ClassParameter.from(float.class, reward.latitude), ReflectionHelpers.ClassParameter.from(float.class, reward.longitude));
		Rect target = ReflectionHelpers.getField(map, "offsetRect");
		assertEquals((int) rewardPlace[0], target.left);
		assertEquals((int) rewardPlace[1], target.top);
		// the push was handed to GCM, and again when the page asked check_push.json
		Host.waitFor(() -> pushFor(regId, activity.currentPic.indexno) != null);
	}

	@Test
	public void theRewardPushShowsOnTheMapAndOpensTheRewardPic() throws Exception {
		MainActivity activity = Host.signedIn("Mina");
		String regId = Host.registerDevice();
		Host.sendTouch(activity);
		// The push the server sent to this device for this touch.
		String push = pushFor(regId, activity.currentPic.indexno);

		Notification notification = deliverPush(activity, push);
		// Receiving the push alone moves the stored status to REWARDPIC_RECEIVED, before anything
		// is opened.
		assertEquals(TouchStatus.Status.REWARDPIC_RECEIVED, TouchStatus.restore(activity).getTouchStatus());
		assertEquals("A touch has arrived", notification.extras.getString(Notification.EXTRA_TITLE));

		open(notification);
		// Three seconds on the clock let the page finish its moves before the pin is checked.
		Host.animate(3000);
		View page = activity.tpf.getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.ivLocationPin).getVisibility());
		// The place shows on two lines: ", " becomes a line break, so "Paris, France" reads Paris
		// over France.
		assertEquals(activity.currentPic.rewardTargetPic.location_string.replace(", ", "\n"),
				((TextView) page.findViewById(R.id.tvLocationString)).getText().toString());
		assertTrue(page.findViewById(R.id.btnShowRewardPic).isEnabled());

		Host.click(page.findViewById(R.id.btnShowRewardPic));
		WebBrowserPage browser = (WebBrowserPage) activity.getTopFragment();
		// The browser loads the uri kept in the stored reward notification, which ends at the
		// reward picture's show page.
		String rewardUri = activity.currentStatus.getRewardNotification().uri;
		assertEquals(rewardUri, shadowOf((WebView) ((android.view.ViewGroup) browser.getView().findViewById(R.id.webBrowserPage_contentLayout)).getChildAt(0)).getLastLoadedUrl());
		assertTrue(rewardUri.endsWith("show?id=" + activity.currentPic.rewardTargetPic.indexno));
		assertEquals(TouchStatus.Status.REWARDPIC_OPENED, TouchStatus.restore(activity).getTouchStatus());

		Host.pressBack(activity);
		assertSame(activity.tpf, activity.getTopFragment());
		// The touch tab after an opened reward starts fresh: status NONE and no current picture.
		Host.click(activity.findViewById(R.id.btnTabTouch));
		assertTrue(activity.getTopFragment() instanceof MissionLoadingPage);
		assertEquals(TouchStatus.Status.NONE, activity.currentStatus.getTouchStatus());
		assertNull(activity.currentPic);
	}

	@Test
	public void aReplyPushOpensItsUri() throws Exception {
		MainActivity activity = Host.signedIn("Mina");

		Notification notification = deliverPush(activity,
				"{\"type\":\"reply\",\"title\":\"<b>Jun</b> replied\",\"message\":\"Nice sky\",\"uri\":\"http://android.app.example/ci/touchpics/show?id=1\"}");
		// The posted text is the push title with its tags removed; a reply leaves the status at
		// NONE and is kept as the other notification.
		assertEquals("Jun replied", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(TouchStatus.Status.NONE, TouchStatus.restore(activity).getTouchStatus());
		assertEquals("Nice sky", TouchStatus.restore(activity).getOtherNotification().message);

		open(notification);
		WebBrowserPage browser = (WebBrowserPage) activity.getTopFragment();
		WebView web = (WebView) ((android.view.ViewGroup) browser.getView().findViewById(R.id.webBrowserPage_contentLayout)).getChildAt(0);
		assertEquals("http://android.app.example/ci/touchpics/show?id=1", shadowOf(web).getLastLoadedUrl());

		// a push of another type is kept, and the notification shown stays
		Host.deliverToGcmService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg",
				"{\"type\":\"notice\",\"title\":\"t\",\"message\":\"Welcome back\",\"uri\":\"http://a\"}"));
		// Stored in the background, so waited for; the notification under NOTIFICATION_ID still
		// reads the reply afterwards.
		Host.waitFor(() -> "Welcome back".equals(TouchStatus.restore(activity).getOtherNotification().message));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Jun replied", shadowOf(manager).getNotification(PushReceiver.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void aRewardFromAHiddenPlaceOpensTheAppWithoutPin() throws Exception {
		MainActivity waiting = Host.signedIn("Mina");
		// The status is set straight to REWARDPIC_READY, with no touch sent, before the reward
		// push arrives.
		waiting.currentStatus.setTouchStatus(TouchStatus.Status.REWARDPIC_READY);
		Notification notification = deliverPush(waiting,
				"{\"type\":\"reward\",\"title\":\"A touch has arrived\",\"message\":\"m\",\"uri\":\"http://android.app.example/ci/touchpics/show?id=1\"}");
		// The first activity is fully destroyed, so the app starts anew from the notification's
		// intent, as a tap does when it is not running.
		Host.controller.pause().stop().destroy();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();

		// It opens on the transfer page with the revealed_location_user toast and no pin.
		assertSame(activity.tpf, activity.getTopFragment());
		assertEquals(activity.getString(R.string.revealed_location_user), ShadowToast.getTextOfLatestToast());
		assertNotEquals(View.VISIBLE, activity.tpf.getView().findViewById(R.id.ivLocationPin).getVisibility());
	}

	@Test
	public void theDeviceIsRegisteredForPushesAtStart() throws Exception {
		// Launching alone, without sign-in, is enough for the registration to reach the server's
		// device table.
		Host.launch();

		String regId = Host.registerDevice();

		assertTrue(BackendServer.devices.containsValue(regId));
	}
}
