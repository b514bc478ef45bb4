/*
 * Drives CameraPage through Host's camera and surface shadows. PictureTakingCamera posts a
 * 1600x1200 JPEG after takePicture returns, and followSurface plays the device creating or
 * destroying the preview surface whenever the surface view's visibility changes. The tests cover
 * preview and picture sizes, the square result and its labels, and retaking, which releases and
 * reopens the camera. They also cover switching to the front camera, the turn applied to a rear
 * camera's picture, and leaving the page when the camera cannot be opened.
 */
package com.talvevel.touchthesky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.talvevel.touchthesky.fragments.CameraPage;
import com.talvevel.touchthesky.fragments.MissionLoadingPage;
import com.talvevel.touchthesky.model.TouchStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Test
	public void theCameraTakesASquarePictureToSendOrTakeAgain() throws Exception {
		// Adds a front camera as id 1 next to the rear id 0 that Host.launch registers, so the
		// rotate button has a second camera to switch to.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		MainActivity activity = Host.signedIn("Mina");
		Host.getMission(activity);
		CameraPage page = Host.openCamera(activity);
		View view = page.getView();
		// mCamera is private to the page and is read by reflection.
		Camera camera = ReflectionHelpers.getField(page, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		assertEquals(800, camera.getParameters().getPictureSize().width);

		// The picture callbacks are posted; click idles the main looper, so the result is in place
		// before it is read.
		Host.click(view.findViewById(R.id.ivShutter));
		Bitmap square = Host.bitmapOf(view.findViewById(R.id.ivResultImage).getBackground());
		// The 1600x1200 shot becomes a 1200x1200 square, the side of its shorter edge.
		assertEquals(1200, square.getWidth());
		assertEquals(1200, square.getHeight());
		assertEquals(View.VISIBLE, view.findViewById(R.id.ivSend).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.ivShutter).getVisibility());
		assertEquals("Mina", ((TextView) view.findViewById(R.id.tvAuthor)).getText().toString());
		// The place text comes from the address that Host.signedIn hands the geocoder.
		assertEquals("South Korea", ((TextView) view.findViewById(R.id.tvLocation)).getText().toString());

		// After the shot the preview surface is hidden and destroyed; after "again" it is shown
		// and created anew.
		Host.followSurface(page, View.GONE);
		Host.click(view.findViewById(R.id.ivAgain));
		Host.followSurface(page, View.VISIBLE);
		assertNull(view.findViewById(R.id.ivResultImage).getBackground());
		assertEquals(View.VISIBLE, view.findViewById(R.id.ivShutter).getVisibility());
		// The old square is recycled on retake, so nothing may keep using that bitmap.
		assertTrue(square.isRecycled());
		assertTrue(shadowOf(camera).isReleased());
		// Retake released the old camera and opened a new one, so the field is read again.
		camera = ReflectionHelpers.getField(page, "mCamera");

		Host.click(view.findViewById(R.id.ivRotateCamera));
		// Id 1 is the front camera registered above.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isReleased());

		// a second picture, on the front camera, which the preview keeps after "again"
		Host.click(view.findViewById(R.id.ivShutter));
		assertEquals(View.VISIBLE, view.findViewById(R.id.ivSend).getVisibility());
		Host.followSurface(page, View.GONE);
		Host.click(view.findViewById(R.id.ivAgain));
		Host.followSurface(page, View.VISIBLE);
		// After "again" the page stays on the front camera rather than going back to id 0.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(page, "mCamera")).isPreviewing());

		// Back leaves the camera for the mission page, and the status returns to MISSION_RECEIVED.
		Host.pressBack(activity);
		assertTrue(activity.getTopFragment() instanceof MissionLoadingPage);
		Host.waitFor(() -> activity.currentStatus.getTouchStatus() == TouchStatus.Status.MISSION_RECEIVED);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSingleRearCameraWithWidePreviewsTakesAnUprightPicture() throws Exception {
		// Clears every camera info before launch, which then adds only the rear id 0, so the
		// device has a single rear camera.
		ShadowCamera.clearCameraInfo();
		// Width and height pairs, 1920x1080 and 1280x720; the field is static, so the finally
		// block resets it for other tests.
		Host.PictureTakingCamera.previewSizes = new int[] { 1920, 1080, 1280, 720 };
		try {
			MainActivity activity = Host.signedIn("Mina");
			Host.getMission(activity);
			CameraPage page = Host.openCamera(activity);
			Camera camera = ReflectionHelpers.getField(page, "mCamera");
			assertTrue(shadowOf(camera).isPreviewing());
			// The widest size offered, 1920, is the one chosen.
			assertEquals(1920, camera.getParameters().getPreviewSize().width);

			Host.click(page.getView().findViewById(R.id.ivShutter));
			Bitmap square = Host.bitmapOf(page.getView().findViewById(R.id.ivResultImage).getBackground());
			// turned a quarter to the right, unmirrored: the white top-left corner is at the top right
			assertTrue(Color.red(square.getPixel(1050, 100)) > 200);
			assertTrue(Color.red(square.getPixel(1050, 1100)) < 50);
		} finally {
			Host.PictureTakingCamera.previewSizes = null;
		}
	}

	@Test
	public void aBusyCameraLeavesThePage() throws Exception {
		MainActivity activity = Host.signedIn("Mina");
		Host.getMission(activity);
		Host.click(activity.mpf.getView().findViewById(R.id.ivMainCloud));
		// The surface view is taken before the failure, because the page is left afterwards.
		SurfaceView surface = (SurfaceView) activity.cpf.getView().findViewById(R.id.surface_view);
		// While busy is set, Camera.open throws as it does when another app holds the camera.
		Host.PictureTakingCamera.busy = true;
		try {
			Host.followSurface(activity.cpf, View.VISIBLE);
		} finally {
			Host.PictureTakingCamera.busy = false;
		}

		// The failure is told with the camera_open_failed string.
		assertEquals(activity.getString(R.string.camera_open_failed), ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> activity.getTopFragment() instanceof MissionLoadingPage);
		// the device destroys the surface of the page that is gone
		Host.destroySurface(surface);
	}
}
