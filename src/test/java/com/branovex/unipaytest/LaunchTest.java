/*
 * Launches MainActivity twice in Robolectric and reads the analytics' preferences between the
 * steps. A launch carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT must finish without writing "vt". The
 * plain launch must write "vt" on create, "a_start_time" on resume and a nonzero "a_end_time"
 * after pause. A last SDK call then checks that only the live instance answers Unity.
 */
package com.branovex.unipaytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Umeng keeps the first Context it is given in static fields and writes its preferences there, so
 * this class runs in a JVM of its own and its one test is the first there to reach the analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void repeatLaunchSkipsTheAnalyticsThatLaunchSetsUpAndSessionsReach() throws Exception {
		// Android hands back one shared instance per preferences name, so keys that the analytics
		// commit show up here without reopening.
		SharedPreferences umeng = RuntimeEnvironment.getApplication()
				.getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE);

		// create() only: the brought-to-front launch must already be finishing inside onCreate,
		// with no "vt" written.
		ActivityController<MainActivity> repeat = UnityHost.relaunch();
		assertTrue(repeat.get().isFinishing());
		assertTrue(repeat.get().mRepeatCreate);
		assertFalse(umeng.contains("vt"));
		repeat.destroy();

		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, UnityHost.launchIntent()).create();
		assertFalse(controller.get().isFinishing());
		assertTrue(umeng.contains("vt"));

		controller.start().resume();
		assertTrue(umeng.contains("a_start_time"));
		// The zero default stands for "no end yet" while the activity is resumed.
		assertEquals(0, umeng.getLong("a_end_time", 0));

		controller.pause();
		// The analytics write the session's end on a thread of their own.
		for (int i = 0; i < 100 && umeng.getLong("a_end_time", 0) == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(umeng.getLong("a_end_time", 0) > 0);

		// The instance that the relaunch finished was destroyed and no longer hears the SDK.
		UnityHost.perform(controller.get(), "doInit 1");
		// One line only, the live instance's answer to the init; a second would mean the finished
		// instance answered too.
		assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
	}
}
