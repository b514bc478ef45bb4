package com.talvevel.podgate.common.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Sizes views in units of a screen basicWidth wide (640 on every page), scaled to the real screen
 * width.
 */
public class ResizeUtils {

	public enum ParentType {
		FrameLayout, LinearLayout
	}

	private static int screenWidth;
	private static int basicWidth = 640;

	public static void setBasicValues(Activity activity, int basicWidth) {
		screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		ResizeUtils.basicWidth = basicWidth;
	}

	/**
	 * Before setBasicValues the system display's width is used.
	 */
	public static int getScreenWidth() {
		if (screenWidth == 0)
			return Resources.getSystem().getDisplayMetrics().widthPixels;
		return screenWidth;
	}

	public static int getSpecificLength(int length) {
		return length * getScreenWidth() / basicWidth;
	}

	public static int getVisibleHeight(Activity activity) {
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.height();
	}

	public static void viewResize(int width, int height, View view, ParentType parentType, int gravity, int[] margins) {
		viewResize(width, height, view, parentType, gravity, margins, null);
	}

	/**
	 * width and height of -1 and -2 stay MATCH_PARENT and WRAP_CONTENT. margins and paddings are
	 * left, top, right, bottom; null paddings leave the view's own.
	 */
	public static void viewResize(int width, int height, View view, ParentType parentType, int gravity, int[] margins, int[] paddings) {
		int w = width < 0 ? width : getSpecificLength(width);
		int h = height < 0 ? height : getSpecificLength(height);

		ViewGroup.MarginLayoutParams params;
		if (parentType == ParentType.FrameLayout) {
			params = new FrameLayout.LayoutParams(w, h, gravity);
		} else {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
			lp.gravity = gravity;
			params = lp;
		}
		params.setMargins(getSpecificLength(margins[0]), getSpecificLength(margins[1]),
				getSpecificLength(margins[2]), getSpecificLength(margins[3]));
		view.setLayoutParams(params);

		if (paddings != null) {
			view.setPadding(getSpecificLength(paddings[0]), getSpecificLength(paddings[1]),
					getSpecificLength(paddings[2]), getSpecificLength(paddings[3]));
		}
	}
}
