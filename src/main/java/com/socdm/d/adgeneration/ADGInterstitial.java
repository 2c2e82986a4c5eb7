/*
 * Requests and shows interstitial ads from two ad networks, and limits how often each request key
 * really fetches by keeping a show counter saved in SharedPreferences. Callers store settings such
 * as location ids and an app id, then call a load method that picks the network and goes through
 * requestAd. requestAd uses the counter to decide whether to fetch. The adg path builds an
 * ADGInterstitialWindow and places it away from view, while the millennial path calls a wrapper
 * loaded by reflection. An internal listener passes results to the caller's listener and clears
 * the requesting flag, which blocks new requests meanwhile, and showADGInterstitial later moves
 * the prepared window into view once adReady is set.
 */
package com.socdm.d.adgeneration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;
import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ADGInterstitial {
	/**
	 * Throttle state for one key: showCount counts skipped calls since the last fetch, showLimit
	 * sets the cadence (0 means fetch on every call), and persist says whether saveState writes
	 * it.
	 */
	private class ADGAdShowCounts {
		private int showCount = 0;
		private int showLimit = 0;
		private boolean persist;
		
		public ADGAdShowCounts(int aShowCount, int aShowLimit, boolean aPersist) {
			showCount = aShowCount;
			showLimit = aShowLimit;
			persist = aPersist;
		}
		
		public ADGAdShowCounts(int aShowLimit, boolean aPersist) {
			showCount = 0;
			showLimit = aShowLimit;
			persist = aPersist;
		}
	}

	Object wrapper = null;
	Context context = null;
	ADGInterstitialWindow window;
	/**
	 * Maps each request key to its ADGAdShowCounts; it is loaded from preferences in the
	 * constructor and written back by saveState.
	 */
	HashMap showCounts = null;
	/**
	 * Settings are looked up by names such as the location ids and the millennial app id;
	 * requestAd does nothing while this map is empty.
	 */
	private HashMap settings = null;
	protected ADGInterstitialListener listener;
	private ADGInterstitialMode mode;
	private ADGInterstitialListener internalListener;
	private ADGInterstitialADNWID adnwid;
	private Boolean locationRequested = false;
	boolean adReady = false; 		//広告が取得され、トリガーが発行されば、true
	int retryCount = 0;				//受け取った広告が表示されべき、1秒空きで、もし、trueの場合、最大5回リトライ
	int retryDelay = 5;
	boolean requesting = false;
	/**
	 * Fifteen-second guard for a millennial request; if no callback cancels it first, it drops the
	 * wrapper and clears requesting.
	 */
	private Timer timeoutTimer = null;
	
	public ADGInterstitial(final Context aContext) {
		context = aContext;
		settings = new HashMap();
		showCounts = new HashMap();
		loadShowCounts();
	}
	
	/**
	 * Rebuilds showCounts from stored "count,limit" strings, so "2,3" gives showCount 2 and
	 * showLimit 3; entries loaded here are always marked persist, and each stored value is cast to
	 * String and split on the comma.
	 */
	private void loadShowCounts() {
		SharedPreferences pref = context.getSharedPreferences("adginterstitialprefkey", Context.MODE_PRIVATE);
		HashMap<String, ?> prefmap = (HashMap<String, ?>)pref.getAll();
		showCounts = new HashMap();
		for (String key : prefmap.keySet()) {
			String acount = (String)prefmap.get(key);
			String[] scounts = acount.split(",");
			if (!showCounts.containsKey(key)) {
				ADGAdShowCounts ashowcount = new ADGAdShowCounts(Integer.valueOf(scounts[0]), Integer.valueOf(scounts[1]), true);
				showCounts.put(key, ashowcount);
			}
		}
	}
	
	/**
	 * Only the millennial path starts a timeout timer, so only that network's finish cancels one.
	 */
	private void finishRequest(ADGConsts.ADGInterstitialADNWID anAdnwID) {
		requesting = false;
		if (anAdnwID == ADGConsts.ADGInterstitialADNWID.millennial) {
			cancelTimeout();
		}
	}
	
	/**
	 * Clearing wrapper makes ensureWrapper load it again on the next call, and finishing as
	 * millennial also stops any pending timer.
	 */
	private void handleWrapperError(Exception e) {
		Log.d("ADG", "Wrapper access Error:" + e.getMessage());
		wrapper = null;
		finishRequest(ADGConsts.ADGInterstitialADNWID.millennial);
	}
	
	private void requestAd(String key, int showLimit, boolean persist) {
		if (settings.size() <= 0) return;
		ADGAdShowCounts showcounts;
		if (showCounts.containsKey(key)) {
			showcounts = (ADGAdShowCounts)showCounts.get(key);
		} else {
			showcounts = new ADGAdShowCounts(showLimit, persist);
			showCounts.put(key, showcounts);
		}
		// With limit 3 and a count starting at 0, the first three calls see 0, 1 and 2 and only
		// add one, and the fourth sees 3, fetches and resets the count, so a fetch happens on
		// every fourth call.
		boolean exec = showcounts.showLimit == 0;
		if (!exec) exec = (showcounts.showCount != 0) && (showcounts.showCount % showcounts.showLimit == 0);
		// While a request is running, the call is dropped: the counter is neither advanced nor
		// saved.
		if (!requesting) {
			if (exec) {
				// This listener is made anew for each fetch and handed to the window or the
				// wrapper, which report back through it.
				internalListener = new ADGInterstitialListener() {
					@Override
					public void onFailedToReceiveInterstitialAd(String reason, ADGInterstitialADNWID anAdnwID) {
						if (window != null) {
							window.dismiss();
							window = null;
						}
						if (listener != null) {
							listener.onFailedToReceiveInterstitialAd(reason, anAdnwID);
						}
						finishRequest(anAdnwID);
					}
					
					@Override
					public void onFailedToReceiveInterstitialAd(String reason, ADGInterstitialADNWID anAdnwID, String interstitialKey) {
						// A failed fetch undoes the reset done at fetch time: a count of 0 drops
						// to -1 and becomes the limit, so the next call sees a nonzero multiple of
						// the limit and fetches again.
						if (showCounts.containsKey(interstitialKey)) {
							ADGAdShowCounts showcount = (ADGAdShowCounts)showCounts.get(interstitialKey);
							if (showcount.showLimit != 0) {
								showcount.showCount -= 1;
								if (showcount.showCount < 0) {
									showcount.showCount = showcount.showLimit;
								}
								showCounts.put(interstitialKey, showcount);
								saveState();
							}
						}
						if (window != null) {
							window.dismiss();
							window = null;
						}
						if (listener != null) {
							listener.onFailedToReceiveInterstitialAd(reason, anAdnwID);
						}
						finishRequest(anAdnwID);
					}
					
					@Override
					public void onInterstitialClose(boolean cancelled) {
						if (listener != null) {
							listener.onInterstitialClose(cancelled);
						}
						window = null;
					}
					
					@Override
					public void onReceiveInterstitialAd() {
						// This form only ends the request; it neither sets adReady nor tells the
						// caller's listener.
						finishRequest(ADGInterstitialADNWID.millennial);
					}
					
					@Override
					public void onReceiveInterstitialAd(ADGInterstitialADNWID anAdnwID, String anInterstitialKey) {
						// showADGInterstitial waits for this flag before moving the window into
						// view.
						adReady = true;
						if (listener != null) {
							listener.onReceiveInterstitialAd();
						}
						finishRequest(anAdnwID);
					}
				};
				// Set before the switch so calls made before a callback or finishRequest clears it
				// are rejected.
				requesting = true;
				switch (adnwid) {
				case adg:
					// Any earlier window and ready flag are discarded so a show cannot reveal a
					// stale ad.
					adReady = false;
					if (window != null) {
						window.dismiss();
						window = null;
					}
					String locationId = null;
					if (mode == ADGInterstitialMode.interstitial) {
						locationId = (String)settings.get("adginterstitiallocationid");
					} else if (mode == ADGInterstitialMode.offerwall) {
						locationId = (String)settings.get("adgofferwalllocationid");
					}
					if ((locationId != null) && (locationId.length() > 0)) {
						window = new ADGInterstitialWindow(context, locationId, internalListener, mode);
						window.setWindowLayoutMode(0, 0);
						window.setClippingEnabled(false);
						window.setFocusable(false);
						window.setBackgroundDrawable(window.getBackground());
						// The client size is used as both the window size and its offset from the
						// center, which places the window outside the visible area while it loads;
						// showADGInterstitial later moves it to the client origin.
						int x = ADGUtils.Displays.getClientSize(context).x;
						int y = ADGUtils.Displays.getClientSize(context).y;
						int width = ADGUtils.Displays.getClientSize(context).x;
						int height = ADGUtils.Displays.getClientSize(context).y;
						window.update(x, y, width, height);
						window.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.CENTER, x, y);
					}
					// For adg, requesting is cleared once the window is placed, or at once when there
					// is no location id, not when the ad arrives. adReady still waits for
					// onReceiveInterstitialAd.
					finishRequest(ADGInterstitialADNWID.adg);
				// The adg case has no break and falls into this default, which ends the switch.
				default:
					break;
				case millennial:
					try {
						// Any earlier timer is cancelled first so only one timeout is pending.
						cancelTimeout();
						timeoutTimer = new Timer();
						timeoutTimer.schedule(new TimerTask() {
							public void run() {
								wrapper=null;
								requesting = false;
							}
						}, 15000);					
						String apid = (String)settings.get("millennialapid");
						// Without an app id the request ends at once, and finishRequest also
						// cancels the timer just started.
						if ((apid != null) && (apid.length() > 0)) {
							if (ensureWrapper()) {
								// loadRequest is looked up by its exact parameter types; the key
								// is passed along so failure callbacks can roll back that key's
								// counter.
								Method wrapperFunction = wrapper.getClass().getMethod("loadRequest", String.class, Context.class, ADGInterstitialListener.class, Boolean.class, ADGInterstitialADNWID.class, String.class);
								wrapperFunction.invoke(wrapper, apid, context, internalListener, locationRequested, ADGInterstitialADNWID.millennial, key);
							}
						} else {
							finishRequest(ADGInterstitialADNWID.millennial);
						}
					} catch (NoSuchMethodException e) {
						handleWrapperError(e);
					} catch (IllegalArgumentException e) {
						handleWrapperError(e);
					} catch (IllegalAccessException e) {
						handleWrapperError(e);
					} catch (InvocationTargetException e) {
						handleWrapperError(e);
					}
					break;
				}
				// The count resets after every fetch attempt, even one that ended at once for lack
				// of a location id.
				showcounts.showCount = 0;
			} else {
				showcounts.showCount += 1;
			}
			// Saved on every accepted call, fetch or not, so persisted keys keep their cadence
			// across restarts.
			showCounts.put(key, showcounts);
			saveState();
		}
	}
	
	/**
	 * Loads the wrapper class by name on first use; on failure handleWrapperError resets request
	 * state and false is returned so callers skip the reflective call.
	 */
	private boolean ensureWrapper() {
		if (wrapper == null) {
			try {
				Class<?> wrapperClass = Class.forName("com.socdm.d.adgeneration.ADGMillennialWrapper");
				wrapper = wrapperClass.newInstance();
			} catch (InstantiationException e) {
				handleWrapperError(e);
				return false;
			} catch (ClassNotFoundException e) {
				handleWrapperError(e);
				return false;
			} catch (IllegalAccessException e) {
				handleWrapperError(e);
				return false;
			}
		}
		return true;
	}
	
	private void cancelTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
	
	/**
	 * The first value for a key wins; to change a setting, deleteSetting must be called first.
	 */
	public void addSetting(String settingskey, String value) {
		if (!settings.containsKey(settingskey)) {
			settings.put(settingskey, value);
		}
	}
	
	public void closePopUpWindow() {
		if (window != null) {
			if (window.isShowing()) {
				window.dismiss();
			}
			window = null;
		}
	}
	
	public void deleteSetting(String settingskey) {
		if (settings.containsKey(settingskey)) {
			settings.remove(settingskey);
		}
	}
	
	public void finishGettingLocation() {
		locationRequested = false;
	}
	
	/**
	 * The live map is returned, so changes made through it affect the next request.
	 */
	public HashMap getSettings() {
		return settings;
	}
	
	public void loadInterstitialRequest() {
		// Limit 0 means every call with this key fetches.
		loadInterstitialRequest("defautInterstital", 0);
	}
	
	public void loadInterstitialRequest(String key, int showLimit) {
		loadInterstitialRequest(key, showLimit, true);
	}
	
	public void loadInterstitialRequest(String key, int showLimit, boolean persist) {
		adnwid = ADGInterstitialADNWID.adg;
		mode = ADGInterstitialMode.interstitial;
		requestAd(key, showLimit, persist);
	}
	
	public void loadMillennialRequest() {
		loadMillennialRequest("defautInterstital", 0);
	}
	
	public void loadMillennialRequest(String key, int showLimit) {
		loadMillennialRequest(key, showLimit, true);
	}
	
	/**
	 * mode is left as it was last set, so it only matters to a later show of an adg window.
	 */
	public void loadMillennialRequest(String key, int showLimit, boolean persist) {
		adnwid = ADGInterstitialADNWID.millennial;
		requestAd(key, showLimit, persist);
	}
	
	public void pauseLocation() {
		// The switch is on a constant, so only the millennial branch can run, and only while
		// location was requested.
		if (locationRequested) {
			switch (ADGInterstitialADNWID.millennial) {
			case adg:
				break;
			case millennial:
				try {
					if (ensureWrapper()) {
						Method wrapperFunction = wrapper.getClass().getMethod("stopLocation");
						wrapperFunction.invoke(wrapper);
					}
				} catch (NoSuchMethodException e) {
					handleWrapperError(e);
				} catch (IllegalArgumentException e) {
					handleWrapperError(e);
				} catch (IllegalAccessException e) {
					handleWrapperError(e);
				} catch (InvocationTargetException e) {
					handleWrapperError(e);
				}
				break;
			}
		}
	}
	
	public void resumeLocation() {
		if (locationRequested) {
			switch (ADGInterstitialADNWID.millennial) {
			case adg:
				break;
			case millennial:
				try {
					if (ensureWrapper()) {
						Method wrapperFunction = wrapper.getClass().getMethod("resumeLocation");
						wrapperFunction.invoke(wrapper);
					}
				} catch (NoSuchMethodException e) {
					handleWrapperError(e);
				} catch (IllegalArgumentException e) {
					handleWrapperError(e);
				} catch (IllegalAccessException e) {
					handleWrapperError(e);
				} catch (InvocationTargetException e) {
					handleWrapperError(e);
				}
				break;
			}
		}
	}
	
	/**
	 * Writes "count,limit" for each persisted key with commit, which blocks until it is written;
	 * keys marked not to persist are skipped.
	 */
	public void saveState() {
		final SharedPreferences pref = context.getSharedPreferences("adginterstitialprefkey", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		for (Object key : showCounts.keySet()) {
			ADGAdShowCounts showcount = (ADGAdShowCounts)showCounts.get(key);
			if (showcount.persist) {
				editor.putString((String)key, String.valueOf(showcount.showCount) + "," + String.valueOf(showcount.showLimit));
			}
		}
		editor.commit();
	}
	
	/**
	 * A null listener is ignored, so an existing listener cannot be cleared this way.
	 */
	public void setListener(ADGInterstitialListener aListener) {
		if (aListener != null) {
			listener = aListener;
		}
	}
	
	public void setSettings(HashMap aSettings) {
		settings = aSettings;
	}
	
	/**
	 * With alwaysDisplay true, the result is whether the ad was ready and shown at once. With
	 * false, a check is scheduled after retryDelay milliseconds and true is returned before
	 * knowing if the ad is ready. The first check waits 5 ms and each retry waits 1000 ms.
	 */
	public boolean showADGInterstitial(final boolean alwaysDisplay) {
		if (retryCount == 0) {
			retryDelay = 5;
		}
		boolean retValue = window != null;
		if (retValue) retValue = retryCount < 5;
		if (retValue) {
			String locationId = null;
			if (mode == ADGInterstitialMode.interstitial) {
				locationId = (String)settings.get("adginterstitiallocationid");
			} else if (mode == ADGInterstitialMode.offerwall) {
				locationId = (String)settings.get("adgofferwalllocationid");
			}
			retValue = (locationId != null) && (locationId.length() > 0);
			if (retValue) {
				if (alwaysDisplay) {
					retValue = adReady;
					if (retValue) {
						Point popupsizes = ADGUtils.Displays.getClientSize(context);
						Point popuporigin = ADGUtils.Displays.getClientOrigin(context);
						window.setFocusable(true);
						window.update(popuporigin.x, popuporigin.y, popupsizes.x, popupsizes.y);
					}
				} else {
					// new Handler() binds to the calling thread's looper, so this must be called
					// on a thread with one, such as the main thread.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (adReady) {
								Point popupsizes = ADGUtils.Displays.getClientSize(context);
								Point popuporigin = ADGUtils.Displays.getClientOrigin(context);
								window.setFocusable(true);
								window.update(popuporigin.x, popuporigin.y, popupsizes.x + 20, popupsizes.y);
								retryCount = 0;
							} else if (retryCount < 5) {
								retryCount += 1;
								retryDelay = 1000;
								showADGInterstitial(false);
							}
						}
					}, retryDelay);
				}
			}
		} else {
			// retryCount is reset here and when a delayed attempt shows the ad, so after five
			// failed retries one call returns false before retries are allowed again.
			retryCount = 0;
		}
		return retValue;
	}
	
	/**
	 * Sets the flag that pauseLocation and resumeLocation check and that each millennial
	 * loadRequest receives; finishGettingLocation only clears the flag and does not call the
	 * wrapper.
	 */
	public void startGettingLocation() {
		locationRequested = true;
		switch (ADGInterstitialADNWID.millennial) {
		case adg:
			break;
		case millennial:
			try {
				if (ensureWrapper()) {
					Method wrapperFunction = wrapper.getClass().getMethod("startGettingLocation", Context.class);
					wrapperFunction.invoke(wrapper, context);
				}
			} catch (NoSuchMethodException e) {
				handleWrapperError(e);
			} catch (IllegalArgumentException e) {
				handleWrapperError(e);
			} catch (IllegalAccessException e) {
				handleWrapperError(e);
			} catch (InvocationTargetException e) {
				handleWrapperError(e);
			}
			break;
		}
	}
}
