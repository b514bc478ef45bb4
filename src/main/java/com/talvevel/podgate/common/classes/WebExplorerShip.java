/*
 * Web view client that shows a progress view while a page loads, hides it and notifies an optional
 * listener when loading ends, and routes clicked URLs by pattern. Matching URLs go to an in-app
 * page, a share sheet, an external video player, a store, the dialer or another app, and the
 * method returns true so the web view does not load them. Any other URL gets a user agent chosen
 * by host and loads normally. The base user agent is captured on the first intercepted navigation
 * so that later loads can restore it.
 */
package com.talvevel.podgate.common.classes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvevel.podgate.common.utils.AppInfoUtils;
import com.talvevel.podgate.common.utils.PackageUtils;
import com.talvevel.podgate.common.utils.ToastUtils;
import com.talvevel.touchthesky.MainActivity;
import com.talvevel.touchthesky.fragments.WebBrowserPage;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WebExplorerShip extends WebViewClient {

	private View progress;
	private OnPageFinishedListener onPageFinishedListener;
	/**
	 * The web view's own user agent, stored once so the metadata suffix added below is never
	 * stacked and is not kept for other hosts.
	 */
	private String userAgentString;
	/**
	 * Cast to MainActivity in the in-app page and share branches, so those branches need an
	 * activity of that type.
	 */
	private Context context;

	/**
	 * 
	 * @param context
	 *            컨텍스트
	 * @param _progress
	 *            프로그레스 바 아닐시 null
	 */
	public WebExplorerShip(Context context, View _progress) {
		super();
		progress = _progress;
		this.context = context;
	}

	/**
	 * 페이지 시작 오버라이드
	 */
	@Override
	public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
		if (progress != null)
			progress.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView _view, String _url) {
		
		ToastUtils.setContext(_view.getContext());

		if (TextUtils.isEmpty(userAgentString))
			userAgentString = _view.getSettings().getUserAgentString();

		

		try {
			// Last three characters, used for the mp4 test; a URL shorter than three characters
			// throws here, and the catch below lets it load.
			String tempUrl = _url.substring(_url.length() - 3, _url.length());
			// Checked before every other pattern; for example, '...?a=1&apppush&notabs' opens as
			// '...?a=1&notabs' in a new in-app page with notabs set.
			if (_url.contains("&apppush")) {
				MainActivity mActivity = (MainActivity) context;
				WebBrowserPage wpf = new WebBrowserPage();

				Bundle args = new Bundle();
				args.putString("url", _url.replace("&apppush", ""));
				if (_url.contains("&notabs"))
					args.putBoolean("notabs", true);
				mActivity.startPage(wpf, args, true);

				return true;
			}
			if (!tempUrl.equals("about:blank")) {
				
				//만일 Mp4라면 외부로
				if(tempUrl.equals("mp4")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(_url), "video/mp4");
					_view.getContext().startActivity(intent);
					return true;
				}
				
				if (_url.startsWith("touchthesky://share")) {

					MainActivity mActivity = (MainActivity) context;

					// Parses the share URL's query; the last url, title or text parameter wins,
					// and missing ones stay empty strings.
					List<NameValuePair> array = URLEncodedUtils.parse(new URI(_url), "UTF8");

					String url = "";
					String title = "";
					String text = "";
					for (NameValuePair p : array) {
						if (p.getName().contentEquals("url"))
							url = p.getValue();
						else if (p.getName().contentEquals("title"))
							title = p.getValue();
						else if (p.getName().contentEquals("text"))
							text = p.getValue();
					}

					mActivity.shareTouch(url, title, text);

					return true;
				} else if (_url.contains("market://") || _url.contains("tstore://") ||
						_url.contains("kakaolink://")) {
					// These are substring tests, so a scheme anywhere in the URL, even inside a
					// query, sends it to an external app in a new task.
					_view.stopLoading();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(_url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					_view.getContext().startActivity(intent);
					return true;
				}

				else if (_url.contains("play.google.com/store/apps/details?id")) {
					try {
						// For '...details?id=com.a.b&hl=en', start is the index of '?id=' and end
						// is the next '&', which gives 'com.a.b'; an empty name falls through and
						// the page loads in the web view.
						int start = _url.indexOf("?id=");
						int end = _url.indexOf("&", start);
						// 뒤에 다른 파라미터가 없으면 끝까지
						if (end == -1)
							end = _url.length();

						String packageName = _url.substring(start + 4, end);
						if (packageName != null && !packageName.equals("")) {
							_view.stopLoading();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + packageName));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							_view.getContext().startActivity(intent);
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (_url.contains("appstore://") || _url.contains("podgateopenweb")) {
					_view.stopLoading();
					
			        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
			        context.startActivity(browserIntent);
					return true;
				} else if (_url.contains("podgate://")) {
					_view.stopLoading();

					// Opens the URL in the named app when that app is installed, and otherwise
					// opens the app's store page; either way the web view does not load it.
					if (PackageUtils.checkApplicationInstalled(context, "kr.oddm.podgateforandroid")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(_url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						_view.getContext().startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + "kr.oddm.podgateforandroid"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						_view.getContext().startActivity(intent);
					}
					return true;
				} else if (_url.contains("podgatethemeapp://")) {
					_view.stopLoading();

					Uri uri = Uri.parse(_url);
					// The msg query parameter becomes the shared text; when it is absent, the text
					// extra is null.
					String msg = uri.getQueryParameter("msg");
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_SUBJECT, "팟게이트 앱 추천 https://play.google.com/store/apps/details?id=kr.oddm.podgateforandroid");
					i.putExtra(Intent.EXTRA_TEXT, msg);
					context.startActivity(Intent.createChooser(i, "이 앱을 추천합니다"));

					return true;

				} else if (_url.contains("tel:")) {
					_view.stopLoading();

					Uri uri = Uri.parse(_url);
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					_view.getContext().startActivity(it);

					return true;
				} else {
					// Only the part before '?' is tested, so a host fragment that appears only in
					// the query does not switch the user agent; the setting persists on the view,
					// so every other URL resets it to the base value.
					int index = _url.indexOf("?");
					String s;
					if (index == -1)
						s = _url;
					else
						s = _url.substring(0, index);
					// 메타데이터 추가부분
					if (s.contains("partner.example"))
						_view.getSettings().setUserAgentString(userAgentString + " PodgateMetaData:" + AppInfoUtils.getAddedString());
					else
						_view.getSettings().setUserAgentString(userAgentString);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for unmatched URLs, an empty store package name and any caught exception, so the
		// web view loads the URL itself.
		return false;
	}

	@Override
	public void onPageFinished(WebView _view, String _url) {
		super.onPageFinished(_view, _url);
		// INVISIBLE rather than GONE keeps the progress view's layout space.
		if (progress != null)
			progress.setVisibility(View.INVISIBLE);

		if (onPageFinishedListener != null)
			onPageFinishedListener.onPageFinished(_view, _url);
	}

	public OnPageFinishedListener getOnPageFinishedListener() {
		return onPageFinishedListener;
	}

	public void setOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
		this.onPageFinishedListener = onPageFinishedListener;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		try {
			super.onReceivedError(view, errorCode, description, failingUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback run after each page finishes, once the progress view is hidden.
	 */
	public interface OnPageFinishedListener {
		public void onPageFinished(WebView view, String url);
	}

}
