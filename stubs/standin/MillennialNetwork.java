/*
 * Stand-in for the millennial network's SDK, an outside ad service that can't be had here. A
 * request is filled when the inventory (apids the starter adds) holds its apid, else it fails;
 * the answer comes on the main looper. Each request's apid and location are recorded.
 */
package standin;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MillennialNetwork {
	public interface Callback {
		void onFilled();
		
		void onFailed(String reason);
	}
	
	public static final Set<String> inventory = new HashSet<String>();
	public static final List<String> requestedApids = new ArrayList<String>();
	public static final List<Location> requestedLocations = new ArrayList<Location>();
	
	public static void request(final String apid, Context context, Location location, final Callback callback) {
		requestedApids.add(apid);
		requestedLocations.add(location);
		final boolean filled = inventory.contains(apid);
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				if (filled) {
					callback.onFilled();
				} else {
					callback.onFailed("no ad for apid " + apid);
				}
			}
		});
	}
}
