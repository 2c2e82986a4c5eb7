/*
 * Robolectric tests of ADGInterstitial's settings, adg loading, showing, closing and show capping,
 * run against a local ad server. Each test records the callbacks it hears into heard as short
 * strings, so heard also shows their order. The fetch runs on a worker thread while results are
 * posted to the main looper, so tests wait through idleUntil, which keeps running the main
 * looper's queued tasks. Only the no-argument receive, two-argument failure and close callbacks
 * are overridden.
 */
package com.socdm.d.adgeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdgAdServer;

@RunWith(RobolectricTestRunner.class)
public class ADGInterstitialTest {
	/**
	 * The settings key that ADGInterstitial reads the adg location id from.
	 */
	static final String LOCATION = "adginterstitiallocationid";
	static final String AD = "<html><a href='http://example.com/'>ad</a></html>";
	private HttpServer server;
	private Activity activity;
	private ADGInterstitial interstitial;
	private final List<String> heard = new ArrayList<String>();
	
	@Before
	public void setUp() throws Exception {
		// Only loc1 has an ad; any other id gets a 404 and therefore a failure.
		server = AdgAdServer.start(Map.of("loc1", AD));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		interstitial = newInterstitial();
	}
	
	@After
	public void tearDown() {
		server.stop(0);
	}
	
	private ADGInterstitial newInterstitial() {
		ADGInterstitial ad = new ADGInterstitial(activity);
		ad.setListener(new ADGInterstitialListener() {
			public void onReceiveInterstitialAd() {
				heard.add("received");
			}
			
			public void onFailedToReceiveInterstitialAd(String reason, ADGInterstitialADNWID anAdnwID) {
				heard.add("failed " + anAdnwID);
			}
			
			public void onInterstitialClose(boolean cancelled) {
				heard.add("close " + cancelled);
			}
		});
		return ad;
	}
	
