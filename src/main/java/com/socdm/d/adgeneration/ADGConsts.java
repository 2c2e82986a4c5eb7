/*
 * Constant names are used as text; for example, a mode's name becomes the mode parameter of the ad
 * URL.
 */
package com.socdm.d.adgeneration;

public class ADGConsts {
	public enum ADGInterstitialADNWID {
		adg,
		millennial
	}
	
	public enum ADGInterstitialMode {
		interstitial,
		offerwall
	}
}
