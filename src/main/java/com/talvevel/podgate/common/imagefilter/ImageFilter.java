/*
 * Base for filters that map a source bitmap to a filtered one with a label text.
 */
package com.talvevel.podgate.common.imagefilter;

import android.graphics.Bitmap;

public abstract  class ImageFilter {

    public abstract Bitmap getFilteredBitmap(Bitmap srcBm);

    public abstract String getFilterText();

}
