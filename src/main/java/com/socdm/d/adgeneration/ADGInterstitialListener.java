/*
 * Base type for ad-result callbacks. The window reports adg results through the two-argument
 * failure overload and the key-taking receive overload. The millennial wrapper uses the key-taking
 * form of both, passing along the network id and key it was given.
 */
package com.socdm.d.adgeneration;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;

/**
 * Callbacks of ADGInterstitial. Each does nothing, so an app overrides only what it needs.
 */
public abstract class ADGInterstitialListener {
	public void onFailedToReceiveInterstitialAd(String reason, ADGInterstitialADNWID anAdnwID) {
	}
	
	public void onFailedToReceiveInterstitialAd(String reason, ADGInterstitialADNWID anAdnwID, String interstitialKey) {
	}
	
	public void onInterstitialClose(boolean cancelled) {
	}
	
	public void onReceiveInterstitialAd() {
	}
	
	public void onReceiveInterstitialAd(ADGInterstitialADNWID anAdnwID, String anInterstitialKey) {
	}
}
