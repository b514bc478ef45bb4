package com.talvevel.podgate.common.downloader.bitmapdownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads and decodes images off the UI thread and reports back on it with the view the image
 * is for. download() takes its turn in one queue; downloadImmediately() starts at once.
 */
public class BitmapDownloader {

	public interface OnCompletedListener {
		void onCompleted(String url, Bitmap bitmap, ImageView view);

		void onErrorRaised(String url, Exception e);
	}

	private static final ExecutorService queue = Executors.newSingleThreadExecutor();
	private static final ExecutorService immediate = Executors.newCachedThreadPool();

	/**
	 * options are passed to the decoder (null for its defaults). key names the job for the
	 * caller; useCache is taken for the callers' sake, as no image is cached here.
	 */
	public static void download(String url, String key, OnCompletedListener ocl, BitmapFactory.Options options, ImageView view, boolean useCache) {
		queue.execute(job(url, ocl, options, view));
	}

	public static void downloadImmediately(String url, String key, OnCompletedListener ocl, BitmapFactory.Options options, ImageView view, boolean useCache) {
		immediate.execute(job(url, ocl, options, view));
	}

	private static Runnable job(final String url, final OnCompletedListener ocl, final BitmapFactory.Options options, final ImageView view) {
		return new Runnable() {
			@Override
			public void run() {
				final Handler handler = new Handler(Looper.getMainLooper());
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();
					if (bitmap == null)
						throw new IOException("not an image: " + url);
					handler.post(new Runnable() {
						@Override
						public void run() {
							ocl.onCompleted(url, bitmap, view);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ocl.onErrorRaised(url, e);
						}
					});
				}
			}
		};
	}
}
