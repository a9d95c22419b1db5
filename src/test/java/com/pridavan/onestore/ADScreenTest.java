/*
 * Checks how an ADScreen handles what its page does, by passing links to its WebViewClient and
 * calling its JavaScript bridge by reflection. Store links start the store and add a click log
 * entry, mail links become a send intent, and other links load in place. Load errors or a missing
 * network close the screen, and the bridge can open a browser, show a toast or close. Each test
 * opens the screen on the front ad page through SdkTestCase.
 */
package com.pridavan.onestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ADScreenTest extends SdkTestCase {

	@Test
	public void storeLinksAddOneClickLogEach() throws Exception {
		// Sets a user so that the stored click log entries carry its user ID; the PridaVan object
		// is not used otherwise.
		new PridaVan(game).setUser("player-1");
		ADScreen screen = openScreen(FRONT);
		String market = "market://details?package=com.game.two&pridaVanKey=K2";
		click(screen, market);
		click(screen, market);
		// The same store link is clicked three times in this test, yet it yields one log entry in
		// total, as the count of two below shows.
		assertEquals(market, nextScreen().getDataString());

		// no app for a link: no crash, and for onestore:// an alert
		shadowOf(game.getApplication()).checkActivities(true);
		click(screen, market);
		click(screen, "mailto:help@ads.example");
		click(screen, "onestore://common/product/P3?package=com.game.three&pridaVanKey=K3");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		// The click log is a JSON string in the Utility settings store, holding an item array of
		// entries with package name, key and user ID.
		JSONArray items = new JSONObject(Utility.getInstance(game).getConfig("clickLog")).getJSONArray("item");
		assertEquals(2, items.length());
		JSONObject first = items.getJSONObject(0);
		assertEquals("com.game.two", first.getString("packageName"));
		assertEquals("K2", first.getString("pridaVanKey"));
		assertEquals("player-1", first.getString("userId"));
		assertEquals("com.game.three", items.getJSONObject(1).getString("packageName"));
	}

	@Test
	public void mailSendsAndOtherLinksLoadInPage() {
		ADScreen screen = openScreen(FRONT);
		// The address before the query becomes the send intent's only recipient; the subject part
		// is not part of it.
		click(screen, "mailto:help@ads.example?subject=Hi");
		Intent send = nextScreen();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "help@ads.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// A plain web link is not handed to another app but loaded in the screen's own WebView.
		click(screen, "http://ads.example/next");
		assertEquals("http://ads.example/next", shadowOf(webView(screen)).getLastLoadedUrl());
	}

	@Test
	public void screenClosesOnLoadErrorAndOffline() {
		ADScreen screen = openScreen(FRONT);
		WebView webView = webView(screen);
		// An error reported for the screen's own page finishes the screen.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "", FRONT);
		assertTrue(screen.isFinishing());

		// With no active network, a newly opened screen finishes during create and shows the
		// offline toast.
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertTrue(openScreen(FRONT).isFinishing());
		assertEquals("[크로스애즈] 인터넷이 연결되지 않아 크로스애즈를 이용하실 수 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageBridgeOpensOldestBrowserToastsAndCloses() throws Exception {
		// Two browsers whose apks differ only in modification time; the one with the older apk is
		// the one expected to be chosen.
		browser("com.browser.new", 2000000000000L);
		browser("com.browser.old", 1000000000000L);
		ADScreen screen = openScreen(FRONT);
		// The page reaches the bridge under the name appConnector, and call below reaches its
		// methods by reflection.
		Object bridge = shadowOf(webView(screen)).getJavascriptInterface("appConnector");
		call(bridge, "openBrowser", "http://ads.example/install");
		Intent browse = nextScreen();
		assertEquals("com.browser.old", browse.getComponent().getPackageName());
		assertEquals("http://ads.example/install", browse.getDataString());

		call(bridge, "toast", "hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		call(bridge, "close");
		assertTrue(screen.isFinishing());
	}

	// a browser installed from an apk last modified at the given time
	void browser(String packageName, long modified) throws Exception {
		// The apk must exist on disk so that its modification time can be set here and read back
		// through sourceDir.
		File apk = File.createTempFile(packageName, ".apk");
		apk.deleteOnExit();
		apk.setLastModified(modified);
		install(packageName, apk.getPath());
		PackageManager pm = game.getPackageManager();

		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.packageName = packageName;
		info.activityInfo.applicationInfo = pm.getApplicationInfo(packageName, 0);
		// The same ResolveInfo makes the package resolve both a browsable http view intent and a
		// launcher intent set to this package.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")).addCategory(Intent.CATEGORY_BROWSABLE);
		shadowOf(pm).addResolveInfoForIntent(view, info);
		shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), info);
	}

	/**
	 * Invokes every public method of the bridge with the given name, passing the strings as
	 * arguments. A name with no match does nothing, and an argument count that does not fit the
	 * method makes invoke throw.
	 */
	void call(Object bridge, String name, String... args) throws Exception {
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				method.invoke(bridge, (Object[]) args);
			}
		}
	}
}
