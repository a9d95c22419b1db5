package com.pridavan.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import adserver.AdServer;

import java.util.LinkedList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs ExampleGame under Robolectric, the Android host here, against the ad
 * server stand-in on 127.0.0.1, and plays the player: it starts the game,
 * opens the offerwall once and finishes the game. It prints what came back
 * and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void play() throws Exception {
		AdServer server = new AdServer("http://ads.example/front/", "http://ads.example/close/");
		System.setProperty("pridavan.api", server.url());

		ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).setup();
		// wait for the front ad, which opens once the join is answered
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("UnityPlayer").isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		ViewGroup content = game.get().findViewById(android.R.id.content);
		content.getChildAt(0).performClick();
		game.pause().stop().destroy();
		server.stop();

		System.out.println("ad ID: " + AdvertisingIdClient.getAdvertisingIdInfo(game.get()).getId());
		for (Map<String, String> request : server.requests) {
			System.out.println("request: mode=" + request.get("mode") + " " + request);
		}
		// the last one started comes first
		LinkedList<String> screens = new LinkedList<String>();
		Intent screen;
		while ((screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			screens.addFirst("ADScreen: " + screen.getStringExtra("url"));
		}
		for (String opened : screens) {
			System.out.println(opened);
		}
		for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("UnityPlayer")) {
			System.out.println("Unity: " + message.msg);
		}
	}
}
