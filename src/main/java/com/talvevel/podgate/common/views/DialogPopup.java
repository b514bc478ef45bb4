/*
 * Confirm/cancel popup. showPopup reads the mode and message from a Bundle, locks
 * GestureSlidingLayout scrolling and fades the popup in. Either button fades it out, unlocks
 * scrolling and then tells its listener the mode; confirm also passes the bundle. Visibility is
 * the only open/closed state: showPopup acts only while INVISIBLE and hidePopup only while
 * VISIBLE. The popup must therefore be set INVISIBLE before its first showPopup, and repeated
 * calls are ignored.
 */
package com.talvevel.podgate.common.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvevel.podgate.common.classes.FontInfo;
import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.touchthesky.R;

public class DialogPopup extends FrameLayout {
    private OnConfirmClickedListener onConfirmClickedListener;
    private OnCancelClickedListener onCancelClickedListener;

    private Button btnCancel;
    private Button btnConfirm;
    private TextView tv;

    private Bundle bundle;

    public DialogPopup(Context context) {
        this(context, null, 0);
    }

    public DialogPopup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.bg_push);

        tv = new TextView(getContext());
        ResizeUtils.viewResize(410, 184, tv, ResizeUtils.ParentType.FrameLayout, Gravity.LEFT, new int[]{192, 90, 0, 0}, new int[]{20, 10, 20, 10});
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextColor(Color.rgb(242, 109, 125));
        addView(tv);

        btnConfirm = new Button(getContext());
        ResizeUtils.viewResize(145, 69, btnConfirm, ResizeUtils.ParentType.FrameLayout, Gravity.LEFT, new int[]{240, 286, 0, 0});
        btnConfirm.setBackgroundResource(R.drawable.btn_confirm);
        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding before notifying means a listener that calls showPopup again finds the
                // popup INVISIBLE and can reopen it.
                hidePopup();
                // mode and bundle are the values stored by the latest showPopup.
                if (onConfirmClickedListener != null)
                    onConfirmClickedListener.onConfirmClicked(mode, bundle);
            }
        });
        addView(btnConfirm);

        btnCancel = new Button(getContext());
        ResizeUtils.viewResize(145, 69, btnCancel, ResizeUtils.ParentType.FrameLayout, Gravity.LEFT, new int[]{400, 286, 0, 0});
        btnCancel.setBackgroundResource(R.drawable.btn_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup();
                if (onCancelClickedListener != null)
                    onCancelClickedListener.onCancelClicked(mode);
            }
        });
        addView(btnCancel);
    }

    private void setText(String text) {
        if (tv != null) {
            // Messages under 20 characters get size 30, longer ones 28; null also takes 28 and
            // clears the text.
            if (text != null && text.length() < 20)
                FontInfo.setFontSize(tv, 30);
            else
                FontInfo.setFontSize(tv, 28);
            tv.setText(text);
        }
    }

    /**
     * Resource text keeps whatever font size the last string message set.
     */
    private void setText(int res) {
        if (tv != null) {
            tv.setText(res);
        }
    }

    /**
     * Values for the bundle's "mode" key, handed back unchanged to both listeners.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_EXIT = 1;
    public static final int MODE_MARKET = 2;

    /**
     * Not reset between shows, so a bundle without "mode" reuses the previous popup's mode.
     */
    private int mode;

    public void showPopup(Bundle bundle) {
        if (getVisibility() == View.INVISIBLE) {
            try {
                GestureSlidingLayout.setScrollLock(true);
                // Stored even when null, and passed as-is to the confirm listener.
                this.bundle = bundle;

                if (bundle != null) {
                    if (bundle.containsKey("mode")) {
                        mode = bundle.getInt("mode");
                    }
                    // "message" takes precedence over "messageResId"; with neither key, the last
                    // shown text remains.
                    if (bundle.containsKey("message")) {
                        setText(bundle.getString("message"));
                    } else if (bundle.containsKey("messageResId")) {
                        setText(bundle.getInt("messageResId"));
                    }
                }

                AlphaAnimation aaIn = new AlphaAnimation(0f, 1f);
                aaIn.setDuration(300);

                // Visibility changes before the 300 ms fade starts, so the state check sees the
                // popup as open at once.
                setVisibility(View.VISIBLE);
                startAnimation(aaIn);
            } catch (Exception e) {
                e.printStackTrace();
                // Hides only if visibility already reached VISIBLE, since hidePopup checks it.
                hidePopup();
            }
        }
    }

    private void hidePopup() {
        if (getVisibility() == View.VISIBLE) {
            try {
                GestureSlidingLayout.setScrollLock(false);
                AlphaAnimation aaOut = new AlphaAnimation(1f, 0f);
                aaOut.setDuration(200);

                // The popup counts as hidden as soon as this runs, though the 200 ms fade-out is
                // started afterwards.
                setVisibility(View.INVISIBLE);
                startAnimation(aaOut);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public OnConfirmClickedListener getOnConfirmClickedListener() {
        return onConfirmClickedListener;
    }

    public void setOnConfirmClickedListener(
            OnConfirmClickedListener onConfirmClickedListener) {
        this.onConfirmClickedListener = onConfirmClickedListener;
    }

    public OnCancelClickedListener getOnCancelClickedListener() {
        return onCancelClickedListener;
    }

    public void setOnCancelClickedListener(OnCancelClickedListener onCancelClickedListener) {
        this.onCancelClickedListener = onCancelClickedListener;
    }

    public interface OnConfirmClickedListener {
        void onConfirmClicked(int mode, Bundle bundle);
    }

    public interface OnCancelClickedListener {
        void onCancelClicked(int mode);
    }

}
