/*
 * Draws a row of page-indicator dots, one per page, with the current page's dot larger and each
 * dot over a shade circle shifted 1 pixel down. setPageSize changes the dot count and so
 * re-measures and redraws. setPageIndex only redraws, because the width depends on the count
 * alone. Lengths come from ResizeUtils.getSpecificLength.
 */
package com.talvevel.podgate.common.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talvevel.podgate.common.utils.ResizeUtils;

public class PageControl extends View {

    private static final float RADIUS = ResizeUtils.getSpecificLength(8);
    private static final int PADDING = ResizeUtils.getSpecificLength(16);
    private int mPageSize;
    private int mCurrentPage;

    private Paint mSelectedPaint;
    private Paint mSelectedShadePaint;
    private Paint mNonSelectedPaint;
    private Paint mNonSelectedShadePaint;

    public PageControl(Context context) {
        super(context);
        initialization();
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialization();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int sizeOfCircle = ResizeUtils.getSpecificLength(16);
        // The measure specs are ignored; width is 2 * pageSize circle units, for example 3 pages
        // gives 6 * sizeOfCircle.
        final int mWidth = (mPageSize + (mPageSize - 1) + 1) * sizeOfCircle;
        // The extra 0.7 leaves room for the selected dot, whose diameter 3 * RADIUS is about 1.5
        // units, plus its shade offset.
        final int mHeight = (int) (sizeOfCircle * 1.7f);
        setMeasuredDimension(mWidth, mHeight);
    }

    private final void initialization() {
        mSelectedPaint = new Paint();
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setColor(Color.argb(255, 255, 255, 255));

        mSelectedShadePaint = new Paint();
        mSelectedShadePaint.setAntiAlias(true);
        mSelectedShadePaint.setColor(Color.argb(100, 100, 100, 100));

        mNonSelectedPaint = new Paint();
        mNonSelectedPaint.setAntiAlias(true);
        mNonSelectedPaint.setColor(Color.argb(180, 255, 255, 255));

        mNonSelectedShadePaint = new Paint();
        mNonSelectedShadePaint.setAntiAlias(true);
        mNonSelectedShadePaint.setColor(Color.argb(100, 200, 200, 200));
    }

    public int getCurrentPageIndex() {
        return mCurrentPage;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
        requestLayout();
        invalidate();
    }

    public int getPageSize() {
        return mPageSize;
    }

    /**
     * Only the paint is swapped; the new color appears on the next draw, since no invalidate is
     * called here.
     */
    public void setSelectedPaintColor(int color) {
        mSelectedPaint = new Paint();
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setColor(color);
    }

    /**
     * Same as the selected setter, and likewise shown only on the next draw.
     */
    public void setUnSelectedPaintColor(int color) {
        mNonSelectedPaint = new Paint();
        mNonSelectedPaint.setAntiAlias(true);
        mNonSelectedPaint.setColor(color);
    }

    /**
     * There is no range check, and an index outside 0..pageSize-1 leaves every dot unselected.
     */
    public void setPageIndex(int index) {
        mCurrentPage = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Starting at 1.5 * RADIUS keeps a selected first dot from being clipped at the left or
        // top edge.
        float cx = (RADIUS * 1.5f);
        float cy = (RADIUS * 1.5f);
        for (int i = 0; i < mPageSize; i++) {
            if (mCurrentPage == i) {
                // The shade is drawn first and 1 pixel lower, so it peeks out below the dot as a
                // shadow.
                canvas.drawCircle(cx, cy+1f, (RADIUS * 1.5f), mSelectedShadePaint);
                canvas.drawCircle(cx, cy, (RADIUS * 1.5f), mSelectedPaint);
            } else {
                canvas.drawCircle(cx, cy+1f, RADIUS, mNonSelectedShadePaint);
                canvas.drawCircle(cx, cy,  RADIUS, mNonSelectedPaint);
            }
            // The step does not depend on selection, e.g. RADIUS 8 and PADDING 16 give centers 12,
            // 44, 76.
            cx = cx + (RADIUS * 2.0f) + PADDING;
        }
    }
}
