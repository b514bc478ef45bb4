/*
 * Launches the app on a fixed 360 by 640 dp xhdpi screen with native graphics, so drawing yields
 * real pixels, then draws the window's decor view into a bitmap and writes it as PNG.
 * idleMainLooper runs the posted work first, so the picture shows the screen once settled.
 */
package com.talvevel.touchthesky;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does, with the backend's replacement running, and writes what
 * the screen shows to target/screenshots/start.png (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Host.launch().get();
		ShadowLooper.idleMainLooper();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/start.png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Names lpf when it is set, else the top fragment.
		System.out.println("MainActivity shows " + (activity.lpf != null ? activity.lpf : activity.getTopFragment()) + "; screen written to " + file);
	}
}
