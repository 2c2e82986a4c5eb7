/*
 * Sends millennial ad requests and keeps the newest network location to attach to them. The
 * location listener only overwrites lastLocation. startGettingLocation must run first, since
 * stopLocation and resumeLocation do nothing until it has stored a LocationManager. Each answer is
 * passed on through the key-taking listener overloads, with the network id and key given to
 * loadRequest.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;

import standin.MillennialNetwork;

/**
 * The adapter to the millennial network. ADGInterstitial reaches it only by reflection, by name,
 * through its no-arg constructor and the public methods below.
 */
public class ADGMillennialWrapper {
	private LocationManager locationManager = null;
	private Location lastLocation = null;
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			lastLocation = location;
		}
	};
	
	public void loadRequest(String apid, Context context, final ADGInterstitialListener listener, Boolean locationRequested, final ADGInterstitialADNWID adnwid, final String key) {
		// Without a location request, null is sent even if a fix is stored. With one, null is
		// still sent until the first fix arrives.
		Location location = locationRequested ? lastLocation : null;
		MillennialNetwork.request(apid, context, location, new MillennialNetwork.Callback() {
			public void onFilled() {
				listener.onReceiveInterstitialAd(adnwid, key);
			}
			
			public void onFailed(String reason) {
				listener.onFailedToReceiveInterstitialAd(reason, adnwid, key);
			}
		});
	}
	
	public void startGettingLocation(Context context) {
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		resumeLocation();
	}
	
	public void stopLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
	
	public void resumeLocation() {
		if (locationManager != null) {
			// Zero minimum time and distance, so every network fix replaces lastLocation.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
	}
}
