/*
 * Drives MainActivity through UnityHost as Unity would, with UCGameSdk behind it. The tests check,
 * in order, the messages logged under "Unity" for init, login, logout, exit, the Back key and
 * payment. They also check the SDK's own "UCGameSdk" log of the init arguments and the operator
 * type read from the SIM. Before each test the SDK's static instance is cleared, so no state from
 * an earlier test carries over.
 */
package com.branovex.unipaytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import cn.uc.gamesdk.UCGameSdk;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

	/** The SDK is one per process; each test starts as a new process does. */
	@Before
	public void newSdk() throws Exception {
		// Nulling the private static field makes the next defaultSdk() build a new instance:
		// uninitialized, unpaid, and with no receivers or session id left behind.
		Field sdk = UCGameSdk.class.getDeclaredField("sdk");
		sdk.setAccessible(true);
		sdk.set(null, null);
	}

	/** What reached Unity: "SDKHelper.method: message", in order. */
	private static List<String> unity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static String last() {
		List<String> messages = unity();
		return messages.get(messages.size() - 1);
	}

	/**
	 * Cuts at the first '{', so "SDKHelper.onPayFail: unpaid: {...}" parses as the order. A
	 * message with no brace makes substring(-1) throw.
	 */
	private static JSONObject order(String message) throws Exception {
		return new JSONObject(message.substring(message.indexOf('{')));
	}

	/**
	 * A null sim leaves the SIM operator as the test last set it.
	 */
	private static MainActivity launch(String sim) {
		return UnityHost.launch(null, sim).get();
	}

	@Test
	public void initSucceedsForAGameIdAndFailsForZero() throws Exception {
		MainActivity activity = launch(null);
		UnityHost.perform(activity, "doInit 1234");
		// The whole list is compared, so nothing may reach Unity before the success, and the
		// success's text after the colon is empty.
		assertEquals(Arrays.asList("SDKHelper.onInitSucc: "), unity());
		// UCGameSdk accepts only game ids above zero, so 0 gives the failure.
		UnityHost.perform(activity, "doInit 0");
		assertTrue(last().startsWith("SDKHelper.onInitFailed: "));
	}

	@Test
	public void pullUpInfoIsTheDataUriElseTheDataExtra() throws Exception {
		// The first launch puts a URI in the intent's data. The second has no data, only a "data"
		// extra.
		UnityHost.perform(UnityHost.launch("game://pull?x=1", null).get(), "doInit 1");
		UnityHost.perform(Robolectric.buildActivity(MainActivity.class,
				UnityHost.launchIntent().putExtra("data", "extra")).setup().get(), "doInit 1");
		// UCGameSdk logs one line per initSdk, ending with the pull-up info it got, so index 0 is
		// the URI launch and index 1 is the extra launch.
		List<ShadowLog.LogItem> inits = ShadowLog.getLogsForTag("UCGameSdk");
		assertTrue(inits.get(0).msg.endsWith("pullup_info=game://pull?x=1"));
		assertTrue(inits.get(1).msg.endsWith("pullup_info=extra"));
	}

	@Test
	public void loginGivesASessionIdOrFailsWhenCanceled() throws Exception {
		MainActivity activity = launch(null);
		UnityHost.perform(activity, "doInit 1;login;tap Log in");
		// \S+ requires a non-empty session id after the colon.
		assertTrue(last().matches("SDKHelper\\.onLoginSucc: \\S+"));
		UnityHost.perform(activity, "login;tap Cancel");
		assertTrue(last().startsWith("SDKHelper.onLoginFailed: "));
	}

	@Test
	public void loginBeforeInitFails() throws Exception {
		// Without init, UCGameSdk throws before it builds its dialog, so no dialog is shown and
		// Unity still hears a failure.
		UnityHost.perform(launch(null), "login");
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(last().startsWith("SDKHelper.onLoginFailed: "));
	}

	@Test
	public void logoutSucceedsOnlyWhenLoggedIn() throws Exception {
		MainActivity activity = launch(null);
		// Before any login there is no session id, so logout fails.
		UnityHost.perform(activity, "doInit 1;logout");
		assertTrue(last().startsWith("SDKHelper.onLogoutFailed: "));
		UnityHost.perform(activity, "login;tap Log in;logout");
		assertTrue(last().startsWith("SDKHelper.onLogoutSucc: "));
	}

	@Test
	public void exitAndTheBackKeyAskTheSdk() throws Exception {
		// Three exits: the first is confirmed, the second canceled, and the third starts from the
		// Back key and is confirmed. A confirmed exit after init must not kill the process, or
		// perform would drop the remaining steps.
		UnityHost.perform(launch(null), "doInit 1;exit;tap Exit;exit;tap Cancel;back;tap Exit");
		List<String> methods = new ArrayList<>();
		for (String message : unity()) {
			// Keeps only the part before the first ':', since payloads such as session ids differ
			// between runs.
			methods.add(message.substring(0, message.indexOf(':')));
		}
		assertEquals(Arrays.asList("SDKHelper.onInitSucc", "SDKHelper.onExitSucc", "SDKHelper.onExitCanceled",
				"SDKHelper.onExitSucc"), methods);
	}

	@Test
	public void exitBeforeInitShowsHomeAndKillsTheProcess() throws Exception {
		MainActivity activity = launch(null);
		// Before init UCGameSdk throws, and the test expects MainActivity to go home, finish and
		// kill its own process without any message to Unity.
		UnityHost.perform(activity, "exit");
		assertTrue(activity.isFinishing());
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(unity().isEmpty());
	}

	@Test
	public void operatorTypeComesFromTheSimsMccAndMnc() {
		// Pairs by index: 46000, 46001 and 46003 give 1, 2 and 3, while another MCC, an empty
		// operator and a letter O in place of a zero give -1.
		String[] sims = {"46000", "46001", "46003", "31026", "", "46O01"};
		int[] types = {1, 2, 3, -1, -1, -1};
		for (int i = 0; i < sims.length; i++) {
			UnityHost.sim(sims[i]);
			// The SIM string is the assertion message, so a failure names its case.
			assertEquals(sims[i], types[i], MainActivity.getOperatorType(RuntimeEnvironment.getApplication()));
		}
	}

	@Test
	public void payFromJsonSendsTheGivenFieldsAndTheOperatorsPayCode() throws Exception {
		MainActivity activity = launch(null);
		// Unpaid by default, so the order comes back inside onPayFail as the SDK received it.
		UnityHost.perform(activity, "doInit 1;pay {\"app_name\":\"Tanks\",\"product_name\":\"\",\"cp_order_id\":\"7\"}");
		assertTrue(last().startsWith("SDKHelper.onPayFail: "));
		JSONObject order = order(last());
		assertEquals("Tanks", order.getString("app_name"));
		assertEquals("7", order.getString("cp_order_id"));
		// A missing amount comes out as "0", and with no SIM set by the test the pay code is an
		// empty string.
		assertEquals("0", order.getString("order_amount"));
		assertEquals("", order.getString("pay_code"));
		// The empty product_name is dropped, which leaves four keys: app_name, cp_order_id,
		// order_amount and pay_code.
		assertFalse(order.has("product_name"));
		assertEquals(4, order.length());

		UnityHost.sim("46001");
		UnityHost.perform(activity, "pay {\"order_amount\":\"6\"}");
		// After SIM 46001, which gives operator type 2, the pay code becomes "001".
		assertEquals("001", order(last()).getString("pay_code"));

		int before = unity().size();
		// Cut-off JSON: nothing new reaches Unity, and since perform rethrows any exception from
		// the call, the test also shows that MainActivity does not throw.
		UnityHost.perform(activity, "pay {\"order_amount\":");
		assertEquals(before, unity().size());
	}

	@Test
	public void doPaySendsTheFixedOrder() throws Exception {
		// SIM 46003 gives type 3; the fixed order must carry amount 0.1, pay code 5245217, and an
		// order id of 2016000 followed by digits.
		UnityHost.perform(launch("46003"), "doInit 1;doPay");
		JSONObject order = order(last());
		assertEquals("0.1", order.getString("order_amount"));
		assertTrue(order.getString("cp_order_id").matches("2016000\\d+"));
		assertEquals("5245217", order.getString("pay_code"));
	}

	@Test
	public void aPaidOrderGivesOnPaySuccWithTheResponse() throws Exception {
		// Set before launch on the instance that @Before left empty, so defaultSdk() builds it
		// here and MainActivity then uses the same one.
		UCGameSdk.defaultSdk().setPaid(true);
		UnityHost.perform(launch(null), "doInit 1;pay {\"order_amount\":\"6\"}");
		assertTrue(last().startsWith("SDKHelper.onPaySucc: "));
		// The order JSON in the success message shows that the response put in the Bundle reached
		// Unity.
		assertEquals("6", order(last()).getString("order_amount"));
	}
}
