/*
 * Runs the mission home screen: a breathing cloud that, when tapped, fetches a random mission or
 * replays the current one, then turns into a camera button once the mission's title image is
 * ready. A tap goes through oclLoadMission to loadMission and showLoadingAnimation, and the
 * activity later calls onMissionLoaded. The title image is shown only when both the download and
 * the animation have finished. Either path can finish last: the bitmap callback checks
 * isAnimating, and the animation end checks currentMission, so whichever comes second calls
 * onMissionTitleImageLoaded. Saved missions come from TouchMission.queued and open in a dialog
 * from btnSavedMissions.
 */
package com.talvevel.touchthesky.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.downloader.bitmapdownloader.BitmapDownloader;
import com.talvevel.podgate.common.downloader.stringdownloader.AsyncStringDownloader;
import com.talvevel.podgate.common.utils.AppInfoUtils;
import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.podgate.common.utils.ToastUtils;
import com.talvevel.touchthesky.BaseFragment;
import com.talvevel.touchthesky.MainActivity;
import com.talvevel.touchthesky.R;
import com.talvevel.touchthesky.model.TouchMission;
import com.talvevel.touchthesky.model.TouchStatus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MissionLoadingPage extends BaseFragment {
	private static final String KEY = "mission";
	ImageView ivMainCloud;
	View ivMainLogo;
	View ivLetter;
	ImageView ivMission;
	View ivGetNewTouch;
	View ivSaveTouch;
	Button btnSavedMissions;
	/**
	 * Set while a mission download is in flight and cleared by both download callbacks, so a
	 * second tap in that time only shows a wait toast.
	 */
	boolean isLoading = false;
	/**
	 * Keeps showLoadingAnimation from stacking a second run and delays the title image until the
	 * letter animation ends.
	 */
	boolean isAnimating = false;
	View.OnClickListener oclLoadMission;
	View.OnClickListener oclOpenCamera;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null; 
		// The view is inflated only when there is a container; with no container this returns
		// null.
		if (container != null) {
			mThisView = inflater.inflate(
					R.layout.layout_page_missionloading,
					null);
			view = mThisView;
		}
		return view;
	}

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
		breatheCloud();
		
		// With autoLoadMission set, the page taps its own cloud after 500 ms, on the UI thread.
		// The timer then cancels itself, so its thread does not linger.
		if (getArguments() != null && getArguments().containsKey("autoLoadMission") && getArguments().getBoolean("autoLoadMission")) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ivMainCloud.performClick();
						}
					});
					timer.cancel();
				}
			}, 500);
		}
	}

	@Override
	protected void bindViews() {
		mainLayout = (FrameLayout) mThisView.findViewById(R.id.missionLoadingPage_mainLayout);
		ivMainCloud = (ImageView) mThisView.findViewById(R.id.ivMainCloud);
		ivMainLogo = mThisView.findViewById(R.id.ivMainLogo);
		ivLetter = mThisView.findViewById(R.id.ivLetter);
		ivMission = (ImageView) mThisView.findViewById(R.id.ivMission);
		ivGetNewTouch = mThisView.findViewById(R.id.ivGetNewTouch);
		ivSaveTouch = mThisView.findViewById(R.id.ivSaveTouch);
		btnSavedMissions = (Button) mThisView.findViewById(R.id.btnSavedMissions);
	}

	@Override
	protected void setVariables() {
	}

	@Override
	protected void createPage() {
		int saved_missions_count = TouchMission.queued.size();
		// The queue size picks the button background. For example, two saved missions select
		// main_btn_savedtouch2.
		btnSavedMissions.setBackgroundResource(new int[]{R.drawable.main_btn_savedtouch0, R.drawable.main_btn_savedtouch1, 
				R.drawable.main_btn_savedtouch2, R.drawable.main_btn_savedtouch3}[saved_missions_count]);
	}

	@Override
	protected void setListener() {
		final MissionLoadingPage page = this;
		oclLoadMission = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored unless this page is the activity's top fragment.
				if (mActivity.getTopFragment() == page) {
					if (isLoading == true) {
						ToastUtils.showToast("기다려주세요");
					} else {
						if (mActivity.currentMission == null) {
							loadMission();
						} else {
							showLoadingAnimation();
							mActivity.onMissionReceived(mActivity.currentMission);
						}
					}
				}
			}
		};
		
		oclOpenCamera = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onBeginCamera();
			}
		};
		
		ivMainCloud.setOnClickListener(oclLoadMission);
		
		ivGetNewTouch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the activity state with flags (true, false, false), which is the same
				// reset used after saving.
				mActivity.clearAllStatus(true, false, false);
			}
		});
		
		ivSaveTouch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current mission is queued and saved before the alert, so the alert's OK only
				// has to reset the state.
				TouchMission.enqueue(mActivity.currentMission);
				TouchMission.save(mActivity, mActivity.currentMission);
				
				mActivity.showAlert(getActivity().getString(R.string.touch_is_saved), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mActivity.clearAllStatus(true, false, false);
					}
					
				}, true);
				
			}
		});
		
		btnSavedMissions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialogSavedMissions = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
				dialogSavedMissions.setContentView(R.layout.layout_dialog_saved_mission);
				
				final ArrayList<TouchMission> missions = TouchMission.queued;
				final int[] arrSavedMissionResIds = new int[] {R.id.ivSavedMission1, R.id.ivSavedMission2, 
						R.id.ivSavedMission3, R.id.ivSavedMission4, R.id.ivSavedMission5};
				
				TextView tvSavedMissionIsEmpty = (TextView) dialogSavedMissions.findViewById(R.id.tvSavedMissionIsEmpty);
				if (missions.size() == 0) {
					tvSavedMissionIsEmpty.setVisibility(View.VISIBLE);
				} else {
					tvSavedMissionIsEmpty.setVisibility(View.GONE);
				}
				
				// The dialog has exactly five slots. Missions past the fifth are not shown, and
				// unused slots are hidden.
				for (int i = 0; i < 5; i++) { 				
					ImageView ivSavedMission = (ImageView) dialogSavedMissions.findViewById(arrSavedMissionResIds[i]);
					if (i < missions.size()) {
						final TouchMission mission = missions.get(i);
						String url = mission.title_img;
						String key = "saved_mission_" + i;
						BitmapDownloader.OnCompletedListener ocl = new BitmapDownloader.OnCompletedListener() {
							
							@Override
							public void onErrorRaised(String url, Exception e) {
								
							}
							
							@Override
							public void onCompleted(String url, Bitmap bitmap, ImageView view) {
								view.setImageBitmap(bitmap);
							}
						};
						BitmapDownloader.download(url, key, ocl, null, ivSavedMission, false);
						
						ivSavedMission.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogSavedMissions.dismiss();
								// Choosing a saved mission saves it and marks the status
								// MISSION_RECEIVED before the reset that keeps the mission.
								TouchMission.save(mActivity, mission);
								mActivity.currentStatus.setTouchStatus(TouchStatus.Status.MISSION_RECEIVED);
								mActivity.clearAllStatusWithoutMission();
							}
						});
					} else {
						ivSavedMission.setVisibility(View.GONE);
					}
				}
				
				dialogSavedMissions.show();
			}
		});
	}

	@Override
	protected void setSize() {
		// Every size and margin below is given against the 640 base passed here.
		ResizeUtils.setBasicValues(mActivity, 640);
		ResizeUtils.viewResize(265, 53, ivMainLogo, ResizeUtils.ParentType.FrameLayout, Gravity.CENTER_HORIZONTAL, new int[]{0, 100, 0, 0}, new int[]{0,0,0,0});
		ResizeUtils.viewResize(324, 213, ivMainCloud, ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[]{0,0,0,0}, new int[]{0,82,0,42});
		ResizeUtils.viewResize(76, 61, ivLetter, ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[]{0,0,0,0}, new int[]{0,0,0,0});
		// The mission image spans the width at 220 from the top, with 30 of inner spacing on each
		// side. The letter animation aims at the vertical centre of this view.
		ResizeUtils.viewResize(ViewGroup.LayoutParams.MATCH_PARENT, 110, ivMission, ResizeUtils.ParentType.FrameLayout, Gravity.NO_GRAVITY, new int[]{0, 220, 0, 0}, new int[]{30,30,30,30});
		ResizeUtils.viewResize(247, 37, ivGetNewTouch, ResizeUtils.ParentType.FrameLayout, Gravity.LEFT | Gravity.TOP, new int[]{30, 370, 0, 0}, new int[]{0,0,0,0});
		ResizeUtils.viewResize(214, 37, ivSaveTouch, ResizeUtils.ParentType.FrameLayout, Gravity.LEFT | Gravity.TOP, new int[]{30, 440, 0, 0}, new int[]{0,0,0,0});
		
		ResizeUtils.viewResize(157, 157, btnSavedMissions, ResizeUtils.ParentType.FrameLayout, Gravity.BOTTOM | Gravity.RIGHT, new int[]{0,0,20,120}, new int[]{0,0,0,0});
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
		mActivity.confirmExit();
		return true;
	}

	@Override
	public void onRefreshClicked() {
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mActivity.showTabs();
		
		// On first run the saved-missions button stays hidden. onMissionTitleImageLoaded likewise
		// withholds the new and save buttons then.
		if (mActivity.isFirstRunning()) {
			btnSavedMissions.setVisibility(View.GONE);
		} else {
			btnSavedMissions.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	protected void breatheCloud() {
		breatheCloud(1000, 1.05f, 1.0f);
	}
	
	@SuppressLint("NewApi")
	protected void breatheCloud(long duration, float targetSize, float pivotY) {
		ScaleAnimation anim = new ScaleAnimation(1.0f, targetSize, 1.0f, targetSize, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, pivotY);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(duration);
		anim.setRepeatCount(ObjectAnimator.INFINITE);
		anim.setRepeatMode(ObjectAnimator.REVERSE);
		ivMainCloud.startAnimation(anim);
	}
	
	public void loadMission() {
		showLoadingAnimation();
		
		AsyncStringDownloader.OnCompletedListener ocl = new AsyncStringDownloader.OnCompletedListener() {
			@Override
			public void onErrorRaised(String url, Exception e) {
				ToastUtils.showToast("Error raised");
				isLoading = false;
			}
			@Override
			public void onCompleted(String url, String result) {
				TouchMission mission = TouchMission.parseFromJsonString(result);
				mActivity.onMissionReceived(mission);
				isLoading = false;
			}
		};
		// The query tells the server whether this is the first run (1 or 0) and then appends
		// AppInfoUtils.getAddedString().
		AsyncStringDownloader.download("https://api.touchthesky.example/ci/touchmissions/random_one.json?is_first_running=" + (mActivity.isFirstRunning()?1:0) + "&" + AppInfoUtils.getAddedString()
				, KEY, ocl);
		
		isLoading = true;
	}
	
	@SuppressLint("NewApi")
	public void showLoadingAnimation() {
		if (isAnimating == false) {
			isAnimating = true;
			
			// Shake the cloud quickly for a moment, then return to the slow breathing
			final Timer timer = new Timer();
			// Timeline: at 700 ms the cloud switches to a 50 ms, 1.02 shake. At 1400 ms it returns
			// to the slow breathing, and that inner task cancels the shared timer.
			timer.schedule(new TimerTask() {
				public void run() {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ivMainCloud.clearAnimation();
							breatheCloud(50, 1.02f, 1.0f);
						}
					});
					timer.schedule(new TimerTask() {
						public void run() {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivMainCloud.clearAnimation();
									breatheCloud();
								}
							});
							timer.cancel();
						}
					}, 700);
				}
			}, 700);
	
			// The cloud and letter start moving at 1900 ms, just after the shake ends, so the two
			// effects do not overlap.
			long startDelay = 1900;
			
			TimeInterpolator dc_interpolator = new DecelerateInterpolator();
			ivMainCloud.setImageBitmap(null);
			
			// The cloud's image is cleared first, then the cloud drops 130 px over one second with
			// an overshoot.
			ivMainCloud.animate().setStartDelay(startDelay).setInterpolator(new OvershootInterpolator(1.5f)).setDuration(1000).yBy(130);
			// The target y is read now, so ivMission must already be laid out. For example, y 220,
			// height 110 and letter height 61 give 220 + 55 - 30 = 245, using integer division.
			final ObjectAnimator letterAnim = ObjectAnimator.ofFloat(ivLetter, "y",
					ivMission.getY() + ivMission.getHeight() / 2
							- ivLetter.getHeight() / 2);
			letterAnim.setStartDelay(startDelay);
			letterAnim.setInterpolator(new OvershootInterpolator(4.0f));
			letterAnim.setDuration(1000);
			letterAnim.start();
			// 1440 degrees is four full turns over three seconds, slowing to a stop.
			ivLetter.animate().setStartDelay(startDelay).setInterpolator(dc_interpolator).setDuration(3000).rotation(1440);
			// The mission image fades in from 3900 ms to 4400 ms. Its end listener is the
			// animation's half of the handshake with onMissionLoaded.
			ivMission.animate().setInterpolator(dc_interpolator).setStartDelay(2000 + startDelay).setDuration(500).setListener(new Animator.AnimatorListener() {
	
						@Override
						public void onAnimationStart(Animator animation) {
						}
			
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
			
						@Override
						public void onAnimationEnd(Animator animation) {
							// Clearing isAnimating here lets a title image that arrives later show
							// at once. Without a mission the cloud keeps loading one on a tap.
							isAnimating = false;
							if (mActivity.currentMission != null)
								onMissionTitleImageLoaded();
						}
			
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					}).alpha(1);
		}
	}
	
	public void onMissionLoaded() {
		// If the activity reference was lost, it is fetched again from getActivity before use.
		if (mActivity == null) {
			OLog.e("activity is null");
			mActivity = (MainActivity) getActivity();
		}
		// It returns early with no mission, or before bindViews has run.
		if (mActivity.currentMission == null || ivMainCloud == null) {
			return;
		}
		String url = mActivity.currentMission.title_img;

		BitmapDownloader.OnCompletedListener ocl = new BitmapDownloader.OnCompletedListener() {
			@Override
			public void onErrorRaised(String url, Exception e) {
				OLog.e("Error : " + url);
			}

			@Override
			public void onCompleted(String url, Bitmap bitmap, ImageView view) { 
				// The bitmap is stored on the mission even while the animation runs, so
				// onAnimationEnd can apply it later.
				mActivity.currentMission.bitmapTitle = bitmap;		
				if (isAnimating == false && bitmap != null) {
					onMissionTitleImageLoaded();
				}
			}
		};
		BitmapDownloader.downloadImmediately(url, "mission_img", ocl, null, ivMission, false);
	}
	
	public void onMissionTitleImageLoaded() {
		// From here on, the cloud acts as a camera button, and a tap opens the camera instead of
		// loading a mission.
		ivMainCloud.setImageResource(R.drawable.main_img_camera);
		ivMainCloud.setOnClickListener(oclOpenCamera);
		if (ivMission != null && mActivity.currentMission != null &&
				mActivity.currentMission.bitmapTitle != null) {
			ivMission.setImageBitmap(mActivity.currentMission.bitmapTitle);
		}
		
		if (!mActivity.isFirstRunning()) {
			ivGetNewTouch.setVisibility(View.VISIBLE);
			ivSaveTouch.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mActivity.mpf = null;
	}

}
