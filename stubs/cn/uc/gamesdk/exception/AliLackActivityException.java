// Stand-in for the game platform SDK's exception: the SDK was called without an activity.
package cn.uc.gamesdk.exception;

public class AliLackActivityException extends Exception {
}
