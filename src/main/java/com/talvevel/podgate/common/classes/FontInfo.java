package com.talvevel.podgate.common.classes;

import android.util.TypedValue;
import android.widget.TextView;

import com.talvevel.podgate.common.utils.ResizeUtils;

public class FontInfo {

	/**
	 * size is in the units of ResizeUtils, so text scales with the screen width.
	 */
	public static void setFontSize(TextView textView, int size) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResizeUtils.getSpecificLength(size));
	}
}
