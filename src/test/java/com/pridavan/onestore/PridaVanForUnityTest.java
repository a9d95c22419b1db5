/*
 * Runs PridaVanForUnity through init, the offerwall and an install check. It then compares the
 * messages sent to Unity, read back from the log tag that the UnityPlayer class writes to.
 */
package com.pridavan.onestore;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PridaVanForUnityTest extends SdkTestCase {

	List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void adEventsReachUnity() throws Exception {
		PridaVanForUnity unity = new PridaVanForUnity();
		unity.setContext(game);
		unity.setUser("player-1");
		unity.init();
		// The first message is the OnShow for the front ad that opens after the join is answered.
		idleUntil(() -> messages().size() == 1);
		unity.showOfferWall();

		click(openScreen(FRONT), "market://details?package=com.game.two&pridaVanKey=K2");
		install("com.game.two", null);
		unity.checkInstallAd();
		idleUntil(() -> messages().size() == 3);
		assertEquals("[PridaVanManager.OnShow(), PridaVanManager.OnShow(), "
				+ "PridaVanManager.OnPresent({\"packageName\":\"com.game.two\",\"pridaVanKey\":\"K2\"})]",
				messages().toString());
	}
}
