/*
 * Stand-in for Unity's engine (com.unity3d.player.UnityPlayer), which is not
 * available here. It only records each message that the plug-in sends to the
 * game's C# side: in android.util.Log under the tag "UnityPlayer".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}
