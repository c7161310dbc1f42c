/*
 * Hosts a Unity game and bridges it to the UC game SDK and Umeng analytics. Unity calls the public
 * methods doInit, login, logout, pay, doPay and exit, which forward to UCGameSdk. Results come
 * back as SDK events to the receiver field, and most of its handlers post a string back to the
 * Unity object "SDKHelper" on the UI thread. doInit must run before login or logout; otherwise
 * their AliNotInitException is turned into a failure callback to Unity. Each payment gets a pay
 * code chosen from the SIM operator's MCC-MNC.
 */
package com.branovex.unipaytest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Set to true only in onCreate, when the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT;
	 * the lifecycle overrides below then only log that the instance is a repeat.
	 */
	public Boolean mRepeatCreate = false;
	private String TAG = "ucgamesasdk";
	
	private SDKEventReceiver receiver = new SDKEventReceiver() {
		@Subscribe(event = 20)
		private void onExecutePrivilegeSucc(String data) {
			Log.d(TAG, "data=" + data);
		}

		@Subscribe(event = 21)
		private void onExecutePrivilegeFailed(String data) {
		}
		
		// Unlike most handlers here, this one calls Unity directly on whatever thread the SDK
		// delivers the event on.
		@Subscribe(event = 15)
		private void onExit(String data) {
			Log.d("=====test===", "ON_EXIT_SUCC");
			callbackUnity("onExitSucc", data);
		}
		
		@Subscribe(event = 16)
		private void onExitCanceled(final String data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callbackUnity("onExitCanceled", data);
				}
			});
		}
		
		// Both branches are empty, so the sid is forwarded to Unity as is, even when it is null or
		// empty.
		@Subscribe(event = 4)
		private void onLoginSucc(final String sid) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (TextUtils.isEmpty(sid)) {
					} else {
					}
					callbackUnity("onLoginSucc", sid);
				}
			});
		}
		
		@Subscribe(event = 5)
		private void onLoginFailed(final String data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("alisdk", "登录失败: callback data = " + data);
					callbackUnity("onLoginFailed", data);
				}
			});
		}
		

		
		@Subscribe(event = 14)
		private void onLogoutFailed(final String data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("alisdk", "onLogoutFailed: callback data = " + data);
					callbackUnity("onLogoutFailed", data);
				}
			});
		}
		
		@Subscribe(event = 13)
		private void onLogoutSucc(final String data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("alisdk", "onLogoutSucc: callback data = " + data);

					callbackUnity("onLogoutSucc", data);
				}
			});
	
		}
		
		// The init event has no payload, so Unity receives an empty string as the argument.
		@Subscribe(event = 1)
		private void onInitSucc() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callbackUnity("onInitSucc", "");
				}
			});
		}
		
		@Subscribe(event = 2)
		private void onInitFailed(final String data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callbackUnity("onInitFailed", data);
				}
			});
		}
		
		// The runnable reads "response" only when it later runs on the UI thread, after the lines
		// below have already added "result" = "00" to the same Bundle.
		@Subscribe(event = 7)
		private void onPaySucc(final Bundle data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("alisdk", "此处为支付成功回调: callback data = " + data.getString("response"));
					
					callbackUnity("onPaySucc", data.getString("response"));
				}
			});
			data.getString("response");
			data.putString("result", "00");
			
			
			Log.i("alisdk", "pay succ" + data);
		}
		
		@Subscribe(event = 8)
		private void onPayFail(final String data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("alisdk", "支付失败: callback data = " + data);
					
					callbackUnity("onPayFail", data);
				}
			});
			
			
			Log.i("alisdk", "pay exit");
		}
	};
	
	private Button mPayBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The receiver is registered before the repeat-launch check, so even an instance that
		// finishes at once stays subscribed to SDK events until onDestroy unregisters it.
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
		
		 // Bitwise test for the flag. For example, flags 0x00400000 match, while 0 takes the else
		 // branch, where the analytics scenario is set up once.
		 if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			 Log.i(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
			 mRepeatCreate = true;
			 finish();
	    } else {
			
			MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_GAME);
			
			//初始化游戏统计
			UMGameAgent.init(this);
			UMGameAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_DUM_GAME);
	    }
		 
		
	}
	
	

	/**
	 * 
	 * sdk 初始化
	 * 
	 * @param _gameId 游戏 gameId
	 * @param pullUpInfo 拉起参数
	 */
	private void ucSdkInit(int _gameId, String pullUpInfo) {
		GameParamInfo gameParamInfo = new GameParamInfo();
		gameParamInfo.setGameId(_gameId);
		// The orientation is fixed to portrait whatever the device or intent says.
		gameParamInfo.setOrientation(UCOrientation.PORTRAIT);

		SDKParams sdkParams = new SDKParams();
		sdkParams.put("gameParams", gameParamInfo);
		sdkParams.put("pullup_info", pullUpInfo);

		// Only AliLackActivityException is caught here, and it is only printed, so Unity gets no
		// callback from this path.
		try {
			UCGameSdk.defaultSdk().initSdk(MainActivity.this, sdkParams);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Entry point for Unity. The pull-up info comes from the launch intent, so a relaunch with new
	 * data needs a fresh call.
	 */
	public void doInit(final int id) {
		
		System.out.println("doInit id : "+id);
		
		ucSdkInit(id, this.getPullupInfo(this.getIntent()));
		
	}
	
	/**
	 * Sends a fixed test order. The order id is the prefix "2016000" followed by the current time
	 * in milliseconds, so a clock reading of 123 ms gives "2016000123".
	 */
	public void doPay() {
		
		SDKParams sdkParams = new SDKParams();

		sdkParams.put("app_name", "坦克大战");//订单名称
		sdkParams.put("product_name", "金币");//商品名称
		sdkParams.put("order_amount", "0.1");//订单金额
		sdkParams.put("notify_url", "http://192.168.1.1/notifypage.do");//通知url
		sdkParams.put("attach_info", "你的透传参数");//扩展参数
		sdkParams.put("cp_order_id", "2016000"+System.currentTimeMillis());//cp订单号
		
		// Empty string when the operator is unknown, and it is still put into the params.
		String paycode = getPaycode(getApplicationContext());//按运营商得到支付码
		sdkParams.put("pay_code", paycode);
		
		System.out.println("doPay paycode : "+paycode);
		
		// Failures are only logged; Unity hears about the outcome only through the pay events.
		try 
		{
			UCGameSdk.defaultSdk().pay(MainActivity.this, sdkParams);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.d("pay", "charge failed - Exception: " + e.toString() + "\n");
		}
	}
	
	/**
	 * 对接支付接口（来自外部传入的参数）
	 * @param jsonString 参数的字符串
	 * @throws Exception 捕获异常
	 */
	public void pay(String jsonString) throws Exception
	{
		try 
		{
			// Any exception, including malformed JSON, is caught below and logged, so the caller
			// never actually sees a throw and Unity gets no callback.
			JSONObject jsonObject = new JSONObject(jsonString);
			
			// A key is added to the params only if its value is non-empty. order_amount falls back
			// to "0", so it is always sent. For example, {"order_amount":"6"} sends order_amount
			// "6" and pay_code, and omits the other keys.
			String app_name = jsonObject.optString("app_name", ""); //订单名称
			String product_name = jsonObject.optString("product_name", ""); //商品名称
			String order_amount = jsonObject.optString("order_amount", "0"); //订单金额
			String notify_url = jsonObject.optString("notify_url", ""); //通知url
			String attach_info = jsonObject.optString("attach_info", ""); //扩展参数
			String cp_order_id = jsonObject.optString("cp_order_id", "");	//cp订单号
			
			SDKParams sdkParams = new SDKParams();
			
			if (!TextUtils.isEmpty(app_name)) {
				sdkParams.put("app_name", app_name);			
			}
			if (!TextUtils.isEmpty(product_name)) {
				sdkParams.put("product_name", product_name);			
			}
			if (!TextUtils.isEmpty(order_amount)) {
				sdkParams.put("order_amount", order_amount);		
			}
			if (!TextUtils.isEmpty(notify_url)) {
				sdkParams.put("notify_url", notify_url);		
			}
			if (!TextUtils.isEmpty(attach_info)) {
				sdkParams.put("attach_info", attach_info);			
			}
			if (!TextUtils.isEmpty(cp_order_id)) {
			    //cp订单号
				sdkParams.put("cp_order_id", cp_order_id);
			}
			
			String paycode = getPaycode(getApplicationContext());//按运营商得到支付码
			sdkParams.put("pay_code", paycode);
			
			Log.d("pay", "charge : " + order_amount + "\n");
			
			UCGameSdk.defaultSdk().pay(MainActivity.this, sdkParams);

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.d("pay", "charge failed - Exception: " + e.toString() + "\n");
		}
	}

	/**
	 * A missing init is reported to Unity as onLoginFailed. A missing activity is only printed.
	 */
	public void login() {
		try {
			Log.d("=====test===", "login");
			 
			UCGameSdk.defaultSdk().login(MainActivity.this, null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
			callbackUnity("onLoginFailed", e.toString());
		}
	}

	/**
	 * Same pattern as login: a missing init becomes onLogoutFailed for Unity.
	 */
	public void logout() {
		try {
			Log.d("=====test===", "logout");
			
			UCGameSdk.defaultSdk().logout(MainActivity.this, null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
			callbackUnity("onLogoutFailed", e.toString());
		}
	}
	

	/**
	 * If the SDK exit call throws anything, the app is torn down at once through exitApp, without
	 * the SDK's exit flow.
	 */
	public void exit() {
		try {
			Log.d("=====test===", "exit");
			
			UCGameSdk.defaultSdk().exit(MainActivity.this, null);
		} catch (Exception e) {
			e.printStackTrace();
			
			exitApp();
		}
	}
	
	/**
	 * Finishes, shows the home screen, then kills this process; nothing after killProcess runs,
	 * since the process ends there.
	 */
	private void exitApp() {
		finish();
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(home);
		
	    android.os.Process.killProcess(android.os.Process.myPid());  //此函数将彻底关闭程序进程
	}

	/**
	 * Back goes through the SDK exit flow instead of the default finish.
	 */
	@Override
	public void onBackPressed() {
		exit();
	}

	/**
	 * The formatter is built with an empty pattern and then given the real one; the long is boxed
	 * and read as epoch milliseconds, e.g. pattern "yyyy-MM-dd" yields a date string.
	 */
	private String formatDate(long date, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);

		sdf.applyPattern(pattern);
		return sdf.format(date);
	}

	/**
	 * Returns null for a null intent. Otherwise it prefers the data URI string and falls back to
	 * the "data" extra, which may itself be null.
	 */
	private String getPullupInfo(Intent intent) {
		if (intent == null) {
			return null;
		}
		String data = intent.getDataString();
		if (TextUtils.isEmpty(data)) {
			data = intent.getStringExtra("data");
		}
		return data;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mRepeatCreate){
			Log.i(TAG, "onStart is repeat activity!");
			//处理重复进入的activity
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (mRepeatCreate){
			Log.i(TAG, "onRestart is repeat activity!");
			//处理重复进入的activity
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mRepeatCreate){
			Log.i(TAG, "onStop is repeat activity!");
			//处理重复进入的activity
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mRepeatCreate){
			Log.i(TAG, "onNewIntent is repeat activity!");
			//处理重复进入的activity
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mRepeatCreate){
			Log.i(TAG, "onActivityResult is repeat activity!");
			//处理重复进入的activity
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with the pause calls in onPause so the analytics session timing matches the
		// activity's visibility.
		MobclickAgent.onResume(this);
		
		UMGameAgent.onResume(this);
		
		if (mRepeatCreate){
			Log.i("onResume", "is repeat activity!");
			//处理重复进入的activity
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
		
		UMGameAgent.onPause(this);
		
		if (mRepeatCreate){
			Log.i(TAG, "AppActivity:onPause is repeat activity!");
			//处理重复进入的activity
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreate registered, including for a repeat instance that
		// finished immediately.
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
		if (mRepeatCreate){
			Log.i(TAG, "onDestroy is repeat activity!");
			//处理重复进入的activity
		}
	}
	
	
	/**
	 * Sends interName as the method name and jsonStr as its single argument to the Unity
	 * GameObject "SDKHelper".
	 */
	private static void callbackUnity(String interName, String jsonStr)
	{	
		UnityPlayer.UnitySendMessage("SDKHelper", interName, jsonStr);
	}
	
	
	private String getPaycode(Context ctx)
	{
		int operatorCode = getOperatorType(ctx);
		
		String paycode = "";
		
		switch (operatorCode) {
		case PhoneInfo.CHINA_MOBILE:
		{
			Random random = new Random();    
			// nextInt(2) yields 0 or 1, so each call picks one of the two codes, and successive
			// payments on the same SIM can differ.
			int n = random.nextInt(2);    
			if (n > 0)
			{
				paycode = "30000897356904";
			}
			else
			{
				paycode = "002";
			}
		}
			break;
		case PhoneInfo.CHINA_UNICOM:
		{
			paycode = "001";
		}
			break;
		case PhoneInfo.CHINA_TELECOM:
		{
			paycode = "5245217";
		}
			break;
		// Covers -1 from getOperatorType (no SIM, unparsable or unlisted code), leaving the pay
		// code empty.
		default:
			break;
		}
		
		return paycode;
	}

	
	/**
	 * 运营商类型
	 */
	static class PhoneInfo {
		/* 移动 */
		public static final int CHINA_MOBILE = 1;
		/* 联通 */
		public static final int CHINA_UNICOM = 2;
		/* 电信 */
		public static final int CHINA_TELECOM = 3;
	}


	
	/**
	 * 获取运营商
	 * @param ctx
	 * @return
	 */
	public static int getOperatorType(Context ctx) {
		// Stays -1 when the operator string is empty, cannot be parsed, or is not one of the
		// listed codes.
		int ret = -1;
		try{
			TelephonyManager telephonyManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			
			String imsi = "";
			String mccmnc = "";
			// imsi starts empty, so this branch always runs and mccmnc comes from getSimOperator.
			if (TextUtils.isEmpty(imsi)){
				mccmnc = telephonyManager.getSimOperator();
				
			}else{
				mccmnc = imsi.substring(0, 5);
			}
			
			if (!TextUtils.isEmpty(mccmnc)) {
				// Integer.valueOf throws on a non-numeric string, and the catch below then returns
				// -1. A SIM operator of "46001" parses to 46001 and gives PhoneInfo value 2.
				switch (Integer.valueOf(mccmnc)) {
				// 中国移动
				case 46000:
				case 46002:
				case 46007:
				case 46008:
				case 46020:
					ret = PhoneInfo.CHINA_MOBILE;
					break;

				// 中国联通
				case 46001:
				case 46006:
				case 46009:
					ret = PhoneInfo.CHINA_UNICOM;
					break;

				// 中国电信
				case 46003:
				case 46005:
				case 46011:
					ret = PhoneInfo.CHINA_TELECOM;
					break;
				}

			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}


}
