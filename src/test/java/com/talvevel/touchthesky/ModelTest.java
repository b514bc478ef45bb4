/*
 * Checks, under Robolectric, the parsing and storing rules of the model classes: the static
 * mission queue, mission JSON with its Korean fallback, notification flags, reply, user and
 * picture parsing, and the stored touch status. Each test feeds literal JSON to the static
 * factories and reads fields back. TouchMission and TouchStatus save and restore through the
 * Robolectric application context.
 */
package com.talvevel.touchthesky;

import static org.junit.Assert.*;

import com.talvevel.touchthesky.model.Response;
import com.talvevel.touchthesky.model.TouchMission;
import com.talvevel.touchthesky.model.TouchNotification;
import com.talvevel.touchthesky.model.TouchPic;
import com.talvevel.touchthesky.model.TouchStatus;
import com.talvevel.touchthesky.model.TouchUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the replies and the stored touch that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	/**
	 * Each call gives a new object, so a DUPLICATED result can only come from an equal index
	 * number, not from the same instance.
	 */
	private static TouchMission mission(int indexno) {
		TouchMission mission = new TouchMission();
		mission.indexno = indexno;
		return mission;
	}

	@Test
	public void theMissionQueueKeepsTheLastThreeOnce() {
		// The queue is a static list, so it is emptied before the counts below are checked.
		TouchMission.queued.clear();
		assertEquals(TouchMission.QueueResponse.FAIL, TouchMission.enqueue(null));
		for (int i = 1; i <= 3; i++)
			assertEquals(TouchMission.QueueResponse.OK, TouchMission.enqueue(mission(i)));
		// A new object with index 2 is refused while a mission 2 is still queued.
		assertEquals(TouchMission.QueueResponse.DUPLICATED, TouchMission.enqueue(mission(2)));

		// Adding 4 to the full queue of 1, 2, 3 pushes out the oldest: three stay, and the first
		// is now 2.
		assertEquals(TouchMission.QueueResponse.OK, TouchMission.enqueue(mission(4)));
		assertEquals(3, TouchMission.queued.size());
		assertEquals(2, TouchMission.queued.get(0).indexno);

		TouchMission.save(RuntimeEnvironment.getApplication(), mission(9));
		// The queue is cleared after saving, so the three missions found after restore must come
		// back from storage along with mission 9.
		TouchMission.queued.clear();
		assertEquals(9, TouchMission.restore(RuntimeEnvironment.getApplication()).indexno);
		assertEquals(3, TouchMission.queued.size());
	}

	@Test
	public void aMissionWithoutEnglishImageFallsBackToKorean() {
		// With title_en_img empty, both title and title_img come out as the Korean values.
		TouchMission mission = TouchMission.parseFromJsonString(
				"{\"indexno\":2,\"title_ko\":\"구름\",\"title_en\":\"Cloud\",\"title_ko_img\":\"http://a/ko.png\",\"title_en_img\":\"\"}");
		assertEquals("구름", mission.title);
		assertEquals("http://a/ko.png", mission.title_img);
		// JSON carrying only title_en gives null rather than a half-filled mission.
		assertNull(TouchMission.parseFromJsonString("{\"title_en\":\"Cloud\"}"));
	}

	@Test
	public void notificationsNeedTheirTextAndReadTheirFlags() {
		String base = "\"title\":\"t\",\"message\":\"m\",\"uri\":\"http://a\",\"type\":\"reward\"";
		// Without a uri no notification is created at all.
		assertNull(TouchNotification.createFromJsonString("{\"title\":\"t\",\"message\":\"m\",\"type\":\"reward\"}"));

		TouchNotification plain = TouchNotification.createFromJsonString("{" + base + ",\"indexno\":7}");
		// No latitude in the JSON reads as 999, and indexno is taken as push_id when push_id is
		// absent.
		assertEquals(999f, plain.latitude, 0f);
		assertEquals(7, plain.push_id);
		// notiType follows the two flags: neither gives 4, sound alone 1, vibrate alone 2, both
		// -1.
		assertEquals(4, plain.notiType);

		// The latitude is given as a string and read as a float; push_id is read as given.
		TouchNotification loud = TouchNotification.createFromJsonString("{" + base + ",\"latitude\":\"37.5\",\"sound\":true,\"vibrate\":true,\"push_id\":3}");
		assertEquals(37.5f, loud.latitude, 0f);
		assertEquals(3, loud.push_id);
		assertEquals(-1, loud.notiType);
		assertEquals(1, TouchNotification.createFromJsonString("{" + base + ",\"sound\":true}").notiType);
		assertEquals(2, TouchNotification.createFromJsonString("{" + base + ",\"vibrate\":true}").notiType);
		// a place left empty is no place
		assertEquals(999f, TouchNotification.createFromJsonString("{" + base + ",\"latitude\":\"\",\"longitude\":\"\"}").longitude, 0f);
	}

	@Test
	public void repliesAndUsersNeedAllTheirFields() {
		// A reply without message is rejected.
		assertNull(Response.parseFromJsonString("{\"success\":1}"));
		// When a data key is named, its value must be a JSON object; a string there gives null.
		assertNull(Response.parseFromJsonString("{\"success\":1,\"message\":\"m\",\"user\":\"x\"}", "user"));
		// success is kept as sent (2 here, not only 0 or 1), and a user object holding only nick
		// gives no TouchUser.
		Response reply = Response.parseFromJsonString("{\"success\":2,\"message\":\"m\",\"user\":{\"nick\":\"Mina\"}}", "user");
		assertEquals(2, reply.success);
		assertNull(TouchUser.parseFromJsonObject(reply.data));

		// The nested rewardpic becomes its own TouchPic, while fields missing from the outer
		// object stay unset: latitude NaN, user_nick null.
		TouchPic pic = TouchPic.parseFromJsonString("{\"indexno\":5,\"rewardpic\":{\"indexno\":4,\"latitude\":48.8}}");
		assertEquals(4, pic.rewardTargetPic.indexno);
		assertEquals(48.8f, pic.rewardTargetPic.latitude, 0.001f);
		assertTrue(Float.isNaN(pic.latitude));
		assertNull(pic.user_nick);
		// An explicit null rewardpic leaves rewardTargetPic null instead of failing.
		assertNull(TouchPic.parseFromJsonString("{\"indexno\":6,\"rewardpic\":null}").rewardTargetPic);
	}

	@Test
	public void aDeviceWithoutStoredStatusStartsAFreshTouch() {
		// With nothing stored, restore gives status NONE and the default timeline address.
		TouchStatus status = TouchStatus.restore(RuntimeEnvironment.getApplication());
		assertEquals(TouchStatus.Status.NONE, status.getTouchStatus());
		assertEquals("http://android.app.example/ci/touchpics/timeline", status.getTimelineUrl());

		// Setting the status stores it at once: a fresh restore reads CAMERA_OPENED back with no
		// separate save call.
		status.setTouchStatus(TouchStatus.Status.CAMERA_OPENED);
		assertEquals(TouchStatus.Status.CAMERA_OPENED, TouchStatus.restore(RuntimeEnvironment.getApplication()).getTouchStatus());
	}
}
