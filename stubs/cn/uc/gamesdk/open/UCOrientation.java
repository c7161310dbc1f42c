// Stand-in for the game platform SDK's screen orientation.
package cn.uc.gamesdk.open;

public enum UCOrientation {
	/**
	 * Only PORTRAIT here; the SDK's own enum also has LANDSCAPE.
	 */
	PORTRAIT
}
