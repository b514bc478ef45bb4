/*
 * Handles push events through the GCM client library: the constructor hands SENDER_ID to the base
 * class, each incoming message is rebroadcast inside the app, and a new registration id is posted
 * with device details to the push server. Errors are only logged, and unregistration does nothing.
 */
package com.talvevel.touchthesky;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.downloader.stringdownloader.AsyncStringDownloader;
import com.talvevel.podgate.common.utils.AppInfoUtils;

public class GCMIntentService extends GCMBaseIntentService {

	public static NotificationManager notiManager;

	// Sender id passed to the base class, and by MainActivity for registration.
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public GCMIntentService() {
		super(SENDER_ID);
	}

	/**
	 * Relays the "msg" extra as an ordered GOT_PUSH broadcast under "gcm_msg", so receivers run in
	 * priority order and can stop it. Only receivers holding the app's C2D_MESSAGE permission get it.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
			String gcm_msg = "";
			Bundle b = intent.getExtras();
			// Bundle.getString returns null when the message has no "msg" extra, and that null is
			// what gets relayed.
			gcm_msg = b.getString("msg");
		
			OLog.i(gcm_msg);

			Intent i = new Intent("com.talvevel.touchthesky.GOT_PUSH");
			i.putExtra("gcm_msg", gcm_msg);
		    sendOrderedBroadcast(i, Manifest.permission.C2D_MESSAGE);
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		OLog.e("onError : " + errorId);
	}
	
	/**
	 * Builds a form-style body: the AppInfoUtils string, then reg_id, device_name and
	 * display_type. Only the Build fields go through Uri.encode, and regId is appended as it is.
	 * The listener ignores both outcomes, so a failed post is not retried here.
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		OLog.i("gcmintentservice onRegistered");            
        
		AsyncStringDownloader.OnCompletedListener ocl = new AsyncStringDownloader.OnCompletedListener() {

			@Override
			public void onErrorRaised(String jobID, Exception e) {
			}

			@Override
			public void onCompleted(String jobID, String path) {
			}
		};
		
		String postValue = "";
		
		postValue += AppInfoUtils.getAddedString();			
		postValue += "&reg_id=" + regId;			
		postValue += "&device_name=" + Uri.encode(Build.DEVICE);
		postValue += "&display_type=" + Uri.encode(Build.DISPLAY);			
					
	    AsyncStringDownloader.download("http://push.example/ci/devices/touchthesky/register.json", null, ocl, postValue);
	    
	    OLog.i("http://push.example/ci/devices/touchthesky/register.json");
	}
	
	@Override
	protected void onUnregistered(Context context, String regId) {
	}
}
