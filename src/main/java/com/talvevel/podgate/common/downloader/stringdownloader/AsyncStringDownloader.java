/*
 * Runs each request on a shared cached thread pool and always reports back on the main looper's
 * thread, through the one listener given. The three download overloads differ only in the body
 * they pass to request: none for GET, form bytes, or a multipart entity buffered whole in memory.
 */
package com.talvevel.podgate.common.downloader.stringdownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Fetches text off the UI thread and reports back on it. A reply outside 2xx is an error. The
 * server's cookies are kept for the following requests.
 */
public class AsyncStringDownloader {

	public interface OnCompletedListener {
		void onCompleted(String url, String result);

		void onErrorRaised(String url, Exception e);
	}

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	static {
		// A manager is installed only when none is set, so a cookie handler already set elsewhere
		// in the process is kept.
		if (CookieHandler.getDefault() == null)
			CookieHandler.setDefault(new CookieManager());
	}

	/**
	 * GET. key names the job for the caller and may be null.
	 */
	public static void download(String url, String key, OnCompletedListener ocl) {
		request(url, ocl, null, null);
	}

	/**
	 * POST of a form-style body.
	 */
	public static void download(String url, String key, OnCompletedListener ocl, String postValue) {
		// getBytes uses the platform's default charset, and the text is sent exactly as given,
		// with no encoding added here.
		request(url, ocl, "application/x-www-form-urlencoded", postValue.getBytes());
	}

	/**
	 * POST of a multipart body.
	 */
	public static void download(String url, String key, OnCompletedListener ocl, MultipartEntity entity) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// Writing to memory first gives the whole body as bytes; if writing fails, the error
			// goes to onErrorRaised on the main thread like a network error and no request is
			// made.
			entity.writeTo(body);
		} catch (IOException e) {
			reportError(url, ocl, e);
			return;
		}
		// The entity's own content type carries the multipart boundary that the written body uses.
		request(url, ocl, entity.getContentType().getValue(), body.toByteArray());
	}

	private static void request(final String url, final OnCompletedListener ocl, final String contentType, final byte[] body) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// A null body means GET; setDoOutput turns the HttpURLConnection request into
					// a POST.
					if (body != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", contentType);
						OutputStream out = conn.getOutputStream();
						out.write(body);
						out.close();
					}
					int code = conn.getResponseCode();
					// Integer division accepts 200 through 299; for example 404 / 100 is 4, so
					// that reply becomes an IOException and reaches onErrorRaised.
					if (code / 100 != 2)
						throw new IOException("HTTP " + code + " from " + url);
					final String result = read(conn.getInputStream());
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							ocl.onCompleted(url, result);
						}
					});
				} catch (Exception e) {
					reportError(url, ocl, e);
				}
			}
		});
	}

	private static void reportError(final String url, final OnCompletedListener ocl, final Exception e) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ocl.onErrorRaised(url, e);
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		// The body is decoded as UTF-8 whatever charset the server names.
		return out.toString("UTF-8");
	}
}
