/*
 * Thin bridge that lets Unity drive the SDK: setContext must be called first to build the PridaVan
 * and wire its listener to Unity messages sent to the object "PridaVanManager", and every other
 * method does nothing until then.
 */
package com.pridavan.onestore;

import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

public class PridaVanForUnity {

	private PridaVan pridaVan;

	public void checkInstallAd() {
		if(pridaVan != null)
			pridaVan.checkInstallAd();
	}

	public void destroy() {
		if(pridaVan != null)
			pridaVan.destroy();
	}

	public void init() {
		if(pridaVan != null)
			pridaVan.init();
	}

	public void setContext(ContextWrapper context) {
		pridaVan = new PridaVan(context);

		// onPresent forwards the reply text as OnPresent, and onShow sends OnShow with an empty
		// string.
		pridaVan.setAdLintener(new ADListener() {

			@Override
			public void onPresent(String packageName) {
				UnityPlayer.UnitySendMessage("PridaVanManager", "OnPresent", packageName);
			}

			@Override
			public void onShow() {
				UnityPlayer.UnitySendMessage("PridaVanManager", "OnShow", "");
			}
		});
	}

	public void setUser(String userId) {
		if(pridaVan != null)
			pridaVan.setUser(userId);
	}

	public void showOfferWall() {
		if(pridaVan != null)
			pridaVan.showOfferWall();
	}
}
