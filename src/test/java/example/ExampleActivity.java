/*
 * A one-button screen showing how a host uses ADGInterstitial. Each click sets the location id,
 * installs a listener and starts a load; the listener shows the ad as soon as it is received and
 * logs every callback.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.socdm.d.adgeneration.ADGConsts.ADGInterstitialADNWID;
import com.socdm.d.adgeneration.ADGInterstitial;
import com.socdm.d.adgeneration.ADGInterstitialListener;

/** An app's screen: one button that loads an adg interstitial, shown as soon as it is received. */
public class ExampleActivity extends Activity {
	static final String LOCATION_ID = "example-location";
	private ADGInterstitial interstitial;
	Button loadButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		interstitial = new ADGInterstitial(this);
		loadButton = new Button(this);
		loadButton.setText("Load ad");
		loadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On later clicks this keeps the first value, since addSetting does not overwrite
				// an existing key.
				interstitial.addSetting("adginterstitiallocationid", LOCATION_ID);
				interstitial.setListener(new ADGInterstitialListener() {
					public void onReceiveInterstitialAd() {
						// Showing from here asks only once the page has been received, and it runs
						// on the main thread, where the popup may be shown.
						Log.i("Example", "onReceiveInterstitialAd(); shown: " + interstitial.showADGInterstitial(true));
					}
					
					public void onFailedToReceiveInterstitialAd(String reason, ADGInterstitialADNWID anAdnwID) {
						Log.i("Example", "onFailedToReceiveInterstitialAd(" + reason + ", " + anAdnwID + ")");
					}
					
					public void onInterstitialClose(boolean cancelled) {
						Log.i("Example", "onInterstitialClose(" + cancelled + ")");
					}
				});
				interstitial.loadInterstitialRequest();
			}
		});
		setContentView(loadButton);
	}
}
