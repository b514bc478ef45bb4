/*
 * Shows a single CustomMapView, built from the map drawable, inside the web browser page layout.
 * It runs the same ordered setup steps after the activity is created, but only bindViews and
 * createPage do any work.
 */
package com.talvevel.touchthesky.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.talvevel.touchthesky.BaseFragment;
import com.talvevel.touchthesky.CustomMapView;
import com.talvevel.touchthesky.R;

public class MapProtoPage extends BaseFragment {

	CustomMapView cmvMap;
	
	boolean isLoading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container no view is inflated and null is returned.
		if(container == null) {
			return null;
		}
		
		mThisView = inflater.inflate(R.layout.layout_page_webbrowser, null);
		return mThisView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// bindViews must come before createPage, which adds the map to mainLayout.
		bindViews();
		setVariables();
		createPage();
		downloadInfo();
		setListener();
		setSize();
		setPage();
	}

	@Override
	protected void bindViews() {
		mainLayout = (FrameLayout) mThisView.findViewById(R.id.webBrowserPage_mainLayout);
	}

	@Override
	protected void setVariables() {
	}

	@Override
	protected void createPage() {
		// The map view is built in code from the map drawable rather than taken from the layout.
		cmvMap = new CustomMapView(mActivity, R.drawable.map);
		// Fixes the map at 700 by 700 before adding it to the main layout.
		cmvMap.setLayoutParams(new RadioGroup.LayoutParams(700, 700));
		mainLayout.addView(cmvMap);
	}

	@Override
	protected void setListener() {
	}

	@Override
	protected void setSize() {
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
		return false;
	}

	@Override
	public void onRefreshClicked() {
	}
}
