/*
 * Drives PridaVan against the local ad server, reading what it posted from SERVER.requests, which
 * screens it started and what its listener heard. start is the common setup: it records onShow and
 * onPresent into shown, calls init, and waits until the join's answer has stored the close
 * setting. The tests cover the join, the front and close ads, the offerwall's need for an ad ID,
 * and how stored click logs turn into packageAdded reports.
 */
package com.pridavan.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PridaVanTest extends SdkTestCase {

	final List<String> shown = new ArrayList<String>();

	PridaVan start() throws Exception {
		PridaVan pridaVan = new PridaVan(game);
		pridaVan.setAdLintener(new ADListener() {
			@Override
			public void onPresent(String packageName) {
				shown.add("present " + packageName);
			}

			@Override
			public void onShow() {
				shown.add("show");
			}
		});
		pridaVan.init();
		Utility util = Utility.getInstance(game);
		// Waits on the close setting, which the join's answer fills in; destroy later opens the
		// close page from it.
		idleUntil(() -> util.getConfig("close") != null);
		return pridaVan;
	}

	@Test
	public void initJoinsAndOpensFrontAd() throws Exception {
		start();
		Map<String, String> join = SERVER.requests.get(0);
		assertEquals("join", join.get("mode"));
		assertEquals(game.getPackageName(), join.get("key"));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), join.get("uuid"));
		// init starts an ADScreen whose url extra is the front page from the join's answer.
		assertEquals(FRONT, nextScreen().getStringExtra("url"));
		assertEquals("[show]", shown.toString());
	}

	@Test
	public void joinGoesOutWithoutTheMainThread() throws Exception {
		new PridaVan(game).init();
		// the main looper is left idle: nothing may wait on it
		for (int i = 0; i < 500 && SERVER.requests.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals("join", SERVER.requests.get(0).get("mode"));
	}

	@Test
	public void emptyFrontOpensNothing() throws Exception {
		// An empty front page in the join's answer means no screen starts and onShow is never
		// called.
		SERVER.front = "";
		start();
		assertNull(nextScreen());
		assertTrue(shown.isEmpty());
	}

	@Test
	public void offerWallNeedsAdId() throws Exception {
		PridaVan pridaVan = new PridaVan(game);
		// Before init there is no stored ad ID, so the offerwall only shows a toast and starts
		// nothing.
		pridaVan.showOfferWall();
		assertEquals("사용자 정보를 확인할 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(nextScreen());

		// An empty front page keeps the join from starting a screen, so the next started screen is
		// the offerwall's.
		SERVER.front = "";
		pridaVan.init();
		idleUntil(() -> !SERVER.requests.isEmpty());
		pridaVan.showOfferWall();
		String url = nextScreen().getStringExtra("url");
		assertEquals("http://ads.example/offerwall/", url);
		// The offerwall page loads with a query appended: the game's package name as key, and the
		// ad ID sent in the join as uuid.
		assertEquals(url + "?key=" + game.getPackageName() + "&uuid=" + SERVER.requests.get(0).get("uuid"),
				shadowOf(webView(openScreen(url))).getLastLoadedUrl());

		// no ad ID where Google Play services can't give one: no install check
		Utility.getInstance(game).setConfig("ADID", null);
		pridaVan.checkInstallAd();
	}

	@Test
	public void installedClickIsReported() throws Exception {
		PridaVan pridaVan = start();
		// A user set after start is the one stored in the click log and sent as userId.
		pridaVan.setUser("player-1");
		click(openScreen(FRONT), "market://details?package=com.game.two&pridaVanKey=K2");
		install("com.game.two", null);
		// The package-added broadcast alone triggers the check; the test calls no check method
		// itself.
		game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.two")));
		// shown holds the front ad's show first, then the present for the installed package.
		idleUntil(() -> shown.size() == 2);

		// The report is the last request posted.
		Map<String, String> added = SERVER.requests.get(SERVER.requests.size() - 1);
		assertEquals("packageAdded", added.get("mode"));
		assertEquals(game.getPackageName(), added.get("key"));
		assertEquals("com.game.two", added.get("packageName"));
		assertEquals("K2", added.get("pridaVanKey"));
		assertEquals("player-1", added.get("userId"));
		// onPresent receives the server's answer as a JSON string, not a bare package name.
		assertEquals("present {\"packageName\":\"com.game.two\",\"pridaVanKey\":\"K2\"}", shown.get(1));
		// A reported entry is removed from the log, leaving an empty item array.
		assertEquals("{\"item\":[]}", Utility.getInstance(game).getConfig("clickLog"));
	}

	@Test
	public void clicksBeforeAnyUserAreLoggedAndReported() throws Exception {
		PridaVan pridaVan = start();
		ADScreen screen = openScreen(FRONT);
		// No user has been set, yet these clicks are still logged.
		click(screen, "market://details?package=com.game.two&pridaVanKey=K2");
		click(screen, "market://details?package=com.game.three&pridaVanKey=K3");
		install("com.game.two", null);
		// Only com.game.two is installed, so it alone is reported, and the entry for
		// com.game.three stays in the log.
		pridaVan.checkInstallAd();
		idleUntil(() -> shown.size() == 2);
		assertEquals("com.game.two", SERVER.requests.get(SERVER.requests.size() - 1).get("packageName"));
		assertTrue(Utility.getInstance(game).getConfig("clickLog").contains("com.game.three"));
	}

	@Test
	public void oldClickLogsDropAndUninstalledOnesStay() throws Exception {
		PridaVan pridaVan = start();
		install("com.game.old", null);
		// Click times are in whole seconds. The first entry is 86460 seconds old, a day and one
		// minute, and is dropped even though its package is installed. The second is current but
		// its package is not installed, so it stays.
		long now = System.currentTimeMillis() / 1000;
		Utility util = Utility.getInstance(game);
		util.setConfig("clickLog", "{\"item\":["
				+ "{\"userId\":\"u\",\"pridaVanKey\":\"K\",\"packageName\":\"com.game.old\",\"time\":" + (now - 86460) + "},"
				+ "{\"userId\":\"u\",\"pridaVanKey\":\"K\",\"packageName\":\"com.game.absent\",\"time\":" + now + "}]}");
		// Clearing requests lets the check show that neither entry gets reported.
		SERVER.requests.clear();
		pridaVan.checkInstallAd();
		idleUntil(() -> !util.getConfig("clickLog").contains("com.game.old"));
		assertTrue(util.getConfig("clickLog").contains("com.game.absent"));
		assertTrue(SERVER.requests.isEmpty());
	}

	@Test
	public void destroyOpensCloseAdAndSendsPlay() throws Exception {
		PridaVan pridaVan = start();
		// Pops the front ad so that the next started screen is the one destroy opens.
		nextScreen();
		pridaVan.destroy();
		assertEquals(CLOSE, nextScreen().getStringExtra("url"));
		// destroy also unregisters every receiver, including the one that heard the install
		// broadcast.
		assertTrue(shadowOf(game.getApplication()).getRegisteredReceivers().isEmpty());

		Map<String, String> play = SERVER.requests.get(SERVER.requests.size() - 1);
		assertEquals("play", play.get("mode"));
		// createTime and destroyTime parse as ints, and the destroy time is no earlier than the
		// create time.
		assertTrue(Integer.parseInt(play.get("createTime")) <= Integer.parseInt(play.get("destroyTime")));
	}
}
