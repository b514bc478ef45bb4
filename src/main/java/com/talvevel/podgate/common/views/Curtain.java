/*
 * Covers its area with a clickable frame holding a centred progress spinner, 50 scaled units
 * square.
 */
package com.talvevel.podgate.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.touchthesky.R;

public class Curtain extends FrameLayout {

    private ProgressBar progress;

    public Curtain(Context context) {
        this(context, null);
    }

    public Curtain(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public void init() {
        // Being clickable, it consumes taps so views underneath do not receive them while it is
        // shown.
        setClickable(true);

        int size = ResizeUtils.getSpecificLength(50);
        LayoutParams fp = new LayoutParams(size, size);
        fp.gravity = Gravity.CENTER;
        progress = new ProgressBar(getContext());
        progress.setLayoutParams(fp);
        progress.setBackgroundResource(R.drawable.shape_progress);
        addView(progress);
    }
}