	/**
	 * Sleeps in 10 ms steps, up to 500 times (about 5 s), running the main looper's queued tasks
	 * each time so callbacks posted from the fetch thread fire. On timeout it returns quietly and
	 * leaves failing to the assertions.
	 */
	static void idleUntil(List<?> heard, int size) throws InterruptedException {
		for (int i = 0; i < 500 && heard.size() < size; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	private ADGInterstitialWindow loadAd(String locationId) throws InterruptedException {
		interstitial.addSetting(LOCATION, locationId);
		interstitial.loadInterstitialRequest();
		// Waits for exactly one more callback, whether received or failed.
		idleUntil(heard, heard.size() + 1);
		return interstitial.window;
	}
	
	/**
	 * The popup's root layout params hold where it was placed, which must be the client frame's
	 * top-left corner.
	 */
	private static void assertAtClientOrigin(ADGInterstitialWindow window, Activity activity) {
		Point origin = ADGUtils.Displays.getClientOrigin(activity);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams)window.getContentView().getRootView().getLayoutParams();
		assertTrue(window.isShowing());
		assertEquals(origin, new Point(params.x, params.y));
		assertEquals(ADGUtils.Displays.getClientSize(activity).y, window.getHeight());
	}
	
	@Test
	public void settingsKeepAnExistingKeyUntilDeleted() {
		interstitial.addSetting(LOCATION, "a");
		// addSetting does not overwrite: while the key exists, the second value is dropped.
		interstitial.addSetting(LOCATION, "b");
		assertEquals("a", interstitial.getSettings().get(LOCATION));
		interstitial.deleteSetting(LOCATION);
		assertFalse(interstitial.getSettings().containsKey(LOCATION));
		HashMap settings = new HashMap();
		// setSettings keeps the map it is given, not a copy, as assertSame shows.
		interstitial.setSettings(settings);
		assertSame(settings, interstitial.getSettings());
	}
	
	@Test
	public void receivedAdIsShownAtTheClientOriginAndSize() throws Exception {
		ADGInterstitialWindow window = loadAd("loc1");
		assertEquals(List.of("received"), heard);
		assertEquals(AD, shadowOf(window.webView).getLastLoadDataWithBaseURL().data);
		// Showing returns true once an ad has been received.
		assertTrue(interstitial.showADGInterstitial(true));
		assertAtClientOrigin(window, activity);
		assertEquals(ADGUtils.Displays.getClientSize(activity).x, window.getWidth());
	}
	
	@Test
	public void unknownOrEmptyLocationGivesNoWindow() throws Exception {
		loadAd("unknown");
		// A 404 reaches the app as the two-argument failure with the adg id, and the window is
		// cleared.
		assertEquals(List.of("failed adg"), heard);
		assertNull(interstitial.window);
		assertFalse(interstitial.showADGInterstitial(true));
		interstitial = newInterstitial();
		interstitial.addSetting(LOCATION, "");
		// An empty location id gives no window at once, with no wait, and show then returns false.
		interstitial.loadInterstitialRequest();
		assertNull(interstitial.window);
		assertFalse(interstitial.showADGInterstitial(true));
		// The key must be deleted first, because addSetting would otherwise keep the empty value.
		interstitial.deleteSetting(LOCATION);
		assertNotNull(loadAd("loc1"));
	}
	
	@Test
	public void showWithoutAlwaysDisplayWaitsUntilTheAdIsReady() throws Exception {
		interstitial.addSetting(LOCATION, "loc1");
		interstitial.loadInterstitialRequest();
		// Show returns true even before the ad has arrived; the popup appears later.
		assertTrue(interstitial.showADGInterstitial(false));
		ADGInterstitialWindow window = interstitial.window;
		// isFocusable serves as the sign that the popup is showing. idleFor also advances the
		// clock, so tasks posted with a delay run as well.
		for (int i = 0; i < 250 && !window.isFocusable(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertAtClientOrigin(window, activity);
	}
	
	@Test
	public void closeByButtonByLinkAndByTheApp() throws Exception {
		ADGInterstitialWindow window = loadAd("loc1");
		((ViewGroup)window.getContentView()).getChildAt(0).performClick();
		assertFalse(window.isShowing());
		assertNull(interstitial.window);
		window = loadAd("loc1");
		// Calls the client directly, as a tapped link would.
		shadowOf(window.webView).getWebViewClient().shouldOverrideUrlLoading(window.webView, "http://example.com/");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/", opened.getDataString());
		assertFalse(window.isShowing());
		window = loadAd("loc1");
		// Closing from the app hides the popup and clears the window, but adds nothing to heard.
		interstitial.closePopUpWindow();
		assertFalse(window.isShowing());
		assertNull(interstitial.window);
		// Closes by the button report true, and closes by a link report false.
		assertEquals(List.of("received", "close true", "received", "close false", "received"), heard);
	}
	
	@Test
	public void capCountsPerKeyAndIsReadBackAfterARestart() {
		SharedPreferences prefs = activity.getSharedPreferences("adginterstitialprefkey", Activity.MODE_PRIVATE);
		interstitial.addSetting(LOCATION, "loc1");
		interstitial.loadInterstitialRequest("cap", 2);
		interstitial.loadInterstitialRequest("cap", 2);
		// Two loads under key cap with limit 2 leave no window and store "2,2".
		assertNull(interstitial.window);
		assertEquals("2,2", prefs.getString("cap", null));
		interstitial = newInterstitial();
		interstitial.addSetting(LOCATION, "loc1");
		// A new instance reads "2,2" back from the preferences file, loads again and stores "0,2".
		interstitial.loadInterstitialRequest("cap", 2);
		assertNotNull(interstitial.window);
		assertEquals("0,2", prefs.getString("cap", null));
		// With false as the third argument, nothing is stored for the key.
		interstitial.loadInterstitialRequest("once", 2, false);
		assertFalse(prefs.contains("once"));
	}
}
