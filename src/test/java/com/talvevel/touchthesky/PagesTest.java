/*
 * Drives MainActivity through the Host helper (sign-in, device registration, a sent touch, clicks,
 * back presses, waits for background work) and checks the pages the tabs open: the notifications
 * list, the timeline WebView and its link handling, the exit popup and the map page. WebViews are
 * read through Robolectric shadows, so a load only records its URL, and links are followed by
 * calling the WebView client directly. The map test reads private fields and methods of the map
 * thread by reflection, so it depends on those names.
 */
package com.talvevel.touchthesky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvevel.podgate.common.views.DialogPopup;
import com.talvevel.touchthesky.fragments.MapProtoPage;
import com.talvevel.touchthesky.fragments.MissionLoadingPage;
import com.talvevel.touchthesky.fragments.NotificationsPage;
import com.talvevel.touchthesky.fragments.TransferPage;
import com.talvevel.touchthesky.model.TouchNotification;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	/**
	 * Takes the first child of the top fragment's content layout, so each call sees whichever page
	 * is on top right then.
	 */
	private static WebView webViewOf(MainActivity activity) {
		View page = activity.getTopFragment().getView();
		return (WebView) ((ViewGroup) page.findViewById(R.id.webBrowserPage_contentLayout)).getChildAt(0);
	}

	@Test
	public void theNotificationsListOpensARowAndBackHidesIt() throws Exception {
		// Another user's touch waits on the server before Mina sends hers.
		Host.touchFromAnotherUser(35.6762, 139.6503, "Tokyo, Japan");
		MainActivity activity = Host.signedIn("Mina");
		Host.registerDevice();
		Host.sendTouch(activity);

		Host.click(activity.findViewById(R.id.btnTabNotification));
		NotificationsPage page = activity.npf;
		assertSame(page, activity.getTopFragment());
		ListView list = (ListView) page.getView().findViewById(R.id.listNotifications);
		// The list fills in the background; the wait ends once the adapter exists and holds three
		// notifications.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Robolectric lays out no rows by itself; populateItems creates them so getChildAt returns
		// a row.
		shadowOf(list).populateItems();
		View row = list.getChildAt(1);
		assertEquals("A touch has arrived", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

		// Clicking a row opens its uri in a WebView page on top; the first back closes that page,
		// the second leaves the notifications for the transfer page.
		shadowOf(list).performItemClick(1);
		assertEquals(((TouchNotification) list.getItemAtPosition(1)).uri, shadowOf(webViewOf(activity)).getLastLoadedUrl());
		Host.pressBack(activity);
		assertSame(page, activity.getTopFragment());
		Host.pressBack(activity);
		assertTrue(activity.getTopFragment() instanceof TransferPage);
	}

	@Test
	public void withoutASessionTheNotificationsAreANetworkProblem() throws Exception {
		// No registerDevice call here; opening the tab ends in the network-problem toast, which is
		// polled since the request runs in the background.
		MainActivity activity = Host.signedIn("Mina");

		Host.click(activity.findViewById(R.id.btnTabNotification));
		Host.waitFor(() -> activity.getString(R.string.network_has_some_problem).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theTimelineLoadsAndItsLinksOpenPagesAndShares() throws Exception {
		Host.touchFromAnotherUser(51.5072, -0.1276, "London, United Kingdom");
		MainActivity activity = Host.signedIn("Mina");

		Host.click(activity.findViewById(R.id.btnTabTimeline));
		WebView timeline = webViewOf(activity);
		String url = shadowOf(timeline).getLastLoadedUrl();
		// The timeline tab loads the address held by the current TouchStatus.
		assertEquals(activity.currentStatus.getTimelineUrl(), url);

		// The WebView's part: it shows the page, and a tap on a link asks its client first.
		InputStream in = new URL(url).openStream();
		// The \A delimiter makes Scanner return the whole stream as one token, so html is the full
		// page.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		List<String> links = new ArrayList<String>();
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		while (href.find())
			links.add(href.group(1));
		// The first link opens a picture and the second shares it; the open link carries an
		// &apppush marker that the app strips before loading.
		String open = links.get(0), share = links.get(1);
		assertTrue(open.endsWith("&apppush"));

		// The client takes the share link (true) and starts a chooser whose inner intent is
		// ACTION_SEND, its text ending in the picture address without the marker.
		assertTrue(shadowOf(timeline).getWebViewClient().shouldOverrideUrlLoading(timeline, share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(open.replace("&apppush", "")));

		// The open link is taken too, but opens a new WebView page on top instead of loading in
		// the timeline's WebView.
		assertTrue(shadowOf(timeline).getWebViewClient().shouldOverrideUrlLoading(timeline, open));
		WebView picPage = webViewOf(activity);
		assertNotSame(timeline, picPage);
		assertEquals(open.replace("&apppush", ""), shadowOf(picPage).getLastLoadedUrl());

		// back goes back in the page first, then to the page before
		shadowOf(picPage).pushEntryToHistory(open.replace("&apppush", ""));
		// With two history entries the WebView can go back once, so the first back press is spent
		// on that history and the picture page stays; only the second returns to the timeline.
		shadowOf(picPage).pushEntryToHistory(open.replace("&apppush", "") + "#comments");
		Host.pressBack(activity);
		assertSame(picPage, webViewOf(activity));
		Host.pressBack(activity);
		assertEquals(url, shadowOf(webViewOf(activity)).getLastLoadedUrl());
	}

	@Test
	public void pageLinksOpenTheRightApps() throws Exception {
		MainActivity activity = Host.signedIn("Mina");
		Host.click(activity.findViewById(R.id.btnTabTimeline));
		WebView web = webViewOf(activity);
		// Each row: the tapped link, the action expected, the data expected. Store web links
		// become market links keeping only the id, tel links dial, and the podgate scheme leads to
		// a store page.
		String[][] links = {
				{ "http://app.example/clip.mp4", Intent.ACTION_VIEW, "http://app.example/clip.mp4" },
				{ "market://details?id=com.example.game", Intent.ACTION_VIEW, "market://details?id=com.example.game" },
				{ "https://play.google.com/store/apps/details?id=com.example.game&hl=ko", Intent.ACTION_VIEW, "market://details?id=com.example.game" },
				{ "tel:0212345678", Intent.ACTION_DIAL, "tel:0212345678" },
				{ "podgate://channel/7", Intent.ACTION_VIEW, "market://details?id=kr.oddm.podgateforandroid" } };
		for (String[] link : links) {
			assertTrue(link[0], shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link[0]));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[0], link[1], intent.getAction());
			assertEquals(link[0], link[2], intent.getDataString());
		}
		// A link to the app's own site is not taken (false) and starts nothing, so the WebView
		// loads it itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://android.app.example/ci/touchpics/show?id=1"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backOnATouchPageAsksBeforeExiting() throws Exception {
		MainActivity activity = Host.signedIn("Mina");
		// The popup's children are read by position: 0 the message, 1 the button that exits, 2 the
		// one that stays.
		DialogPopup popup = activity.exitPopup;

		// Back on the first page, the mission loading page, shows the exit popup instead of
		// leaving.
		Host.pressBack(activity);
		assertEquals(View.VISIBLE, popup.getVisibility());
		TextView message = (TextView) popup.getChildAt(0);
		assertEquals(activity.getString(R.string.do_you_want_to_exit), message.getText().toString());
		Host.click(popup.getChildAt(2));
		assertNotEquals(View.VISIBLE, popup.getVisibility());
		assertFalse(activity.isFinishing());
		assertTrue(activity.getTopFragment() instanceof MissionLoadingPage);

		// Back shows the popup again; the button at 1 finishes the activity.
		Host.pressBack(activity);
		Host.click(popup.getChildAt(1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachTapOnTheMapFliesToACityAndLeavingEndsTheMapThread() throws Exception {
		MainActivity activity = Host.launch().get();
		activity.startPage(new MapProtoPage(), null, true);
		FrameLayout page = (FrameLayout) activity.getTopFragment().getView().findViewById(R.id.webBrowserPage_mainLayout);
		// The map is the last child of the page's main layout.
		CustomMapView map = (CustomMapView) page.getChildAt(page.getChildCount() - 1);
		// Advancing the clock runs layout, so the map has a size for the surface made next.
		Host.animate(100);
		// Its frames counter grows with each frame the map thread draws on it.
		Host.DrawingSurface surface = Host.createSurface(map, map.getWidth(), map.getHeight());
		// Read from a private field, so a rename of mapThread breaks this test.
		CustomMapView.MapThread thread = ReflectionHelpers.getField(map, "mapThread");
		// the user taps once the map has been drawn
		Host.waitFor(() -> surface.frames.get() > 0 && !(Boolean) ReflectionHelpers.getField(thread, "isFirstRunning"));

		// Two taps in a row, each waiting for the flight before it to settle.
		for (int tap = 0; tap < 2; tap++) {
			int drawn = surface.frames.get();
			Host.click(map);

			// Each tap starts a 2000 ms flight whose target corner must equal some city's point,
			// as the thread's own getPointFromLocation gives it, cut to int.
			assertEquals(2000, thread.getDuration());
			Rect target = ReflectionHelpers.getField(thread, "offsetRect");
			boolean aCity = false;
			for (float[] city : map.locations) {
				float[] point = ReflectionHelpers.callInstanceMethod(thread, "getPointFromLocation",
						ReflectionHelpers.ClassParameter.from(float.class, city[0]), ReflectionHelpers.ClassParameter.from(float.class, city[1]));
				aCity |= target.left == (int) point[0] && target.top == (int) point[1];
			}
			assertTrue(aCity);
			// nowRect is the viewport drawn; the wait ends after a newer frame, with the viewport
			// on the target and the thread no longer moving.
			Rect drawnViewport = ReflectionHelpers.getField(thread, "nowRect");
			// the map comes to rest on the city
			Host.waitFor(() -> surface.frames.get() > drawn && drawnViewport.left == target.left && drawnViewport.top == target.top
					&& !thread.isMoving());
		}

		// a map made with the context alone lays out too
		CustomMapView plain = new CustomMapView(activity);
		// Added to the same page, the map built from a context alone takes the page's full width
		// after layout.
		page.addView(plain);
		Host.animate(100);
		assertEquals(page.getWidth(), plain.getWidth());

		// Leaving the page and destroying the surface must end the map thread; isAlive is checked
		// right after, with no waiting.
		Host.pressBack(activity);
		Host.destroySurface(map);
		assertFalse(thread.isAlive());
	}
}
