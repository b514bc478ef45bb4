package com.talvevel.touchthesky;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/**
 * The host's part in the tests: the backend's replacement, the device (its id, place, camera) and
 * the user's waiting.
 */
public class Host {

	/**
	 * The device's camera, which takes a 1600x1200 JPEG (registered in robolectric.properties).
	 */
	@Implements(Camera.class)
	public static class PictureTakingCamera extends ShadowCamera {
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			try {
				java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1600, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", out);
				shutter.onShutter();
				jpeg.onPictureTaken(out.toByteArray(), camera);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Launches MainActivity as the launcher does, on a device of its own that knows where it was
	 * last, with the backend up.
	 */
	static ActivityController<MainActivity> launch() throws Exception {
		BackendServer.start("stubs");
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + UUID.randomUUID());
		moveTo(app, 48.8566, 2.3522);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static void moveTo(Context context, double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The device moves to a place that the geocoder can name.
	 */
	static void locate(MainActivity activity, double latitude, double longitude, String locality, String country) {
		Address address = new Address(Locale.US);
		address.setLocality(locality);
		address.setCountryName(country);
		shadowOf(activity.geocoder).setFromLocation(Arrays.asList(address));
		moveTo(activity, latitude, longitude);
	}

	/**
	 * Signs a new user in through the Facebook button, as a user of that name would.
	 */
	static MainActivity signedIn(String name) throws Exception {
		final MainActivity activity = launch().get();
		System.setProperty("facebook.user.id", UUID.randomUUID().toString());
		System.setProperty("facebook.user.username", name.toLowerCase(Locale.US).replace(' ', '.') + System.nanoTime());
		System.setProperty("facebook.user.name", name);
		click(activity.lpf.getView().findViewById(R.id.btnFacebookLogin));
		agreeToRules();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.mpf != null && activity.mpf.isResumed();
			}
		});
		locate(activity, 37.5665, 126.978, "Seoul", "South Korea");
		return activity;
	}

	/**
	 * Taps the cloud and waits for the mission and its animation.
	 */
	static com.talvevel.touchthesky.model.TouchMission getMission(final MainActivity activity) throws Exception {
		click(activity.mpf.getView().findViewById(R.id.ivMainCloud));
		waitFor(() -> activity.currentMission != null && activity.currentMission.bitmapTitle != null);
		animate(5000);
		return activity.currentMission;
	}

	static void agreeToRules() {
		AlertDialog rules = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void click(View view) {
		assertTrue("can't tap " + view, view.isShown());
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs the UI thread until the condition holds, giving the background threads real time.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Lets animations run for that long on the UI thread's clock.
	 */
	static void animate(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	static Bitmap bitmapOf(android.graphics.drawable.Drawable drawable) {
		return ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
	}
}
