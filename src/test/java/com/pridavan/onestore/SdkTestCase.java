/*
 * Shared base for the SDK tests. It runs one AdServer for the whole run, started as the class
 * loads with pridavan.api pointed at it. Before each test it makes a fresh Activity as the game,
 * empties the request list and resets the front page. Helpers run the main looper until an async
 * result shows, pop started activities, open an ADScreen on a URL, reach its WebView, and play a
 * player's link taps and app installs.
 */
package com.pridavan.onestore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A game's Activity with the SDK's API pointed at the ad server stand-in.
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	static final String FRONT = "http://ads.example/front/";
	static final String CLOSE = "http://ads.example/close/";
	/**
	 * Created during class loading so the system property is set before the SDK's classes are
	 * first used.
	 */
	static final AdServer SERVER = startServer();

	protected Activity game;

	private static AdServer startServer() {
		try {
			AdServer server = new AdServer(FRONT, CLOSE);
			System.setProperty("pridavan.api", server.url());
			return server;
		} catch (Exception e) {
			// A server that fails to start fails the class load instead of letting tests run with
			// no server.
			throw new RuntimeException(e);
		}
	}

	@Before
	public void newGame() throws Exception {
		// the SDK keeps Utility and its database in statics: each test starts on its own app's
		for (Field field : new Field[] { Utility.class.getDeclaredField("util"),
				NTHSQLiteHelper.class.getDeclaredField("INSTANCE") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		SERVER.requests.clear();
		// Tests that set an empty front page would otherwise leak it into later tests.
		SERVER.front = FRONT;
		game = Robolectric.buildActivity(Activity.class).create().get();
	}

	protected void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 rounds of 10 ms, about five seconds, running queued main-thread work
		// each round, then fails if the condition still does not hold.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	protected Intent nextScreen() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected ADScreen openScreen(String url) {
		Intent intent = new Intent(game, ADScreen.class).putExtra("url", url);
		return Robolectric.buildActivity(ADScreen.class, intent).create().get();
	}

	protected WebView webView(ADScreen screen) {
		ViewGroup content = screen.findViewById(android.R.id.content);
		// Expects the screen's content to hold a container whose first child is the WebView.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	// the player taps a link on an ad page
	protected void click(ADScreen screen, String link) {
		WebView webView = webView(screen);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
	}

	protected void install(String packageName, String apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// A null apk leaves sourceDir null, which suits tests that only need the package to count
		// as installed.
		info.applicationInfo.sourceDir = apk;
		shadowOf(game.getPackageManager()).installPackage(info);
	}
}
