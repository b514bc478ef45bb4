/*
 * Follows the mission page. Tapping the cloud fetches a mission, saves it with its status and
 * turns the cloud into a camera button. A reply that is not a mission, or a failed connection,
 * leaves no mission. Once the first touch is done, a mission can be saved to a queue and picked
 * again, or dropped for a new one. The @Before clears the static TouchMission.queued, which would
 * otherwise carry saved missions from one test into the next.
 */
package com.talvevel.touchthesky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevel.touchthesky.fragments.CameraPage;
import com.talvevel.touchthesky.fragments.MissionLoadingPage;
import com.talvevel.touchthesky.model.TouchMission;
import com.talvevel.touchthesky.model.TouchStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MissionTest {

	private MainActivity activity;

	@Before
	public void noSavedMissions() {
		TouchMission.queued.clear();
	}

	private static void afterTheFirstTouch() {
		// Writes the flag straight into the app's preferences before sign-in; the first test,
		// which lacks it, expects the save button hidden.
		RuntimeEnvironment.getApplication().getSharedPreferences("TouchTheSky", 0).edit().putString("firstTouchUploaded", "true").commit();
	}

	/**
	 * mpf is replaced during some tests, so the page is looked up each time.
	 */
	private View page() {
		return activity.mpf.getView();
	}

	@Test
	public void tappingTheCloudGetsAMissionAndTurnsItIntoTheCamera() throws Exception {
		activity = Host.signedIn("Mina");
		ImageView cloud = (ImageView) page().findViewById(R.id.ivMainCloud);

		TouchMission mission = Host.getMission(activity);

		assertEquals("Touch the sky", mission.title);
		assertEquals(TouchStatus.Status.MISSION_RECEIVED, TouchStatus.restore(activity).getTouchStatus());
		assertEquals(mission.indexno, TouchMission.restore(activity).indexno);
		// The page shows the mission's own bitmap instance.
		assertSame(mission.bitmapTitle, Host.bitmapOf(((ImageView) page().findViewById(R.id.ivMission)).getDrawable()));
		// Once a mission is held, the cloud shows the camera image.
		assertEquals(R.drawable.main_img_camera, shadowOf(cloud.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, page().findViewById(R.id.ivSaveTouch).getVisibility());

		Host.click(cloud);
		assertTrue(activity.getTopFragment() instanceof CameraPage);
		// The second tap opens the camera and moves the status to CAMERA_OPENED.
		assertEquals(TouchStatus.Status.CAMERA_OPENED, activity.currentStatus.getTouchStatus());
	}

	@Test
	public void aReplyThatIsNoMissionIsToldAsANetworkProblem() throws Exception {
		activity = Host.signedIn("Mina");

		// Calls the handler directly with an HTML body, so no network is involved.
		activity.onMissionReceived(TouchMission.parseFromJsonString("<html>Service unavailable</html>"));

		assertEquals(activity.getString(R.string.network_has_some_problem), ShadowToast.getTextOfLatestToast());
		assertNull(activity.currentMission);
		assertEquals(TouchStatus.Status.NONE, activity.currentStatus.getTouchStatus());
	}

	@Test
	public void aMissionThatCouldNotBeFetchedIsAskedForAgain() throws Exception {
		activity = Host.signedIn("Mina");
		ImageView cloud = (ImageView) page().findViewById(R.id.ivMainCloud);
		// the device loses its network: connections go to a closed port
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "1");
		try {
			Host.click(cloud);
			Host.waitFor(() -> "Error raised".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		// Lets the error path's animations finish before the cloud is tapped again.
		Host.animate(5000);
		assertNull(activity.currentMission);

		assertEquals("Touch the sky", Host.getMission(activity).title);
		assertEquals(R.drawable.main_img_camera, shadowOf(cloud.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aSavedMissionIsQueuedAndCanBeTakenAgain() throws Exception {
		afterTheFirstTouch();
		activity = Host.signedIn("Mina");
		TouchMission saved = Host.getMission(activity);
		MissionLoadingPage first = activity.mpf;

		Host.click(page().findViewById(R.id.ivSaveTouch));
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.touch_is_saved), ((TextView) alert.findViewById(R.id.tvDialogMessage)).getText().toString());
		Host.click(alert.findViewById(R.id.btnDialogOk));
		assertFalse(alert.isShowing());
		// Saving puts exactly one mission in the static queue.
		assertEquals(1, TouchMission.queued.size());
		// After saving, a new mission page replaces the first and fetches another mission; the
		// wait also covers its title bitmap.
		Host.waitFor(() -> activity.mpf != first && activity.currentMission != null && activity.currentMission.bitmapTitle != null);
		Host.animate(5000);

		View savedMissions = page().findViewById(R.id.btnSavedMissions);
		// The saved missions button shows the background for one queued mission.
		assertEquals(R.drawable.main_btn_savedtouch1, shadowOf(savedMissions.getBackground()).getCreatedFromResId());
		Host.click(savedMissions);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView slot = (ImageView) dialog.findViewById(R.id.ivSavedMission1);
		// With one saved mission, the empty label and the second slot are hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.tvSavedMissionIsEmpty).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.ivSavedMission2).getVisibility());
		// The slot's image loads off the UI thread.
		Host.waitFor(() -> slot.getDrawable() != null);

		Host.click(slot);
		assertFalse(dialog.isShowing());
		// Picking the slot makes the saved mission current and stores it again.
		assertEquals(saved.indexno, activity.currentMission.indexno);
		assertEquals(saved.indexno, TouchMission.restore(activity).indexno);
		// the new mission page delivers the picked mission by itself
		Host.waitFor(() -> activity.currentStatus.getTouchStatus() == TouchStatus.Status.MISSION_RECEIVED);
		// The page delivered the picked mission rather than fetching a different one.
		assertEquals(saved.indexno, activity.currentMission.indexno);
	}

	@Test
	public void aNewTouchClearsTheMissionAndLoadsAnother() throws Exception {
		afterTheFirstTouch();
		activity = Host.signedIn("Mina");
		Host.getMission(activity);
		MissionLoadingPage first = activity.mpf;

		// The mission and stored status are cleared at once, before any new mission arrives.
		Host.click(page().findViewById(R.id.ivGetNewTouch));
		assertNull(activity.currentMission);
		assertEquals(TouchStatus.Status.NONE, TouchStatus.restore(activity).getTouchStatus());

		// A new mission page replaces the first and delivers the next mission.
		Host.waitFor(() -> activity.mpf != first && activity.currentMission != null);
		assertEquals(TouchStatus.Status.MISSION_RECEIVED, activity.currentStatus.getTouchStatus());
	}
}
