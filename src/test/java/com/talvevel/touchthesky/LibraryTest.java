/*
 * Checks parts of the shared podgate library on their own, without MainActivity. They cover the
 * AES helper's round trip and key dependence, object serialization to strings and back, the
 * PageControl dot indicator's size and drawing, and the Curtain overlay's layout.
 */
package com.talvevel.touchthesky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.talvevel.podgate.cipher.PodgateAES;
import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.podgate.common.utils.SerializeUtils;
import com.talvevel.podgate.common.viewpager.PageControl;
import com.talvevel.podgate.common.views.Curtain;
import com.talvevel.touchthesky.model.TouchUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void aesRoundTripsWithAHexKey() throws Exception {
		// The key is given as hex and is set statically before any encrypt or decrypt.
		PodgateAES.setKey("000102030405060708090a0b0c0d0e0f");

		// The plain text includes non-ASCII characters, so the string-to-bytes step is exercised
		// too.
		String sealed = PodgateAES.encrypt("touch the sky, 하늘");

		assertNotEquals("touch the sky, 하늘", sealed);
		assertEquals("touch the sky, 하늘", PodgateAES.decrypt(sealed));
		// Sixteen characters fill exactly one AES block, which checks padding at a block boundary.
		assertEquals("sixteen bytes!!!", PodgateAES.decrypt(PodgateAES.encrypt("sixteen bytes!!!")));
		PodgateAES.setKey("0f0e0d0c0b0a09080706050403020100");
		// With another key the same sealed text must not decrypt to the original.
		assertNotEquals("touch the sky, 하늘", PodgateAES.decrypt(sealed));
	}

	@Test
	public void objectsRoundTripThroughStrings() {
		TouchUser user = new TouchUser();
		user.nick = "Mina";
		user.visit_count = 3;

		TouchUser back = (TouchUser) SerializeUtils.stringToObject(SerializeUtils.objectToString(user));

		assertEquals("Mina", back.nick);
		assertEquals(3, back.visit_count);
		// Null input and a string that is not a serialized object both give null instead of
		// throwing.
		assertNull(SerializeUtils.stringToObject(null));
		assertNull(SerializeUtils.stringToObject("bm90IGFuIG9iamVjdA=="));
	}

	@Test
	public void pageDotsAreDrawnWithTheCurrentOneLarger() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PageControl dots = new PageControl(activity);
		dots.setPageSize(3);
		dots.setPageIndex(1);
		dots.measure(0, 0);
		// Three pages measure to 6 units of the scaled length 16, that is, two units per dot.
		assertEquals(6 * ResizeUtils.getSpecificLength(16), dots.getMeasuredWidth());

		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888));
		dots.draw(canvas);

		ShadowCanvas drawn = shadowOf(canvas);
		// Six circles for three dots means two per dot; the odd indices carry the dot radii.
		assertEquals(6, drawn.getCirclePaintHistoryCount());
		float small = drawn.getDrawnCircle(1).radius;
		// Circle 3 belongs to page index 1, the current one, drawn 1.5 times the radius of the
		// others.
		assertEquals(small * 1.5f, drawn.getDrawnCircle(3).radius, 0.01f);
		assertEquals(small, drawn.getDrawnCircle(5).radius, 0.01f);
		// Circle 0 is drawn one pixel below circle 1.
		assertEquals(drawn.getDrawnCircle(1).centerY + 1f, drawn.getDrawnCircle(0).centerY, 0.01f);
	}

	@Test
	public void theCurtainCoversWithACentredSpinner() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Curtain curtain = new Curtain(activity);

		ProgressBar spinner = (ProgressBar) curtain.getChildAt(0);
		// A clickable curtain takes the taps meant for the views under it.
		assertTrue(curtain.isClickable());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) spinner.getLayoutParams()).gravity);
		assertEquals(R.drawable.shape_progress, shadowOf(spinner.getBackground()).getCreatedFromResId());
	}
}
