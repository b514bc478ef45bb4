/*
 * Base class for app pages built as platform Fragments inside MainActivity. onCreate caches the
 * host activity, runs the shared application setup and counts the page. onActivityCreated then
 * sets a debug tag from the runtime class. Subclasses supply page building, data download, view
 * binding, sizing, and refresh and back-key handling through the abstract hooks.
 */
package com.talvevel.touchthesky;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.views.Curtain;

public abstract class BaseFragment extends Fragment {

	/**
	 * Static, so every subclass instance shares one count, raised by one in each onCreate.
	 */
	protected static int pageMadeCount = 0;
	
	//	用于debug的变量
	protected String TAG = "", mStrInfo;

	protected Context mContext;
	protected MainActivity mActivity;
	protected View mThisView;
	protected String downloadKey;

	protected Curtain mCurtain;

	protected FrameLayout mainLayout;
	protected LinearLayout contentLayout;
	protected LinearLayout innerLayout;

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// The host must be a MainActivity, or this cast throws ClassCastException.
		mActivity = (MainActivity)getActivity();
		SetupClass.setupApplication(mActivity);
		pageMadeCount++;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Class.toString adds a "class " prefix, so a subclass Foo in this package gives "class
		// com.talvevel.touchthesky.Foo".
		TAG = getClass().toString();
		OLog.i("TAG : " + TAG);
	}
	
	//need to override
	protected abstract void createPage();
	protected abstract void downloadInfo();
	public abstract void onRefreshClicked();
	
	public abstract boolean onBackKeyPressed();

	protected abstract void setVariables();
	protected abstract void bindViews();				//	Bind UI components.
	protected abstract void setListener();				//	리스너 설정
	
	protected abstract void setPage();
	protected abstract void setSize();
	
	protected abstract int getContentViewId();

	protected abstract View getSubjectView();

	protected boolean isAnimating = false;


	protected boolean isInit = false;

}
