// The start. It does the part of the hosts: Android launches MainActivity from the manifest's
// launch intent, with the SIM operator of -Dsim and the pull-up info of -Ddata (a URI), then the
// steps of -Dcalls, separated by ';', are done as Unity's scripts and the player do them:
//   NAME [ARG]  calls MainActivity's public method NAME (an all-digit ARG is an int, any other a String)
//   back        presses the Back key
//   tap LABEL   presses the button so labelled on the dialog that is showing
//   relaunch    starts MainActivity again with FLAG_ACTIVITY_BROUGHT_TO_FRONT
// mvn -q test -Dtest=UnityHost -Dsim=46001 -Dcalls="doInit 1234;login;tap Log in;exit;tap Exit"
package com.branovex.unipaytest;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * A Robolectric test so that run gets a simulated Android; the other test classes use only its
 * static helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	@Test
	public void run() throws Exception {
		// Sends Robolectric's log, including the Unity and UCGameSdk lines, to standard output so
		// that a run by hand shows it.
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> controller = launch(System.getProperty("data"), System.getProperty("sim"));
		perform(controller.get(), System.getProperty("calls", ""));
		// After a kill the lifecycle is left where it stopped and only a note is printed.
		if (killed()) {
			System.out.println("UnityHost: the process was killed");
		} else {
			// Without a kill, the rest of the lifecycle runs, so pause, stop and destroy code also
			// runs.
			controller.pause().stop().destroy();
		}
	}

	private static boolean killed() {
		return ShadowProcess.wasKilled(Process.myPid());
	}

	static Intent launchIntent() {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher activity from the manifest; Android returns null when the package declares
		// none.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the activity is in the
	 * foreground when it is returned.
	 */
	static ActivityController<MainActivity> launch(String data, String sim) {
		if (sim != null) {
			sim(sim);
		}
		Intent intent = launchIntent();
		if (data != null) {
			intent.setData(Uri.parse(data));
		}
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Sets the SIM operator, MCC followed by MNC. */
	static void sim(String operator) {
		Context app = RuntimeEnvironment.getApplication();
		// The shadow answers getSimOperator with this string until it is set again.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
	}

	static ActivityController<MainActivity> relaunch() {
		// create() only, so the caller can see whether onCreate already finished the activity.
		return Robolectric.buildActivity(MainActivity.class,
				launchIntent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).create();
	}

	static void perform(MainActivity activity, String calls) throws Exception {
		// Blank steps, as between ";;", are skipped, and once the process is killed every
		// remaining step is dropped.
		for (String step : calls.split(";")) {
			if (!step.trim().isEmpty() && !killed()) {
				step(activity, step.trim());
			}
		}
	}

	static void step(MainActivity activity, String step) throws Exception {
		// Splits at the first space only, so the JSON after "pay" keeps its inner spaces.
		String[] words = step.split(" ", 2);
		String name = words[0];
		String arg = words.length > 1 ? words[1] : null;
		if (name.equals("back")) {
			// A down and then an up, as a real key press, since Back handling can act on either
			// event.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (name.equals("tap")) {
			tap(arg);
		} else if (name.equals("relaunch")) {
			ActivityController<MainActivity> again = relaunch();
			// A relaunch that did not finish itself stays created beside the first instance.
			if (again.get().isFinishing()) {
				again.destroy();
			}
		} else if (arg == null) {
			// getMethod sees only public methods, inherited ones included. An unknown name throws
			// NoSuchMethodException, and an exception thrown by the method comes out wrapped in
			// InvocationTargetException.
			MainActivity.class.getMethod(name).invoke(activity);
		} else if (arg.matches("\\d+")) {
			MainActivity.class.getMethod(name, int.class).invoke(activity, Integer.parseInt(arg));
		} else {
			MainActivity.class.getMethod(name, String.class).invoke(activity, arg);
		}
		// Runs the main looper's queued tasks so that dialogs show and posted callbacks fire
		// before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(String label) {
		// Only the newest dialog is searched: the positive button first, then the negative,
		// matched on the exact text.
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			// Gives no button when no dialog has been shown, when the dialog is not an
			// AlertDialog, or when it is dismissed, so each of these ends in the exception.
			Button button = dialog instanceof AlertDialog && dialog.isShowing() ? ((AlertDialog) dialog).getButton(which) : null;
			if (button != null && label.contentEquals(button.getText())) {
				button.performClick();
				return;
			}
		}
		throw new IllegalStateException("no dialog showing has a button " + label);
	}
}
