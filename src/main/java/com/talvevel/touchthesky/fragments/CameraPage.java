/*
 * Shows a live camera preview and turns a tap on the shutter into a square, upright photo that can
 * be sent to the server along with the mission and user details. onActivityCreated sets the page
 * up in a fixed order and registers a SurfaceHolder callback that opens the camera when the
 * surface exists, configures it in setupCamera, and releases it when the surface goes away. The
 * shutter triggers takePicture, whose callback crops and rotates the JPEG into tempBitmap and
 * switches the page from its capture layout to its result layout through setForm. tempBitmap is
 * shared by the picture callback, the retake button, upload and the upload completion callback.
 * mCamera is nulled on release so every camera callback can return early afterwards.
 */
package com.talvevel.touchthesky.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.downloader.stringdownloader.AsyncStringDownloader;
import com.talvevel.podgate.common.downloader.stringdownloader.AsyncStringDownloader.OnCompletedListener;
import com.talvevel.podgate.common.utils.AppInfoUtils;
import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.podgate.common.utils.ToastUtils;
import com.talvevel.touchthesky.BaseFragment;
import com.talvevel.touchthesky.R;
import com.talvevel.touchthesky.model.TouchPic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Fragment that owns one Camera at a time in mCamera and swaps the visible controls between the
 * capture and result layouts.
 */
public class CameraPage extends BaseFragment {
	
	/**
	 * Selects which group of views setForm shows: the preview with its capture controls, or the
	 * taken picture with send and retake buttons.
	 */
	public enum FormType {
		TO_TAKE, TO_UPLOAD
	}

	ImageView ivMission;
	SurfaceView surface;
	SurfaceHolder holder;
	View ivShutter;
	View ivResultImage;
	View ivRotateCamera;
	View ivFrame;
	TextView tvAuthor;
	TextView tvLocation;
	View ivSend;
	View ivAgain;
	/**
	 * Chosen by setupCamera from the camera's supported lists and kept so later code can read the
	 * size in use.
	 */
	Size sizePreview;
	Size sizePicture;

