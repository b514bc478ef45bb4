package com.talvevel.touchthesky;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.talvevel.touchthesky.fragments.CameraPage;
import com.talvevel.touchthesky.model.TouchMission;
import com.talvevel.touchthesky.model.TouchStatus;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;

/**
 * The host's part in the tests: the backend's replacement, the device (its id, place, camera) and
 * the user's waiting.
 */
public class Host {

	/**
	 * The device's camera, which takes a 1600x1200 JPEG with a white top-left corner (registered
	 * in robolectric.properties).
	 */
	@Implements(Camera.class)
	public static class PictureTakingCamera extends ShadowCamera {
		@RealObject
		Camera camera;
		/** Another app holds the camera. */
		static boolean busy;
		/** The device's own preview sizes, {width, height, ...}, when set. */
		static int[] previewSizes;

		@Implementation
		protected static Camera open(int cameraId) {
			if (busy)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(cameraId);
		}

		@Implementation
		@Override
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			if (previewSizes != null) {
				ShadowCamera.ShadowParameters sizes = Shadow.extract(parameters);
				sizes.initSupportedPreviewSizes();
				for (int i = 0; i < previewSizes.length; i += 2)
					sizes.addSupportedPreviewSize(previewSizes[i], previewSizes[i + 1]);
			}
			return parameters;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			try {
				BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
				image.getGraphics().fillRect(0, 0, 400, 300);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", out);
				// as a device does, the callbacks come after takePicture has returned
				new Handler(Looper.getMainLooper()).post(() -> {
					shutter.onShutter();
					jpeg.onPictureTaken(out.toByteArray(), camera);
				});
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static ActivityController<MainActivity> controller;

	/**
	 * Launches MainActivity as the launcher does, on a device of its own that knows where it was
	 * last and has a rear camera first, with the backend up.
	 */
	static ActivityController<MainActivity> launch() throws Exception {
		BackendServer.start("stubs");
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + UUID.randomUUID());
		if (CookieHandler.getDefault() != null)
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		moveTo(app, 48.8566, 2.3522);
		Camera.CameraInfo rear = new Camera.CameraInfo();
		rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, rear);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.touchisarrived),
				new ShadowMediaPlayer.MediaInfo(400, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller;
	}

	private static void moveTo(Context context, double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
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
		waitFor(() -> activity.mpf != null && activity.mpf.isResumed());
		locate(activity, 37.5665, 126.978, "Seoul", "South Korea");
		return activity;
	}

	/**
	 * Taps the cloud and waits for the mission and its animation.
	 */
	static TouchMission getMission(final MainActivity activity) throws Exception {
		click(activity.mpf.getView().findViewById(R.id.ivMainCloud));
		waitFor(() -> activity.currentMission != null && activity.currentMission.bitmapTitle != null);
		animate(5000);
		return activity.currentMission;
	}

	/**
	 * Opens the camera from the mission page; the device then creates the preview's surface.
	 */
	static CameraPage openCamera(MainActivity activity) throws Exception {
		click(activity.mpf.getView().findViewById(R.id.ivMainCloud));
		CameraPage page = activity.cpf;
		followSurface(page, View.VISIBLE);
		return page;
	}

	/**
	 * The device creates the preview's surface once it is shown, and destroys it once it is hidden.
	 */
	static void followSurface(CameraPage page, int visibility) throws Exception {
		SurfaceView surface = (SurfaceView) page.getView().findViewById(R.id.surface_view);
		waitFor(() -> surface.getVisibility() == visibility);
		if (visibility == View.VISIBLE)
			createSurface(surface, 560, 747);
		else
			destroySurface(surface);
	}

	/**
	 * The device's surfaces (registered in robolectric.properties): a canvas that one locks draws
	 * on a bitmap of the view's size, and the frames posted are counted.
	 */
	@Implements(SurfaceView.class)
	public static class DrawingSurface extends ShadowSurfaceView {
		@RealObject
		SurfaceView view;
		Bitmap screen;
		final AtomicInteger frames = new AtomicInteger();
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				if (screen == null)
					screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				frames.incrementAndGet();
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * The device creates the view's surface, then gives its size.
	 */
	static DrawingSurface createSurface(SurfaceView view, int width, int height) {
		DrawingSurface surface = (DrawingSurface) shadowOf(view);
		for (SurfaceHolder.Callback callback : surface.holder.getCallbacks())
			callback.surfaceCreated(surface.holder);
		surface.holder.emitSurfaceChanged(0, width, height);
		return surface;
	}

	static void destroySurface(SurfaceView view) {
		DrawingSurface surface = (DrawingSurface) shadowOf(view);
		for (SurfaceHolder.Callback callback : surface.holder.getCallbacks())
			callback.surfaceDestroyed(surface.holder);
	}

	/**
	 * Takes a picture for the mission, sends it and waits for the reward to be on its way.
	 */
	static void sendTouch(final MainActivity activity) throws Exception {
		getMission(activity);
		View page = openCamera(activity).getView();
		click(page.findViewById(R.id.ivShutter));
		click(page.findViewById(R.id.ivSend));
		waitFor(() -> activity.currentStatus.getTouchStatus() == TouchStatus.Status.REWARDPIC_READY);
	}

	/**
	 * Another user's phone sends a touch taken at that place.
	 */
	static void touchFromAnotherUser(double latitude, double longitude, String place) throws Exception {
		BackendServer.start("stubs");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("userfile", new ByteArrayBody(new byte[] { 1, 2, 3 }, "image/jpg", "userfile.png"));
		String[][] fields = { { "user_id", "9999" }, { "mission_id", "1" }, { "location_string", place }, { "created_at_lt", "0" },
				{ "created_at_utc", "0" }, { "latitude", "" + latitude }, { "longitude", "" + longitude } };
		for (String[] field : fields)
			entity.addPart("touchpic[" + field[0] + "]", new StringBody(field[1]));
		HttpURLConnection conn = (HttpURLConnection) new URL("https://android.upload.example/ci/touchpics/save.json").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
		entity.writeTo(conn.getOutputStream());
		assertTrue(conn.getResponseCode() == 200);
	}

	/**
	 * GCM hands an intent to the app's GCMIntentService.
	 */
	static void deliverToGcmService(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * GCM answers the registration that the app asked for at its start; returns the id.
	 */
	static String registerDevice() throws Exception {
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		String regId = registration.getStringExtra("registration_id");
		deliverToGcmService(registration);
		waitFor(() -> regId.equals(BackendServer.devices.get(Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID))));
		return regId;
	}

	static void agreeToRules() {
		AlertDialog rules = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void pressBack(MainActivity activity) {
		activity.onBackPressed();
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
		long end = System.currentTimeMillis() + 30000;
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

	static Bitmap bitmapOf(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}
}
