// Stand-in for the game platform SDK, a sign-in and billing service that is not rebuilt here.
// It keeps the event receivers and calls their @Subscribe methods, shows plain login and exit
// dialogs, makes a session id per login and answers every payment unpaid unless a test says
// otherwise. Nothing reaches a server.
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class UCGameSdk {
	private static final String TAG = "UCGameSdk";
	private static UCGameSdk sdk;

	private final List<SDKEventReceiver> receivers = new ArrayList<>();
	private boolean initialized;
	private boolean paid;
	private String sid;

	public static synchronized UCGameSdk defaultSdk() {
		if (sdk == null) {
			sdk = new UCGameSdk();
		}
		return sdk;
	}

	/** Only a test calls this: pay then answers paid. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void registerSDKEventReceiver(SDKEventReceiver receiver) {
		receivers.add(receiver);
	}

	public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
		receivers.remove(receiver);
	}

	public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
		if (activity == null) {
			throw new AliLackActivityException();
		}
		GameParamInfo info = (GameParamInfo) params.get("gameParams");
		Log.i(TAG, "initSdk gameId=" + info.getGameId() + " orientation=" + info.getOrientation()
				+ " pullup_info=" + params.get("pullup_info"));
		if (info.getGameId() > 0) {
			initialized = true;
			send(1, null);
		} else {
			send(2, "init failed: invalid game id " + info.getGameId());
		}
	}

	public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		ready(activity);
		new AlertDialog.Builder(activity).setTitle("Log in to the game platform").setCancelable(false)
				.setPositiveButton("Log in", (dialog, which) -> {
					// A random UUID made on the spot when Log in is tapped. The real SDK gets the
					// session id from the platform's servers after a sign-in.
					sid = UUID.randomUUID().toString();
					send(4, sid);
				})
				.setNegativeButton("Cancel", (dialog, which) -> send(5, "login canceled"))
				.show();
	}

	public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		ready(activity);
		if (sid == null) {
			send(14, "logout failed: not logged in");
		} else {
			sid = null;
			send(13, "logged out");
		}
	}

	public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		ready(activity);
		new AlertDialog.Builder(activity).setTitle("Exit the game?").setCancelable(false)
				.setPositiveButton("Exit", (dialog, which) -> send(15, "exit"))
				.setNegativeButton("Cancel", (dialog, which) -> send(16, "exit canceled"))
				.show();
	}

	public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		ready(activity);
		// Answers at once from the params, whereas the real SDK opens its payment screen and
		// reports after the user acts.
		String order = new JSONObject(params).toString();
		if (paid) {
			Bundle response = new Bundle();
			response.putString("response", order);
			send(7, response);
		} else {
			send(8, "unpaid: " + order);
		}
	}

	private void ready(Activity activity) throws AliLackActivityException, AliNotInitException {
		if (activity == null) {
			throw new AliLackActivityException();
		}
		if (!initialized) {
			throw new AliNotInitException();
		}
	}

	/** Calls each receiver's methods subscribed to the event, with the payload when they take one. */
	private void send(int event, Object payload) {
		for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
			for (Method method : receiver.getClass().getDeclaredMethods()) {
				Subscribe subscribe = method.getAnnotation(Subscribe.class);
				if (subscribe != null && subscribe.event() == event) {
					method.setAccessible(true);
					try {
						method.invoke(receiver, method.getParameterCount() == 0 ? new Object[0] : new Object[] {payload});
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
}