	/**
	 * Filled by setVariables; if no camera reports a given facing, that id stays 0, and
	 * currentCameraId starts on camera index 0 whatever it faces.
	 */
	int frontCameraId = 0;
	int rearCameraId = 0;
	int currentCameraId = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		if (container != null) {
			mThisView = inflater.inflate(R.layout.layout_page_camera,
					null);
			view = mThisView;
		}
		return view;
	}

	/**
	 * bindViews runs first because every later step reads the view fields it assigns, and
	 * initCamera runs last so the surface callback only fires once the views and sizes are set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
		setVariables();
		createPage();
		downloadInfo();
		setListener();
		setSize();
		setPage();
		initCamera();
	}

	/**
	 * Registering mSurfaceListener is what eventually opens the camera; the surface is only shown
	 * after a 1000 ms delay, so the camera opens once the surface is created after that.
	 */
	protected void initCamera() {
		holder = surface.getHolder();
		holder.addCallback(mSurfaceListener);
		setSurfaceViewVisibility(View.VISIBLE, 1000);
	}
	
	/**
	 * The TimerTask runs on the timer's own thread, so the visibility change is posted back to the
	 * UI thread, where views may be changed; a delay of 0 still goes through this hop.
	 */
	protected void setSurfaceViewVisibility(final int visibility, long delay) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						surface.setVisibility(visibility);
					}
				});
			}
		}, delay);
	}

	@Override
	protected void bindViews() {
		mainLayout = (FrameLayout) mThisView
				.findViewById(R.id.cameraPage_mainLayout);
		ivMission = (ImageView) mThisView.findViewById(R.id.ivMission);
		surface = (SurfaceView) mThisView.findViewById(R.id.surface_view);
		ivShutter = mThisView.findViewById(R.id.ivShutter);
		ivResultImage = mThisView.findViewById(R.id.ivResultImage);
		ivRotateCamera = mThisView.findViewById(R.id.ivRotateCamera);
		ivFrame = mThisView.findViewById(R.id.ivFrame);
		tvAuthor = (TextView) mThisView.findViewById(R.id.tvAuthor);
		tvLocation = (TextView) mThisView.findViewById(R.id.tvLocation);
		ivSend = mThisView.findViewById(R.id.ivSend);
		ivAgain = mThisView.findViewById(R.id.ivAgain);

	}

	@Override
	protected void setVariables() {
		// When several cameras share a facing, the one with the highest index wins, since each
		// match overwrites the stored id.
		for (int camNo = 0; camNo < Camera.getNumberOfCameras(); camNo++) {
			CameraInfo camInfo = new CameraInfo();
			Camera.getCameraInfo(camNo, camInfo);

			if (camInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = camNo;
			} else if (camInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				rearCameraId = camNo;
			}
		}
	}

	@Override
	protected void createPage() {
		if (mActivity.currentMission.bitmapTitle != null)
			ivMission.setImageBitmap(mActivity.currentMission.bitmapTitle);

		tvAuthor.setTypeface(mActivity.tfAdventBold1);
		tvLocation.setTypeface(mActivity.tfAdventBold1);

		tvAuthor.setText(mActivity.currentUser.nick);
		String locationString = mActivity.locationString;
		// Keeps only the text after the first comma, skipping the comma and the single character
		// after it; for example "Gangnam, Seoul" becomes "Seoul", and a string without a comma is
		// shown whole.
		if (locationString.indexOf(",") >= 0) {
			locationString = locationString.substring(locationString
					.indexOf(",") + 2);
		}
		tvLocation.setText(locationString);
	}

	@Override
	protected void setListener() {
		ivRotateCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCamera();
			}
		});

		ivSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		ivAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setForm(FormType.TO_TAKE);
				ivResultImage.setBackgroundDrawable(null);
				// The old picture is recycled here because the retake flow will produce a new one;
				// upload checks isRecycled before it uses tempBitmap.
				if (tempBitmap != null) {
					tempBitmap.recycle();
					tempBitmap = null;
				}
			}
		});
	}

	@Override
	protected void setSize() {
		ResizeUtils.setBasicValues(mActivity, 640);

		// The surface box is 560 by 747, which is the ratio that setupCamera matches when it picks
		// camera sizes, so the preview fills it without stretching.
		ResizeUtils.viewResize(560, 747, surface,
				ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[4], new int[4]);
		ResizeUtils.viewResize(560, 560, ivResultImage,
				ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[4], new int[4]);
		ResizeUtils.viewResize(111, 64, ivRotateCamera,
				ResizeUtils.ParentType.FrameLayout, Gravity.CENTER,
				new int[] { 0, 0, 0, 250 }, new int[4]);
		ResizeUtils.viewResize(640, 1200, ivFrame,
				ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[4], new int[4]);
		ResizeUtils.viewResize(ViewGroup.LayoutParams.MATCH_PARENT, 140, ivMission,
				ResizeUtils.ParentType.FrameLayout, Gravity.NO_GRAVITY,
				new int[] { 0, 50, 0, 0 }, new int[] { 25, 25, 25, 25 });
		ResizeUtils.viewResize(131, 130, ivShutter,
				ResizeUtils.ParentType.FrameLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				new int[] { 0, 0, 0, 50 }, new int[4]);
		ResizeUtils.viewResize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, tvAuthor,
				ResizeUtils.ParentType.FrameLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				new int[] { 0, 0, 0, 170 }, new int[4]);
		ResizeUtils.viewResize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, tvLocation,
				ResizeUtils.ParentType.FrameLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				new int[] { 0, 0, 0, 130 }, new int[4]);
		ResizeUtils.viewResize(197, 71, ivSend,
				ResizeUtils.ParentType.FrameLayout, Gravity.BOTTOM | Gravity.LEFT,
				new int[] { 50, 0, 0, 30 }, new int[4]);
		ResizeUtils.viewResize(148, 66, ivAgain,
				ResizeUtils.ParentType.FrameLayout, Gravity.BOTTOM | Gravity.RIGHT,
				new int[] { 0, 0, 50, 30 }, new int[4]);
	}

	@Override
	protected void downloadInfo() {

	}

	@Override
	protected void setPage() {

	}

	@Override
	protected View getSubjectView() {
		return null;
	}

	@Override
	protected int getContentViewId() {
		return 0;
	}

	@Override
	public boolean onBackKeyPressed() {
		// The surface is hidden at once, with no delay, before the activity switches to the
		// mission loading page.
		setSurfaceViewVisibility(View.GONE, 0);
		mActivity.showMissionLoadingPage(true);
		return true;
	}

	@Override
	public void onRefreshClicked() {

	}

	/**
	 * Clouds and tabs are hidden while this page is visible, and onStop brings the tabs back.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mActivity.hideClouds();
		mActivity.hideTabs();
	}

	@Override
	public void onStop() {
		super.onStop();
		mActivity.showTabs();
	}

	public void setForm(FormType form_type) {
		// The defaults are the TO_UPLOAD layout: the result views shown and the capture controls
		// hidden.
		int resultVisibility = View.VISIBLE;
		int captureVisibility = View.GONE;

		switch (form_type) {
		case TO_TAKE:
			resultVisibility = View.GONE;
			captureVisibility = View.VISIBLE;
			// Only the capture layout lets a tap on the preview trigger autofocus; TO_UPLOAD
			// removes that listener because the preview is hidden.
			surface.setOnClickListener(surfaceOnClickListener);
			break;
		case TO_UPLOAD:
			surface.setOnClickListener(null);
			break;
		default:
			return;
		}

		ivResultImage.setVisibility(resultVisibility);
		tvAuthor.setVisibility(resultVisibility);
		tvLocation.setVisibility(resultVisibility);
		ivSend.setVisibility(resultVisibility);
		ivAgain.setVisibility(resultVisibility);

		ivShutter.setVisibility(captureVisibility);
		// Hiding the SurfaceView destroys its surface, so surfaceDestroyed releases the camera;
		// showing it again recreates the surface and reopens the camera through surfaceCreated and
		// surfaceChanged.
		setSurfaceViewVisibility(captureVisibility, 0);
		ivRotateCamera.setVisibility(captureVisibility);
	}

	/**
	 * Target widths in pixels: the supported size with the nearest width is chosen, and for
	 * previews only sizes at least this wide count.
	 */
	int targetPictureWidth = 1200;
	int targetPreviewWidth = 640;
	
	protected void setupCamera() {
		Parameters parameters;
		List<Size> sizes;

		parameters = mCamera.getParameters();
		List<String> focuses = parameters.getSupportedFocusModes();

		// Modes are tried in this order, and the first one the camera supports is used; if none is
		// supported the camera's current focus mode stays.
		String[] focus_priority = { Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
				Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
				Parameters.FOCUS_MODE_EDOF,
				Parameters.FOCUS_MODE_AUTO, Parameters.FOCUS_MODE_MACRO };
		String focus_mode = null;
		for (String priority : focus_priority) {
			for (String focus : focuses) {
				if (focus.contentEquals(priority)) {
					focus_mode = focus;
					break;
				}
			}
			if (focus_mode != null) {
				break;
			}
		}
		if (focus_mode != null) {
			parameters.setFocusMode(focus_mode);
		}

		// sizes are picked close to the 560x747 ratio of the preview area
		sizes = parameters.getSupportedPictureSizes();
		sizePicture = null;
		for (int i = 0; i < sizes.size(); i++) {
			Size size = sizes.get(i);
			float ratio = (float) size.width / (float) size.height;

			// Sizes whose width-to-height ratio is more than 0.1 away from 747/560 are skipped;
			// for example 1280x960 has ratio 1.333 and passes, and its width is 80 from the 1200
			// target.
			if (Math.abs(1.3339286f - ratio) > 0.1f)
				continue;
			else {
				// The strict less-than keeps the earlier size on a tie, so list order breaks ties.
				if (sizePicture == null
						|| Math.abs(targetPictureWidth - size.width) < Math
								.abs(targetPictureWidth - sizePicture.width)) {
					sizePicture = size;
				}
			}
		}
		// When no supported picture size passes the ratio test, the first one is used.
		if (sizePicture == null)
			sizePicture = sizes.get(0);
		OLog.i("decision picture size : " + sizePicture.width + "/"
				+ sizePicture.height);

		List<Size> preview_sizes = parameters.getSupportedPreviewSizes();
		sizePreview = null;
		for (int i = 0; i < preview_sizes.size(); i++) {
			Size size = preview_sizes.get(i);
			float ratio = (float) size.width / (float) size.height;

			// A preview narrower than 640 is rejected before the ratio test, so a 640x480 preview
			// qualifies but 320x240 never does.
			if (size.width < targetPreviewWidth)
				continue;
			else if (Math.abs(1.3339286f - ratio) > 0.1f)
				continue;
			else {
				if (sizePreview == null
						|| Math.abs(targetPreviewWidth - size.width) < Math
								.abs(targetPreviewWidth - sizePreview.width)) {
					sizePreview = size;
				}
			}
		}
		if (sizePreview == null)
			sizePreview = preview_sizes.get(0);
		OLog.i("decision preview size : " + sizePreview.width + "/"
				+ sizePreview.height);

		parameters.setPreviewSize(sizePreview.width, sizePreview.height);
		parameters.setPictureSize(sizePicture.width, sizePicture.height);
		parameters.setPictureFormat(ImageFormat.JPEG);

		parameters.set("orientation", "portrait");

		parameters.set("jpeg-quality", 100);

		mCamera.setParameters(parameters);

		try {
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A landscape preview size is turned 90 degrees so it fills the portrait surface.
		if (sizePreview.width > sizePreview.height) {
			mCamera.setDisplayOrientation(90);
			OLog.i("orient 90");
		} else {
			mCamera.setDisplayOrientation(0);
		}
		// The click listeners are attached only after parameters and display are set, so a tap
		// cannot reach a camera that is not yet configured.
		surface.setOnClickListener(surfaceOnClickListener);
		ivShutter.setOnClickListener(shutterOnClickListener);
	}

	@SuppressLint("InlinedApi")
	private SurfaceHolder.Callback mSurfaceListener = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Opens whichever camera currentCameraId points at, so a camera picked by
				// toggleCamera is reopened after the surface is recreated.
				mCamera = Camera.open(currentCameraId);
			} catch (Exception e) {
				ToastUtils.showToast(R.string.camera_open_failed);
				// On failure the page leaves itself by popping the back stack, and mCamera stays
				// null so the other callbacks do nothing.
				surface = null;
				e.printStackTrace();
				mActivity.getFragmentManager().popBackStack();
				return;
			}
			setupCamera();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// mCamera is nulled so the click and picture callbacks return early once the camera is
			// gone. A camera that failed to open has nothing to release.
			if (mCamera == null)
				return;
			mCamera.release();
			mCamera = null;
			surface.setOnClickListener(null);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Preview starts here rather than in surfaceCreated because the surface is only ready
			// for drawing once its size is known.
			if (mCamera != null) {
				setupCamera();
				mCamera.startPreview();
			}
		}
	};

	/**
	 * Square, rotated result of the last capture; it is replaced on each picture and recycled on
	 * retake.
	 */
	Bitmap tempBitmap;

	private OnClickListener shutterOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCamera == null)
				return;
			// mInProgress blocks a second takePicture until onPictureTaken has run for the first,
			// and it is set only after the call is made.
			if (mInProgress)
				return;
			mCamera.takePicture(mShutterListener, null, mPictureListener);
			mInProgress = true;
		}
	};

	private OnClickListener surfaceOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCamera == null)
				return;
			// The focus result is ignored; the tap only asks the camera to refocus.
			mCamera.autoFocus(new AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
				}
			});
		}
	};

	private ShutterCallback mShutterListener = new ShutterCallback() {
		@Override
		public void onShutter() {
			if (mCamera == null)
				return;
		}
	};

	private PictureCallback mPictureListener = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (mCamera == null)
					return;
			if(data != null) {
				// The previous result is freed before decoding so two full bitmaps are not held at
				// once.
				if (tempBitmap != null) {
					tempBitmap.recycle();
					tempBitmap = null;
				}
				Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				int height = bitmapPicture.getHeight();
				int width = bitmapPicture.getWidth();
				// A portrait image keeps its orientation and loses equal strips top and bottom;
				// for example 960x1280 is cropped from y = 160 to a 960x960 square.
				if (height > width) {
					tempBitmap = Bitmap.createBitmap(bitmapPicture, 0,
							(height - width) / 2, width, width);
				} else {
					Matrix matrix = new Matrix();
					// The current camera's own facing decides, so a single rear camera is not
					// taken for a front one.
					CameraInfo camInfo = new CameraInfo();
					Camera.getCameraInfo(currentCameraId, camInfo);
					if (camInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
						matrix.postRotate(270f);
						// mirror the front camera image along the x axis
						Matrix matrixMirrorY = new Matrix();
						float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
						matrixMirrorY.setValues(mirrorY);
						matrix.postConcat(matrixMirrorY);
					} else {
						matrix.postRotate(90f);
					}
					// A landscape image is cropped to a centred square and rotated in one step;
					// for example 1280x960 is cut from x = 160 as a 960x960 square before the
					// matrix is applied.
					tempBitmap = Bitmap.createBitmap(bitmapPicture,
							(width - height) / 2, 0, height, height, matrix,
							false);
				}
				bitmapPicture.recycle();
				BitmapDrawable d = new BitmapDrawable(getResources(), tempBitmap);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					ivResultImage.setBackground(d);
				} else {
					ivResultImage.setBackgroundDrawable(d);
				}
				
				// After takePicture the camera's preview is stopped, so the page switches to the
				// result layout, which hides the surface.
				setForm(FormType.TO_UPLOAD);
			}

			// Reset even when no data arrived, so the shutter works again.
			mInProgress = false;
		}
	};

	public void upload() {
		if (tempBitmap != null && !tempBitmap.isRecycled()) {

		} else {
			ToastUtils.showToast("Upload Failed");
			return;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The square bitmap is encoded as JPEG at quality 100 and sent as the userfile part.
		tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		MultipartEntity mp_entity = new MultipartEntity();

		ByteArrayBody bab = new ByteArrayBody(baos.toByteArray(), "image/jpg",
				"userfile.png");
		mp_entity.addPart("userfile", bab);
		try {
			mp_entity.addPart("touchpic[user_id]", new StringBody(""
					+ mActivity.currentUser.indexno));
			mp_entity.addPart("touchpic[mission_id]", new StringBody(""
					+ mActivity.currentMission.indexno));
			mp_entity.addPart("touchpic[location_string]", new StringBody(""
					+ mActivity.locationString, Charset.forName("UTF-8")));
			long utc_millis = System.currentTimeMillis();
			// Local time is UTC plus the default zone's offset at that instant; with a +9 hour
			// offset, created_at_lt is 32400 seconds larger than created_at_utc.
			long lt_millis = utc_millis
					+ TimeZone.getDefault().getOffset(utc_millis);

			mp_entity.addPart("touchpic[created_at_lt]", new StringBody(""
					+ (lt_millis / 1000)));
			mp_entity.addPart("touchpic[created_at_utc]", new StringBody(""
					+ (utc_millis / 1000)));
			// Latitude and longitude are sent only when the activity has a location; the other
			// fields are always present.
			if (mActivity.myLocation != null) {
				mp_entity.addPart("touchpic[latitude]", new StringBody(""
						+ mActivity.myLocation.getLatitude()));
				mp_entity.addPart("touchpic[longitude]", new StringBody(""
						+ mActivity.myLocation.getLongitude()));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		String url = "https://android.upload.example/ci/touchpics/save.json";

		// Adds the right separator, ? or &, before the extra query string from AppInfoUtils.
		if (url.contains("?"))
			url += "&";
		else
			url += "?";

		url += AppInfoUtils.getAddedString();

		OnCompletedListener ocl = new OnCompletedListener() {

			@Override
			public void onErrorRaised(String url, Exception e) {
				mActivity.onUploadFailed();
				ToastUtils.showToast("Upload Failed");
			}

			@Override
			public void onCompleted(String url, String result) {
				OLog.i(result);
				TouchPic uploadedPic = TouchPic.parseFromJsonString(result);
				// The uploaded picture takes the current tempBitmap as its image; if parsing
				// fails, the activity is not told about completion and only a log entry is
				// written.
				if(uploadedPic != null && tempBitmap != null) {
					uploadedPic.bitmapPic = tempBitmap;
					mActivity.onUploadCompleted(uploadedPic);
				} else {
					OLog.e("parsing error raised : "+ result);
				}
				
			}
		};
		// The request runs asynchronously, so onUploadStarted is called right after it is queued,
		// before either callback can run.
		AsyncStringDownloader.download(url, KEY, ocl, mp_entity);

		mActivity.onUploadStarted();
	}

	private Camera mCamera;
	private boolean mInProgress;
	private static final String KEY = "camera";

	public void toggleCamera() {
		// The current camera is released before the other one is opened, because the device is
		// held by one Camera object at a time.
		mCamera.stopPreview();
		mCamera.release();

		// Any id other than the rear one switches to the rear camera, so when both ids are 0 the
		// toggle keeps reopening the same camera.
		if (currentCameraId == rearCameraId) {
			currentCameraId = frontCameraId;
		} else {
			currentCameraId = rearCameraId;
		}
		mCamera = Camera.open(currentCameraId);
		try {
			mCamera.setPreviewDisplay(surface.getHolder());
			mCamera.setPreviewCallback(null);
			// setupCamera runs again because the new camera has its own supported sizes and focus
			// modes.
			setupCamera();
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the activity's cpf reference when this fragment is destroyed.
		mActivity.cpf = null;
	}

}
