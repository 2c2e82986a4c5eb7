/*
 * Runs ExampleActivity end to end under Robolectric against a local ad server that serves one page
 * for its location id. It then prints what a host would see: the popup's position and size, the
 * HTML its WebView loaded, and whether the Close button hid it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.AdgAdServer;

/** The host's part: serves one ad, runs ExampleActivity, taps its button, then the ad's Close. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		HttpServer server = AdgAdServer.start(Map.of(ExampleActivity.LOCATION_ID, "<html><body><h1>Example ad</h1></body></html>"));
		// Routes Log output, including ExampleActivity's callback messages, to standard out
		// alongside the prints.
		ShadowLog.stream = System.out;
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		activity.loadButton.performClick();
		// The popup is built during the click, before its ad arrives.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Polls for up to about 5 s until the popup is focusable, taken as the sign that it is
		// shown.
		for (int i = 0; i < 500 && !popup.isFocusable(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		WindowManager.LayoutParams params = (WindowManager.LayoutParams)popup.getContentView().getRootView().getLayoutParams();
		System.out.println("popup showing: " + popup.isShowing() + " at " + params.x + "," + params.y + " size " + popup.getWidth() + "x" + popup.getHeight());
		ViewGroup content = (ViewGroup)popup.getContentView();
		// Child 1 of the layout is the WebView, and child 0 is the Close button.
		System.out.println("ad HTML: " + shadowOf((WebView)content.getChildAt(1)).getLastLoadDataWithBaseURL().data);
		content.getChildAt(0).performClick();
		System.out.println("popup showing: " + popup.isShowing());
		server.stop(0);
	}
}
