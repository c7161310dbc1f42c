// Stand-in for the Unity engine's player: a message to a GameObject is logged, one line under
// tag "Unity", instead of reaching a C# script.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	/**
	 * Logged at once, whereas Unity queues the message for its main thread.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
