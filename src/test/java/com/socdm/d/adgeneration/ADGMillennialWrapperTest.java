/*
 * Robolectric tests of ADGInterstitial's millennial path: requests, counting under a show limit,
 * and passing on the location, all checked against what the network class records. Its inventory
 * and records are static, so setUp clears them before each test. Failures land in heard as their
 * reason text, and waits reuse ADGInterstitialTest.idleUntil.
 */
package com.socdm.d.adgeneration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MillennialNetwork;

@RunWith(RobolectricTestRunner.class)
public class ADGMillennialWrapperTest {
	private Activity activity;
	private ADGInterstitial interstitial;
	private final List<String> heard = new ArrayList<String>();
	
	@Before
	public void setUp() {
		MillennialNetwork.inventory.clear();
		// Only apid1 is filled; any other apid fails.
		MillennialNetwork.inventory.add("apid1");
		MillennialNetwork.requestedApids.clear();
		MillennialNetwork.requestedLocations.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		interstitial = new ADGInterstitial(activity);
		interstitial.setListener(new ADGInterstitialListener() {
			public void onReceiveInterstitialAd() {
				heard.add("received");
			}
			
			public void onFailedToReceiveInterstitialAd(String reason, ADGInterstitialADNWID anAdnwID) {
				heard.add(reason);
			}
		});
	}
	
	private void load(String key, int showLimit) throws InterruptedException {
		interstitial.loadMillennialRequest(key, showLimit);
		ADGInterstitialTest.idleUntil(heard, heard.size() + 1);
	}
	
	private void simulateLocation(double latitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		// Only listeners registered at that moment get the fix, which is how pausing shows up
		// below; idling then runs anything the fix posted.
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private Location lastLocationSent() {
		List<Location> sent = MillennialNetwork.requestedLocations;
		return sent.get(sent.size() - 1);
	}
	
	@Test
	public void filledRequestIsReceivedAndFailedOneRollsTheCountBack() throws Exception {
		interstitial.addSetting("millennialapid", "");
		// An empty apid sends no request and gives no callback, as the request list at the end
		// shows.
		interstitial.loadMillennialRequest();
		interstitial.deleteSetting("millennialapid");
		interstitial.addSetting("millennialapid", "apid1");
		// A limit of 0 does not stop repeated requests under one key, as the four loads in the
		// location test show.
		load("key", 0);
		interstitial.deleteSetting("millennialapid");
		interstitial.addSetting("millennialapid", "apid2");
		// This first call is not waited on, so its failure is still queued when the next call
		// starts.
		interstitial.loadMillennialRequest("limited", 1);
		// With limit 1 and the count used up, this call sends nothing. The queued failure then
		// arrives, heard grows, and the count is rolled back.
		load("limited", 1);
		// The rolled-back count lets this call request again, so three calls give two apid2
		// requests.
		load("limited", 1);
		assertEquals(List.of("received", "no ad for apid apid2", "no ad for apid apid2"), heard);
		assertEquals(List.of("apid1", "apid2", "apid2"), MillennialNetwork.requestedApids);
	}
	
	@Test
	public void requestsCarryTheLastLocationWhileItIsRequested() throws Exception {
		interstitial.addSetting("millennialapid", "apid1");
		interstitial.startGettingLocation();
		simulateLocation(35.68);
		load("key", 0);
		assertEquals(35.68, lastLocationSent().getLatitude(), 0);
		// While paused, the 34.69 fix is not heard, so the stored 35.68 is sent again.
		interstitial.pauseLocation();
		simulateLocation(34.69);
		load("key", 0);
		assertEquals(35.68, lastLocationSent().getLatitude(), 0);
		interstitial.resumeLocation();
		// After resuming, a new fix replaces the stored one.
		simulateLocation(34.69);
		load("key", 0);
		assertEquals(34.69, lastLocationSent().getLatitude(), 0);
		interstitial.finishGettingLocation();
		// After finishGettingLocation, a request carries null.
		load("key", 0);
		assertNull(lastLocationSent());
	}
}
