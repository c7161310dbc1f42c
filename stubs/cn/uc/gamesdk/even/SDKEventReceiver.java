// Stand-in for the game platform SDK's event receiver: its methods annotated with @Subscribe
// receive the SDK's events.
package cn.uc.gamesdk.even;

public abstract class SDKEventReceiver {
}
