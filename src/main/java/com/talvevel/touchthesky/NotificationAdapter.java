/*
 * Adapts a list of TouchNotification to recycled rows, loading each thumbnail through
 * BitmapDownloader's single queue. The image view's tag holds the URL it expects, and the
 * completion listener applies a bitmap only while that tag still matches, so a late download never
 * paints a row now showing another item.
 */
package com.talvevel.touchthesky;

import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevel.podgate.common.downloader.bitmapdownloader.BitmapDownloader;
import com.talvevel.touchthesky.model.TouchNotification;

import java.util.ArrayList;

/**
 * Rows of NotificationsPage: thumbnail, title (HTML) and message of each notification.
 */
public class NotificationAdapter extends BaseAdapter {

	private ArrayList<TouchNotification> notifications = new ArrayList<TouchNotification>();

	private final BitmapDownloader.OnCompletedListener ocl = new BitmapDownloader.OnCompletedListener() {
		@Override
		public void onErrorRaised(String url, Exception e) {
		}

		@Override
		public void onCompleted(String url, Bitmap bitmap, ImageView view) {
			// A recycled row may show another notification by now.
			if (url.equals(view.getTag()))
				view.setImageBitmap(bitmap);
		}
	};

	public void setNotifications(ArrayList<TouchNotification> notifications) {
		// The list is kept as given, not copied; later outside changes need another
		// notifyDataSetChanged.
		this.notifications = notifications;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_notification, parent, false);

		TouchNotification notification = notifications.get(position);
		((TextView) convertView.findViewById(R.id.tvTitle)).setText(Html.fromHtml(notification.title));
		((TextView) convertView.findViewById(R.id.tvMessage)).setText(notification.message);

		ImageView ivNotiPic = (ImageView) convertView.findViewById(R.id.ivNotiPic);
		// Clearing first removes the previous item's picture from a reused row; a null thumbUrl
		// also sets a null tag, which no download URL equals.
		ivNotiPic.setImageBitmap(null);
		ivNotiPic.setTag(notification.thumbUrl);
		if (notification.thumbUrl != null)
			BitmapDownloader.download(notification.thumbUrl, "notification_" + position, ocl, null, ivNotiPic, false);
		return convertView;
	}
}
