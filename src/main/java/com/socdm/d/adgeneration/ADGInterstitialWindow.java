/*
 * Builds a popup that holds a Close button above a WebView, and fetches an ad page into it over
 * HTTP. The constructor lays out the views and then starts a worker thread at once. That thread
 * only does the network work and hands the page or a failure to the main looper through
 * mainHandler, so WebView calls and result callbacks both happen on the main thread. Both ways
 * out, the Close button and a tapped link, dismiss the popup before telling the listener.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;
import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialMode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The popup that holds one adg ad: a Close button above a WebView. The ad's HTML is fetched from
 * the ad server named by the system property adg.server as soon as the window is made.
 */
public class ADGInterstitialWindow extends PopupWindow {
	private ADGInterstitialListener listener;
	/**
	 * This handler is bound to the main looper whatever thread builds the window, so posts from
	 * the fetch thread run where the WebView may be touched.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	WebView webView;
	
	public ADGInterstitialWindow(final Context context, final String locationId, ADGInterstitialListener aListener, final ADGInterstitialMode mode) {
		super(context);
		listener = aListener;
		webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A link tapped in the ad opens outside the app and closes the ad.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				// Dismissing first means the listener already sees the popup closed. Cancelled is
				// false here and true for the Close button, and returning true keeps the WebView
				// from loading the link itself.
				dismiss();
				listener.onInterstitialClose(false);
				return true;
			}
		});
		Button closeButton = new Button(context);
		closeButton.setText("Close");
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				listener.onInterstitialClose(true);
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(closeButton);
		// A height of 0 with weight 1 makes the WebView take all the height left below the button.
		layout.addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		// The fetch starts as soon as the window exists, so the listener hears back some time
		// after the constructor returns.
		new Thread(new Runnable() {
			public void run() {
				fetchAd(locationId, mode);
			}
		}).start();
	}
	
	private void fetchAd(String locationId, ADGInterstitialMode mode) {
		try {
			final URL url = new URL(System.getProperty("adg.server") + "/?id=" + URLEncoder.encode(locationId, "UTF-8") + "&mode=" + mode);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			int status = connection.getResponseCode();
			// Only status 200 counts as an ad. Any other status is reported with its code, for
			// example "HTTP 404" for an unknown id.
			if (status != 200) {
				postFailure("HTTP " + status);
				return;
			}
			InputStream in = connection.getInputStream();
			final String html = new String(in.readAllBytes(), "UTF-8");
			in.close();
			mainHandler.post(new Runnable() {
				public void run() {
					// The request URL is the base, so relative links in the page resolve against
					// the ad server. The receive callback gets the adg id and a null key.
					webView.loadDataWithBaseURL(url.toString(), html, "text/html", "UTF-8", null);
					listener.onReceiveInterstitialAd(ADGInterstitialADNWID.adg, null);
				}
			});
		} catch (IOException e) {
			postFailure(e.toString());
		}
	}
	
	/**
	 * Failures always name the adg network and reach the listener on the main thread, just like
	 * successes.
	 */
	private void postFailure(final String reason) {
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onFailedToReceiveInterstitialAd(reason, ADGInterstitialADNWID.adg);
			}
		});
	}
}
