/*
 * Routes started-service intents to Doer callbacks keyed by action string. putDoer adds a callback
 * to a synchronized static map, or removes it when given null. performAction starts this
 * IntentService with the action. onHandleIntent then runs on the IntentService worker thread,
 * looks up the doer and calls it with the application context. Intents whose action has no doer
 * are dropped.
 */
package com.garvira.sportal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SPIntentService extends IntentService implements Runnable {

	public static void performAction(Context ctx, String action, Intent _intent) {
		if (null == _intent)
			_intent = new Intent();
		try {
			// A failed start is only printed, and the caller gets no error.
			ctx = ctx.getApplicationContext();
			_intent.setClass(ctx, SPIntentService.class);
			_intent.setAction(action);
			ctx.startService(_intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putDoer(String action, Doer doer) {
		if (null != doer)
			doers.put(action, doer);
		else
			doers.remove(action);
	}

	public SPIntentService() {
		super("com.garvira.sportal.service.SPIntentService");
	}

	@Override
	protected void onHandleIntent(Intent _intent) {
		String action = _intent.getAction();
		Doer callback = doers.get(action);
		if (null != callback) {
			callback.onHandleIntent(getApplicationContext(), _intent);
		}
	}

	public static Map<String, Doer> doers = Collections.synchronizedMap(new HashMap<String, Doer>());

	public static interface Doer {
		public void onHandleIntent(Context ctx, Intent _intent);
	}

	@Override
	public void run() {
	}


}
