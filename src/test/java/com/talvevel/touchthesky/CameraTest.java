package com.talvevel.touchthesky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.talvevel.touchthesky.fragments.CameraPage;
import com.talvevel.touchthesky.fragments.MissionLoadingPage;
import com.talvevel.touchthesky.model.TouchStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Test
	public void theCameraTakesASquarePictureToSendOrTakeAgain() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		MainActivity activity = Host.signedIn("Mina");
		Host.getMission(activity);
		CameraPage page = Host.openCamera(activity);
		View view = page.getView();
		Camera camera = ReflectionHelpers.getField(page, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		assertEquals(800, camera.getParameters().getPictureSize().width);

		Host.click(view.findViewById(R.id.ivShutter));
		Bitmap square = Host.bitmapOf(view.findViewById(R.id.ivResultImage).getBackground());
		assertEquals(1200, square.getWidth());
		assertEquals(1200, square.getHeight());
		assertEquals(View.VISIBLE, view.findViewById(R.id.ivSend).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.ivShutter).getVisibility());
		assertEquals("Mina", ((TextView) view.findViewById(R.id.tvAuthor)).getText().toString());
		assertEquals("South Korea", ((TextView) view.findViewById(R.id.tvLocation)).getText().toString());

		Host.followSurface(page, View.GONE);
		Host.click(view.findViewById(R.id.ivAgain));
		Host.followSurface(page, View.VISIBLE);
		assertNull(view.findViewById(R.id.ivResultImage).getBackground());
		assertEquals(View.VISIBLE, view.findViewById(R.id.ivShutter).getVisibility());
		assertTrue(square.isRecycled());
		assertTrue(shadowOf(camera).isReleased());
		camera = ReflectionHelpers.getField(page, "mCamera");

		Host.click(view.findViewById(R.id.ivRotateCamera));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isReleased());

		// a second picture, on the front camera, which the preview keeps after "again"
		Host.click(view.findViewById(R.id.ivShutter));
		assertEquals(View.VISIBLE, view.findViewById(R.id.ivSend).getVisibility());
		Host.followSurface(page, View.GONE);
		Host.click(view.findViewById(R.id.ivAgain));
		Host.followSurface(page, View.VISIBLE);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(page, "mCamera")).isPreviewing());

		Host.pressBack(activity);
		assertTrue(activity.getTopFragment() instanceof MissionLoadingPage);
		Host.waitFor(() -> activity.currentStatus.getTouchStatus() == TouchStatus.Status.MISSION_RECEIVED);
	}
}
