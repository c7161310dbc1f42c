// Stand-in for the game platform SDK's exception: the SDK was called before a successful init.
package cn.uc.gamesdk.exception;

public class AliNotInitException extends Exception {
}
