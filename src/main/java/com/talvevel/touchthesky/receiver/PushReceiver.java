/*
 * Turns a push broadcast into a status update and a system notification. The "gcm_msg" extra is
 * parsed into a notification model and recorded on the status restored from the context. Reward,
 * rate and reply pushes then get a notification that opens the main activity. Any other type is
 * recorded but not shown. The notification manager and the last built notification live in static
 * fields shared across broadcasts, and every post uses one id, so a new push replaces the earlier
 * one.
 */
package com.talvevel.touchthesky.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;

import com.talvevel.common.log.OLog;
import com.talvevel.touchthesky.MainActivity;
import com.talvevel.touchthesky.R;
import com.talvevel.touchthesky.model.TouchNotification;
import com.talvevel.touchthesky.model.TouchStatus;

public class PushReceiver extends BroadcastReceiver {
	
    /**
     * Using one fixed id makes each notify call replace what this receiver posted before instead
     * of adding another notification.
     */
    public static final int NOTIFICATION_ID = -2834892;
    /**
     * Fetched on the first broadcast that finds it null and reused by later ones.
     */
    public static NotificationManager notiManager;
    public static Notification noti = null;

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		OLog.i("onReceive");
		
		// GCM Broadcast Msg
		String gcm_msg = intent.getStringExtra("gcm_msg");
		TouchNotification push = TouchNotification.createFromJsonString(gcm_msg);
		TouchStatus currentStatus = TouchStatus.restore(context);
		// Reward pushes also move the status to REWARDPIC_RECEIVED. Every other type is stored as
		// the other notification, including types that get no notification below.
		if(push.type.contentEquals("reward")) {
			currentStatus.setRewardNotification(push);
			currentStatus.setTouchStatus(TouchStatus.Status.REWARDPIC_RECEIVED);
		} else {
			currentStatus.setOtherNotification(push);
		}
		
		// Cloning keeps the original extras, gcm_msg included, for MainActivity to read. NEW_TASK
		// is needed to start an activity from a receiver context, and the other flags reuse an
		// existing instance at the top of the stack.
		Intent detailIntent = (Intent) intent.clone();
		detailIntent.setClass(context, MainActivity.class);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		
		if (notiManager == null)
            notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With request code 0 and FLAG_UPDATE_CURRENT, each new push overwrites the extras of the
        // earlier pending intent.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);
        
        if(push.type.contentEquals("reward")) {
        	builder = builder
                	.setContentIntent(pIntent)
                	.setSmallIcon(R.drawable.icon_96)
                	.setContentTitle(push.title)
                	.setContentText(push.message)
                	.setTicker(push.title)
                	.setWhen(System.currentTimeMillis()+100)
                	.setAutoCancel(true)
                	.setDefaults(push.notiType);
        }
        else if(push.type.contentEquals("rate")) {
        	// Rate and reply titles may hold HTML, so they are stripped to plain text, and the
        	// title line is fixed.
        	builder = builder
                	.setContentIntent(pIntent)
                	.setSmallIcon(R.drawable.icon_96)
                	.setContentTitle("TouchTheSky Notification")
                	.setContentText(Html.fromHtml(push.title).toString())
                	.setTicker(Html.fromHtml(push.title).toString())
                	.setWhen(System.currentTimeMillis()+100)
                	.setAutoCancel(true)
                	.setDefaults(push.notiType);
        }
        else if(push.type.contentEquals("reply")) {
        	builder = builder
                	.setContentIntent(pIntent)
                	.setSmallIcon(R.drawable.icon_96)
                	.setContentTitle("TouchTheSky Notification")
                	.setContentText(Html.fromHtml(push.title).toString())
                	.setTicker(Html.fromHtml(push.title).toString())
                	.setWhen(System.currentTimeMillis()+100)
                	.setAutoCancel(true)
                	.setDefaults(push.notiType);
        }
        else {
        	// A push of another type gets no notification.
        	OLog.i("push type : " + push.type);
        	return;
        }

        // build() is only available from Jelly Bean, so older versions fall back to
        // getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            noti = builder.build();
        } else {
            noti = builder.getNotification();
        }

        notiManager.notify(NOTIFICATION_ID, noti);
	}

}
