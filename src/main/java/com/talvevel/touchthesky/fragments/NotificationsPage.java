/*
 * Shows a list of notifications downloaded as a JSON array. onActivityCreated runs the usual setup
 * chain and then starts the download. On success, each array element becomes a TouchNotification,
 * and a fresh NotificationAdapter is installed. Tapping a row opens that notification's uri
 * through the activity, and the back key hides the page.
 */
package com.talvevel.touchthesky.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvevel.podgate.common.downloader.stringdownloader.AsyncStringDownloader;
import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.podgate.common.utils.ToastUtils;
import com.talvevel.touchthesky.BaseFragment;
import com.talvevel.touchthesky.NotificationAdapter;
import com.talvevel.touchthesky.R;
import com.talvevel.touchthesky.model.TouchNotification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationsPage extends BaseFragment {
	LinearLayout linearBox;
	View ivBgTop;
	View ivBgMid;
	View ivBgBottom;
	ListView listNotifications;
	View ivGradientTop;
	View ivGradientBottom;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null; 
		if (container != null) {
			mThisView = inflater.inflate(
					R.layout.layout_page_notifications,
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
		
		downloadNotifications();
	}

	@Override
	protected void bindViews() {
		linearBox = (LinearLayout) mThisView.findViewById(R.id.linearBox);
		ivBgTop = mThisView.findViewById(R.id.ivBgTop);
		ivBgMid = mThisView.findViewById(R.id.ivBgMid);
		ivBgBottom = mThisView.findViewById(R.id.ivBgBottom);
		listNotifications = (ListView) mThisView.findViewById(R.id.listNotifications);
		ivGradientTop = mThisView.findViewById(R.id.ivGradientTop);
		ivGradientBottom = mThisView.findViewById(R.id.ivGradientBottom);
	}

	@Override
	protected void setVariables() {
	}

	@Override
	protected void createPage() {
		listNotifications.setDivider(null);
		
		View headerView = new View(mActivity);
		// A blank header pushes the first row below the top gradient overlay, scaled like it.
		headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ResizeUtils.getSpecificLength(51)));
		listNotifications.addHeaderView(headerView);

		TextView footerView = new TextView(mActivity);
		// The footer always shows the noMore text under the last row, with 20 px of unscaled
		// padding on each side.
		int padding = 20;
		footerView.setPadding(padding, padding, padding, padding);
		footerView.setText(R.string.noMore);
		footerView.setGravity(Gravity.CENTER);
		footerView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		listNotifications.addFooterView(footerView);
	}

	@Override
	protected void setListener() {
		listNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TouchNotification notification = (TouchNotification) parent.getItemAtPosition(position);
				// Header and footer rows carry no notification
				if (notification == null) {
					return;
				}
				mActivity.openNotification(notification.uri);
			}
		});
	}

	@Override
	protected void setSize() {
		ResizeUtils.setBasicValues(mActivity, 640);
		ResizeUtils.viewResize(635, ViewGroup.LayoutParams.MATCH_PARENT, linearBox, ResizeUtils.ParentType.FrameLayout, Gravity.CENTER, new int[]{0,0,0,0}, new int[]{0,20,0,0});
		ResizeUtils.viewResize(635, 164, ivBgTop, ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY, new int[]{0,0,0,0});
		ResizeUtils.viewResize(635, 86, ivBgBottom, ResizeUtils.ParentType.LinearLayout, Gravity.NO_GRAVITY, new int[]{0,0,0,0});
		// The list's 210 top and 80 bottom margins match the gradient overlays' margins below, so
		// the 51-high gradients sit over the list's top and bottom edges.
		ResizeUtils.viewResize(600, ViewGroup.LayoutParams.MATCH_PARENT, listNotifications, ResizeUtils.ParentType.FrameLayout, Gravity.CENTER_HORIZONTAL, new int[]{0,210,0,80}, new int[]{0,0,0,0});
		ResizeUtils.viewResize(600, 51, ivGradientTop, ResizeUtils.ParentType.FrameLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, new int[]{0,210,0,0}, new int[]{0,0,0,0});
		ResizeUtils.viewResize(600, 51, ivGradientBottom, ResizeUtils.ParentType.FrameLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, new int[]{0,0,0,80}, new int[]{0,0,0,0});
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
		mActivity.hideNotificationPage();
		return true;
	}

	@Override
	public void onRefreshClicked() {
	}
	
	NotificationAdapter adapter;
	
	/**
	 * A new adapter is built on each call and replaces the previous one, rather than updating rows
	 * in place.
	 */
	public void updateListView(ArrayList<TouchNotification> notifications) {
		adapter = new NotificationAdapter();
		adapter.setNotifications(notifications);
		listNotifications.setAdapter(adapter);
	}
	
	public void downloadNotifications() {
		String url = "https://api.touchthesky.example/ci/touchpushes.json";
		String key = "notifications";
		AsyncStringDownloader.OnCompletedListener ocl = new AsyncStringDownloader.OnCompletedListener() {
			@Override
			public void onErrorRaised(String url, Exception e) {
				ToastUtils.showToast(R.string.network_has_some_problem);
			}
			@Override
			public void onCompleted(String url, String result) {
				// An empty or missing body is treated as a network problem, so the user gets a
				// toast instead of a blank list.
				if (result == null || result.length() == 0) {
					ToastUtils.showToast(R.string.network_has_some_problem);
					return;
				}
				try {
					ArrayList<TouchNotification> notifications = new ArrayList<TouchNotification>();
					JSONArray json_arr = new JSONArray(result);
					// One element that fails to parse throws JSONException and discards the whole
					// list, not just that entry.
					for (int i = 0;i<json_arr.length();i++) {
						TouchNotification noti = TouchNotification.createFromJsonObject(json_arr.getJSONObject(i));
						notifications.add(noti);
					}
					
					// An empty array leaves the adapter untouched, so the list shows whatever it
					// showed before.
					if (notifications.size() != 0)
						updateListView(notifications);
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showToast(R.string.network_has_some_problem);
				}
			}
		};
		AsyncStringDownloader.download(url, key, ocl);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mActivity.npf = null;
	}

}
