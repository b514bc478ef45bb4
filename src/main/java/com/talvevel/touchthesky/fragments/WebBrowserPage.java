/*
 * Hosts one web address inside BaseFragment's page skeleton: onActivityCreated runs the base hooks
 * in order, binding the layouts, reading the arguments, building the WebView and curtain, then
 * loading the address. Back first walks the WebView's own history, and when notabs is set the tab
 * bar is hidden between onStart and onStop.
 */
package com.talvevel.touchthesky.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvevel.podgate.common.classes.WebExplorerShip;
import com.talvevel.podgate.common.views.Curtain;
import com.talvevel.touchthesky.BaseFragment;
import com.talvevel.touchthesky.R;

/**
 * Shows the "url" argument in a WebView; "notabs" hides the tabs while the page shows.
 */
public class WebBrowserPage extends BaseFragment {

	WebView webView;
	boolean noTabs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the page is not placed in a layout, so no view is made.
		if (container == null) {
			return null;
		}

		mThisView = inflater.inflate(R.layout.layout_page_webbrowser, null);
		return mThisView;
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
	}

	@Override
	protected void bindViews() {
		mainLayout = (FrameLayout) mThisView.findViewById(R.id.webBrowserPage_mainLayout);
		contentLayout = (LinearLayout) mThisView.findViewById(R.id.webBrowserPage_contentLayout);
	}

	@Override
	protected void setVariables() {
		// getArguments must not be null here; MainActivity.openNotification always passes a
		// bundle, without notabs, so its pages keep the tabs.
		noTabs = getArguments().getBoolean("notabs", false);
	}

	@Override
	protected void createPage() {
		webView = new WebView(mActivity);
		webView.getSettings().setJavaScriptEnabled(true);
		contentLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The page client shows the curtain while a page loads.
		mCurtain = new Curtain(mActivity);
		mCurtain.setVisibility(View.INVISIBLE);
		mainLayout.addView(mCurtain);
		webView.setWebViewClient(new WebExplorerShip(mActivity, mCurtain));
	}

	@Override
	protected void downloadInfo() {
		// Loading starts only after createPage has set the client, so the first load already goes
		// through it.
		webView.loadUrl(getArguments().getString("url"));
	}

	@Override
	protected void setListener() {
	}

	@Override
	protected void setSize() {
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

	/**
	 * Goes back in the page's own history first.
	 */
	@Override
	public boolean onBackKeyPressed() {
		// Returning false hands the key back to MainActivity, which pops a native page or falls to
		// the default handling.
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onRefreshClicked() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tabs hide on each start and return on each stop, so leaving or covering the page
		// restores them.
		if (noTabs)
			mActivity.hideTabs();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (noTabs)
			mActivity.showTabs();
	}
}
