/*
 * Runs a page that shows a map and four status buttons, and moves through the upload and
 * reward-picture stages kept in the activity's currentStatus. onActivityCreated builds the views
 * and the map, sizes them in 640-wide design units, applies setForm for the current status and
 * then runs that status's handler. onUploadCompleted pans the map to the reward target, then after
 * timed delays on the UI thread switches the form and calls the activity's onRewardPicReady.
 * onRewardPicReceived hides the map behind a cover fade, jumps the map to the pushed location,
 * shows the location pin and enables the reward button. The isBlinking, isRotating and
 * isCoverAnimated flags stop an animation from being started twice.
 */
package com.talvevel.touchthesky.fragments;

import android.animation.Animator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.downloader.stringdownloader.AsyncStringDownloader;
import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.podgate.common.utils.ToastUtils;
import com.talvevel.touchthesky.BaseFragment;
import com.talvevel.touchthesky.CustomMapView;
import com.talvevel.touchthesky.MainActivity;
import com.talvevel.touchthesky.R;
import com.talvevel.touchthesky.model.Response;
import com.talvevel.touchthesky.model.TouchNotification;
import com.talvevel.touchthesky.model.TouchPic;
import com.talvevel.touchthesky.model.TouchStatus;
import com.talvevel.touchthesky.receiver.PushReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class TransferPage extends BaseFragment{
	ImageView ivMapCover;
	FrameLayout frameStatus3;
	View ivLocationPin, ivLocationPinShade;
	TextView tvLocationString;

	CustomMapView cmvMap;

	ImageView ivStatusLabel;
	Button btnStatus1, btnStatus2, btnStatus3, btnStatus4, btnShowRewardPic;
	View ivStatus1, ivStatus2, ivStatus3, ivStatus3Loading, ivStatus4;
	View ivStatus3TutorialLoading, ivStatus3Tutorial;

	LinearLayout linearStatusIcons;
	/**
	 * Map height in real pixels. createPage sets it, and setSize and showLocationPin read it, so
	 * createPage must run before either of them.
	 */
	private int mapHeight;
	
	/**
	 * True while the cover fade in onRewardPicReceived runs. A second call during that time
	 * returns at once, and the flag is cleared only when the fade-out ends.
	 */
	boolean isCoverAnimated = false;
	/**
	 * These two flags track whether the label blink and the icon rotation are running, so begin
	 * and stop calls can be repeated without restarting or re-clearing an animation.
	 */
	boolean isBlinking = false;
	boolean isRotating = false;
	long beginTs; // creation time; upload completion right after it is retried later
	@Override
	protected View getSubjectView() {
		return null;
	}
	@Override
	protected int getContentViewId() {
		return 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates layout_page_transfer into mThisView here, apart from getContentViewId. When
		// there is no container, no view is created.
		if (container!=null){
			mThisView = inflater.inflate(R.layout.layout_page_transfer, null);
			return mThisView;
		}
		return null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		mActivity.showTabs();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// The order matters. bindViews fills the fields that createPage uses. createPage computes
		// mapHeight, which setSize needs. setVariables records beginTs before a status handler can
		// call onUploadCompleted.
		bindViews();
		
		setVariables();
		
		createPage();

		downloadInfo();
		
		setListener();
		
		setSize();
		
		setPage();

		// setForm sets buttons and label for the stored status first. The switch then starts the
		// timed or animated work for the three statuses that have any.
		setForm(mActivity.currentStatus.getTouchStatus());
		switch(mActivity.currentStatus.getTouchStatus()){
		case UPLOAD_COMPLETED:
			// This runs only a few milliseconds after setVariables, so it falls within the 100 ms
			// window. onUploadCompleted therefore defers itself by 2000 ms instead of acting now.
			onUploadCompleted();
			break;
		case REWARDPIC_READY:
			onRewardPicReady();
			break;
		case REWARDPIC_RECEIVED:
			TouchNotification noti = mActivity.currentStatus.getRewardNotification();
			onRewardPicReceived(noti);
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void bindViews(){
		ivMapCover = (ImageView) mThisView.findViewById(R.id.ivMapCover);
		ivLocationPin = mThisView.findViewById(R.id.ivLocationPin);
		ivLocationPinShade = mThisView.findViewById(R.id.ivLocationPinShade);
		tvLocationString = (TextView) mThisView.findViewById(R.id.tvLocationString);
		ivStatusLabel = (ImageView) mThisView.findViewById(R.id.ivStatusLabel);
		btnStatus1 = (Button) mThisView.findViewById(R.id.btnStatus1);
		ivStatus1 = mThisView.findViewById(R.id.ivStatus1);
		btnStatus2 = (Button) mThisView.findViewById(R.id.btnStatus2);
		ivStatus2 = mThisView.findViewById(R.id.ivStatus2);
		btnStatus3 = (Button) mThisView.findViewById(R.id.btnStatus3);
		ivStatus3 = mThisView.findViewById(R.id.ivStatus3);
		ivStatus3Loading = mThisView.findViewById(R.id.ivStatus3Loading);
		btnStatus4 = (Button) mThisView.findViewById(R.id.btnStatus4);
		ivStatus4 = mThisView.findViewById(R.id.ivStatus4);
		linearStatusIcons = (LinearLayout) mThisView.findViewById(R.id.linearStatusIcons);
		btnShowRewardPic = (Button) mThisView.findViewById(R.id.btnShowRewardPic);
		ivStatus3TutorialLoading= mThisView.findViewById(R.id.ivStatus3TutorialLoading);
		ivStatus3Tutorial= mThisView.findViewById(R.id.ivStatus3Tutorial);
		frameStatus3= (FrameLayout) mThisView.findViewById(R.id.frameStatus3);
		mainLayout = (FrameLayout) mThisView.findViewById(R.id.transferPage_mainLayout);
	}

	@Override
	protected void setVariables(){
		beginTs = System.currentTimeMillis();
	}
	
	@Override
	protected void createPage(){
		tvLocationString.setTypeface(mActivity.tfAdventBold1);

		// map stuff
		cmvMap = new CustomMapView(mActivity, R.drawable.map);
		// Half the visible height minus 80 design units. For example, a visible height of 1800 and
		// a width of 1080 give 900 - 1080*80/640 = 900 - 135 = 765 px.
		mapHeight = ResizeUtils.getVisibleHeight(mActivity)/2-ResizeUtils.getScreenWidth()*80/640;
		cmvMap.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mapHeight));
		// Starts the map's idle motion around the device location. The stage handlers end it with
		// stopHangAround before they move the map.
		cmvMap.hangAround((float)mActivity.myLocation.getLatitude(), (float)mActivity.myLocation.getLongitude());
		mainLayout.addView(cmvMap);
		cmvMap.setToLocation((float)mActivity.myLocation.getLatitude(), (float)mActivity.myLocation.getLongitude());

		// Setting a listener, even one that does nothing, marks the map view as clickable.
		cmvMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// The map was added to mainLayout after the cover was inflated, so the cover has to be
		// raised again to draw above it.
		ivMapCover.bringToFront();
	}
	

	@Override
	protected void setListener(){
	}

	@Override
	protected void downloadInfo(){
	}
	

	@Override
	protected void setSize(){
		// The sizes below are in units of a 640-wide design and are scaled to the screen width.
		ResizeUtils.setBasicValues(mActivity, 640);
		// Converts mapHeight back to design units. With 765 px on a 1080-wide screen this is
		// 765*640/1080 = 453, after integer truncation.
		int ldMapHeight = mapHeight * 640 / ResizeUtils.getScreenWidth();
		// The pin is 73 units tall, so subtracting 146/2 places its bottom edge at the map's
		// vertical centre. With ldMapHeight 453 the pin top is 226 - 73 = 153, the shade top is
		// 193 and the text top is 80.
		int locationPinTopmargin = ldMapHeight/2 - 146/2;
		int locationPinShadetopmargin = locationPinTopmargin + 40;
		int locationpinStringTopmargin = locationPinTopmargin - 73;
		ResizeUtils.viewResize (
				30, 73, 
				ivLocationPin, ResizeUtils.ParentType.FrameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, new int[]{0, locationPinTopmargin, 0, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize (
				77, 36, 
				ivLocationPinShade, ResizeUtils.ParentType.FrameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, new int[]{36, locationPinShadetopmargin, 0, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize (
				322, 115, 
				tvLocationString, ResizeUtils.ParentType.FrameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, new int[]{0, locationpinStringTopmargin, 0, 0}, new int[]{5, 5, 5, 5});

		// Padding on every side of the cover, equal to half the map height minus 25. For 453 this
		// is 226 - 25 = 201.
		int halfbubbleheight = ldMapHeight/2 - 50/2;
		ResizeUtils.viewResize(ViewGroup.LayoutParams.MATCH_PARENT, ldMapHeight+1,
				ivMapCover, ResizeUtils.ParentType.FrameLayout, Gravity.TOP, new int[]{0,0,0,0}, new int[]{halfbubbleheight, halfbubbleheight, halfbubbleheight, halfbubbleheight});
		
		ResizeUtils.viewResize(640, 35,
				ivStatusLabel, ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				linearStatusIcons, ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[]{0, 150, 0, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(126, 126,
				btnStatus1, ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY, new int[]{10, 0, 10, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(126, 126,
				btnStatus2, ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY, new int[]{10, 0, 10, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(126, 126,
				btnStatus3, ResizeUtils.ParentType.FrameLayout, Gravity.NO_GRAVITY, new int[]{10, 0, 10, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(61, 61,
				ivStatus3Loading, ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[]{10, 0, 10, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(126, 126,
				btnStatus4, ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY, new int[]{10, 0, 10, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(103, 23,
				ivStatus1, ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY, new int[]{0, 8, 0, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(81, 23,
				ivStatus2, ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY, new int[]{0, 8, 0, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(98, 23,
				ivStatus3, ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY, new int[]{0, 8, 0, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(74, 22,
				ivStatus4, ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY, new int[]{0, 8, 0, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize(360, 93,
				btnShowRewardPic, ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[]{0,330,0,0}, new int[]{0, 0, 0, 0});

		ResizeUtils.viewResize(148, 148, ivStatus3TutorialLoading,
				ResizeUtils.ParentType.FrameLayout, Gravity.CENTER_HORIZONTAL, new int[]{0,200,0,0}, new int[]{0,0,0,0});
		ResizeUtils.viewResize(608, 521, ivStatus3Tutorial,
				ResizeUtils.ParentType.FrameLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, new int[]{0,0,0,0}, new int[]{0,0,0,0});
		ResizeUtils.viewResize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				frameStatus3, ResizeUtils.ParentType.FrameLayout, Gravity.NO_GRAVITY, new int[]{0,0,0,0}, new int[]{0,0,0,0});
	}
	

	@Override
	protected void setPage(){

	}
	
	@Override
	public boolean onBackKeyPressed() {
		// The back key on this page never pops the fragment. It asks the activity to confirm exit
		// and reports the key as handled.
		mActivity.confirmExit();
		return true;
	}
	
	@Override
	public void onRefreshClicked() {
	}
	
	public void setForm(TouchStatus.Status status){
		// Each stage enables buttons cumulatively, from status 1 alone up to all four plus the
		// reward button. ON_UPLOADING and REWARDPIC_OPENED change only the animations and leave
		// the label and buttons as they were.
		switch(status){
		case ON_UPLOADING:
			beginToBlinkMessage();
			stopToRotateIcon();
			break;
		case UPLOAD_COMPLETED:		// status 2
			frameStatus3.setVisibility(View.GONE);
			ivStatusLabel.setImageResource(R.drawable.status_txt_02);
			btnStatus1.setEnabled(true);
			btnStatus2.setEnabled(true);
			btnStatus3.setEnabled(false);
			btnStatus4.setEnabled(false);
			btnShowRewardPic.setEnabled(false);
			stopToBlinkMessage();
			stopToRotateIcon();
			break;
		case REWARDPIC_READY:		// status 3-1
			frameStatus3.setVisibility(View.GONE);
			ivStatusLabel.setImageResource(R.drawable.status_txt_03);
			btnStatus1.setEnabled(true);
			btnStatus2.setEnabled(true);
			btnStatus3.setEnabled(true);
			btnStatus4.setEnabled(false);
			btnShowRewardPic.setEnabled(false);
			beginToBlinkMessage();
			beginToRotateIcon();
			break;
		case REWARDPIC_RECEIVED:	// status 3-2
			frameStatus3.setVisibility(View.GONE);
			ivStatusLabel.setImageResource(R.drawable.status_txt_04);
			btnStatus1.setEnabled(true);
			btnStatus2.setEnabled(true);
			btnStatus3.setEnabled(true);
			btnStatus4.setEnabled(true);
			btnShowRewardPic.setEnabled(true);
			stopToBlinkMessage();
			stopToRotateIcon();
			// The rotation stopped just above, but the loading icon stays visible in a static
			// state.
			ivStatus3Loading.setVisibility(View.VISIBLE);
			break;
		case REWARDPIC_OPENED:		// status 3-3
			frameStatus3.setVisibility(View.GONE);
			stopToBlinkMessage();
			stopToRotateIcon();
			break;
		// Catches every status not listed above and resets the page to the first stage, with only
		// the upload button enabled.
		default:			// status 0or1
			frameStatus3.setVisibility(View.GONE);
			ivStatusLabel.setImageResource(R.drawable.status_txt_01);
			btnStatus1.setEnabled(true);		// upload
			btnStatus2.setEnabled(false);
			btnStatus3.setEnabled(false);
			btnStatus4.setEnabled(false);
			btnShowRewardPic.setEnabled(false);
			beginToBlinkMessage();
			stopToRotateIcon();
			break;
		}
	}
	
	public void onUploadCompleted(){
		OLog.i("tpf.upload completed action");
		// Calls that arrive within 100 ms of setVariables() are not acted on. They are re-run 2000
		// ms later on the UI thread, and each retry makes a new Timer with its own thread.
		if (System.currentTimeMillis() - beginTs < 100){
			// A new Timer is made because the window check runs before any map or form work. The
			// posted Handler brings the retry back to the main thread so it can touch views.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onUploadCompleted();
						}
					});
				}
			}, 2000);
			OLog.i("upload completed, but pass");
			return;
		}
		// If the map has not been built yet, the call retries after 1000 ms until createPage has
		// run.
		if (cmvMap==null){
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onUploadCompleted();
						}
					});
				}
			}, 1000);
			return;
		}
		OLog.i("upload completed action");
    	cmvMap.stopHangAround();
    	if (mActivity.currentPic!=null && mActivity.currentPic.rewardTargetPic!=null){
    		TouchPic rewardPic = mActivity.currentPic.rewardTargetPic;
    		// Pans over 3000 ms. The 3100 ms timer below fires just after the pan ends.
    		cmvMap.moveToLocation(rewardPic.latitude, rewardPic.longitude, 3000L);
    	}
    	
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Shows stage 2, then 500 ms later calls the activity's onRewardPicReady.
						// Both steps run on the UI thread through runOnUiThread.
						setForm(TouchStatus.Status.UPLOAD_COMPLETED);
						Timer timer = new Timer();
						timer.schedule(new TimerTask() { 
							@Override
							public void run() {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.onRewardPicReady();
								}
							});
							}
						}, 500);
					}
				});
			}
		}, 3100);


	}
	
	public void onRewardPicReady(){
		// Applies stage 3-1 at once. The map pan runs only if the map exists and a reward target
		// is known.
		setForm(TouchStatus.Status.REWARDPIC_READY);
		
		if (cmvMap!=null){
	    	cmvMap.stopHangAround();		
	    	if (mActivity.currentPic!=null && mActivity.currentPic.rewardTargetPic!=null){
	    		TouchPic rewardPic = mActivity.currentPic.rewardTargetPic;
	    		cmvMap.moveToLocation(rewardPic.latitude, rewardPic.longitude, 3000L);
	    	}
		}

		// Sends the check request for the current picture. The reply is only logged.
		checkAlreadyPushed();
	}
	
	public void onRewardPicReceived(final TouchNotification push){
		OLog.i("on reward pic received : "+push.latitude+"/"+push.longitude);
		
		if (PushReceiver.notiManager != null) {
			// Clears every notification shown through PushReceiver's manager when the reward push
			// is handled here.
			PushReceiver.notiManager.cancelAll();
		}
		
		// latitude above 90 means the location is not shown
		if (push.latitude>90.f){
			ToastUtils.showToast(R.string.revealed_location_user);
		} else{
			// ViewPropertyAnimator with listeners exists from API 12 on. Older devices skip the
			// fade and jump the map straight to the location.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1){
				if (isCoverAnimated) return;
				isCoverAnimated = true;
				if (ivMapCover!=null)
				ivMapCover.animate().alpha(1).setDuration(2000).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator arg0) {}
					@Override public void onAnimationRepeat(Animator arg0) {}
					@Override
					public void onAnimationEnd(Animator arg0) {
						cmvMap.stopHangAround();
						cmvMap.setToLocation(push.latitude, push.longitude);
						ivMapCover.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator arg0) {
							}
							@Override
							public void onAnimationRepeat(Animator arg0) {
							}
							@Override
							public void onAnimationEnd(Animator arg0) {
								isCoverAnimated = false;
								doRewardPicReceived(push);
							}
							@Override
							public void onAnimationCancel(Animator arg0) {
							}
						}).start();
					}
					@Override public void onAnimationCancel(Animator arg0) {}
				}).start();
			} else{
				cmvMap.stopHangAround();
				cmvMap.setToLocation(push.latitude, push.longitude);
				doRewardPicReceived(push);
			}
		}
	}
	public void doRewardPicReceived(TouchNotification push) {
		OLog.e("doRewardPicReceived");
		// Plays the arrival voice before the form switches to stage 3-2.
		mActivity.playSound(MainActivity.SoundEnum.VOICE_TOUCH_IS_ARRIVED); // Do when Touch is ready. 
		
		setForm(TouchStatus.Status.REWARDPIC_RECEIVED);
		
		showLocationPin(push.locationString);
		
		// assign click listener for showing rewardpic
		btnShowRewardPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.hideClouds();
				mActivity.hideTabs();
				mActivity.openRewardPic();
				btnShowRewardPic.setOnClickListener(null);
			}
		});
	}
	
	
	public void showLocationPin(String location_string){
		OLog.e("showLocationPin "+location_string);
		// Repeats the pin, shade and text placement from setSize with the same arithmetic, so the
		// pin lines up with the map centre.
		ResizeUtils.setBasicValues(mActivity, 640);
		int ldMapHeight = mapHeight * 640 / ResizeUtils.getScreenWidth();
		int locationPinTopmargin = ldMapHeight/2 - 146/2;
		int locationPinShadetopmargin = locationPinTopmargin + 40;
		int locationpinStringTopmargin = locationPinTopmargin - 73;
		ResizeUtils.viewResize (
				30, 73, 
				ivLocationPin, ResizeUtils.ParentType.FrameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, new int[]{0, locationPinTopmargin, 0, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize (
				77, 36, 
				ivLocationPinShade, ResizeUtils.ParentType.FrameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, new int[]{36, locationPinShadetopmargin, 0, 0}, new int[]{0, 0, 0, 0});
		ResizeUtils.viewResize (
				322, 115, 
				tvLocationString, ResizeUtils.ParentType.FrameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, new int[]{0, locationpinStringTopmargin, 0, 0}, new int[]{5, 5, 5, 5});

		//check str, make '\n'
		String ls;
		// Splits at the last comma and skips the comma and the one character after it. For
		// example, "Paris, France" becomes "Paris" and "France" on two lines.
		int last_comma_index = location_string.lastIndexOf(",");
		// With no comma, substring(0, -1) throws, and if the comma is the last character,
		// substring past the end throws. In both cases the text is shown unchanged.
		try {
			ls = location_string.substring(0, last_comma_index)+"\n"+location_string.substring(last_comma_index+2);
		} catch (Exception e){
			ls = location_string;
		}
		tvLocationString.setText(ls);
		
		ivLocationPinShade.setVisibility(View.VISIBLE);
		ivLocationPin.setVisibility(View.VISIBLE);
		tvLocationString.setVisibility(View.VISIBLE);
		// The raise order leaves the text on top, then the pin, then the shade, all above the map
		// and the cover.
		ivLocationPinShade.bringToFront();
		ivLocationPin.bringToFront();
		tvLocationString.bringToFront();
	}
	public void hideLocationPin(){
		// INVISIBLE keeps the three views in the layout, so showing them again does not shift
		// other views.
		tvLocationString.setVisibility(View.INVISIBLE);
		ivLocationPin.setVisibility(View.INVISIBLE);
		ivLocationPinShade.setVisibility(View.INVISIBLE);
	}

	public void beginToBlinkMessage(){
		if (isBlinking == false){
			isBlinking = true;
			// Fades the label from full to clear over 800 ms and back, repeating without end until
			// stopToBlinkMessage clears the animation.
			AlphaAnimation anim = new AlphaAnimation(1, 0); 
		    anim.setInterpolator(new AccelerateDecelerateInterpolator());
		    anim.setDuration(800);
		    anim.setRepeatCount(AlphaAnimation.INFINITE);
		    anim.setRepeatMode(AlphaAnimation.REVERSE);
		    ivStatusLabel.startAnimation(anim);
		} 
	}
	public void stopToBlinkMessage(){
		if (isBlinking == true){
			isBlinking = false;
			ivStatusLabel.setAnimation(null); 
		}
	}
	
	
	public void beginToRotateIcon(){
		if (isRotating == false){
			isRotating = true;
			ivStatus3Loading.setVisibility(View.VISIBLE);
			// One full turn about the icon's centre every 1500 ms at constant speed, restarting
			// each cycle.
			RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		    anim.setInterpolator(new LinearInterpolator());
		    anim.setDuration(1500);
		    anim.setRepeatCount(AlphaAnimation.INFINITE);
		    anim.setRepeatMode(AlphaAnimation.RESTART);
		    ivStatus3Loading.startAnimation(anim);
		} 
	}
	public void stopToRotateIcon(){
		if (isRotating == true){
			isRotating = false;
			// The icon stays visible after the rotation is removed. setForm hides or shows it
			// separately.
			ivStatus3Loading.setAnimation(null);
		}
	}
	
	public void checkAlreadyPushed(){
		// With no current picture there is nothing to check, so only a log line is written.
		if (mActivity.currentPic == null){
			OLog.i("확인할 푸시 없음");
		}else{
			// The request names the picture by its indexno. The reply is parsed into a Response,
			// and only its message is logged.
			String url = "http://app.example/ci/touchpushes/check_push.json?touchpic_id="+mActivity.currentPic.indexno;
			AsyncStringDownloader.OnCompletedListener ocl = new AsyncStringDownloader.OnCompletedListener() {
				
				@Override
				public void onErrorRaised(String url, Exception e) {
					OLog.e("푸시 재발송 요청 실패");
				}
				
				@Override
				public void onCompleted(String url, String result) {			
					Response response = Response.parseFromJsonString(result);
					if (response != null) {
						OLog.e("url : "+url);
						OLog.e(response.message);
					}
				}
			};
			AsyncStringDownloader.download(url, "checkAlreadyPush", ocl);
			
		}
		
	}
	@Override
	public void onDetach() {
		super.onDetach();
	    // Detaches the tutorial view's background drawable when the fragment leaves the activity.
	    ivStatus3Tutorial.setBackgroundDrawable(null);

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the activity's tpf field when this fragment is destroyed.
		mActivity.tpf = null;
	}
}
