/*
 * Checks what MainActivity shows at launch, depending on what an earlier session left in storage.
 * With no saved user it shows the login page with both clouds and no touch tab. With a saved user
 * and status it opens the touch page for that status. A held mission is restored as the very
 * object the activity keeps, with its title image shown. Each test saves its state through the
 * app's model classes before Host.launch, which starts the backend stub and builds the activity
 * through setup, so it is already resumed when the test reads it.
 */
package com.talvevel.touchthesky;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;

import com.talvevel.touchthesky.fragments.TransferPage;
import com.talvevel.touchthesky.model.TouchMission;
import com.talvevel.touchthesky.model.TouchStatus;
import com.talvevel.touchthesky.model.TouchUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void withoutUserTheLoginPageShowsWithClouds() throws Exception {
		MainActivity activity = Host.launch().get();

		assertTrue(activity.lpf.isResumed());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ivLeftCloud).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ivRightCloud).getVisibility());
		// The touch tab stays hidden while no user is signed in.
		assertEquals(View.GONE, activity.findViewById(R.id.btnTabTouch).getVisibility());
	}

	/** Mina signed in on this device before; her touch was left at that status. */
	private static void savedUser(TouchStatus.Status status) {
		// Call this before Host.launch; the tests then expect the launched activity to start from
		// this user and status, read from the application context.
		TouchUser user = new TouchUser();
		user.nick = "Mina";
		TouchUser.save(RuntimeEnvironment.getApplication(), user);
		new TouchStatus(RuntimeEnvironment.getApplication()).setTouchStatus(status);
	}

	@Test
	public void aSavedUserGetsTheTouchPageOfTheSavedStatus() throws Exception {
		savedUser(TouchStatus.Status.REWARDPIC_READY);

		MainActivity activity = Host.launch().get();
		// Runs posted fragment transactions so the top fragment is settled before it is checked.
		ShadowLooper.idleMainLooper();

		// A null lpf means the login page was never created for a saved user.
		assertNull(activity.lpf);
		assertEquals("Mina", activity.currentUser.nick);
		assertTrue(activity.getTopFragment() instanceof TransferPage);
		// tpf is the top fragment itself, not a second TransferPage.
		assertSame(activity.tpf, activity.getTopFragment());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnTabTouch).getVisibility());
	}

	@Test
	public void aHeldMissionShowsAgainWithoutATap() throws Exception {
		savedUser(TouchStatus.Status.MISSION_RECEIVED);
		TouchMission held = new TouchMission();
		held.indexno = 2;
		held.title = "Take a cloud";
		held.title_img = "http://app.example/ci/images/mission2.png";
		TouchMission.save(RuntimeEnvironment.getApplication(), held);

		MainActivity activity = Host.launch().get();
		TouchMission restored = activity.currentMission;
		// The title bitmap loads off the UI thread; waitFor idles the main looper and polls for up
		// to 30 seconds.
		Host.waitFor(() -> restored.bitmapTitle != null);
		// Advances the UI clock by 5000 ms so the mission page's animations finish before its
		// image is read.
		Host.animate(5000);

		// the held mission itself, not one asked anew
		assertSame(restored, activity.currentMission);
		assertEquals(2, restored.indexno);
		// The view shows exactly the restored bitmap, so it was not fetched again.
		assertSame(restored.bitmapTitle, Host.bitmapOf(((ImageView) activity.mpf.getView().findViewById(R.id.ivMission)).getDrawable()));
	}
}
