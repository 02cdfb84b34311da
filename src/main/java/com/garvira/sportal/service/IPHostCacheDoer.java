/*
 * Keeps an SPHostsCache filled from a list of IPHost entries by re-running a flush through
 * SPIntentService. startService registers one shared instance under the class name, stores the
 * list in static state and fires the action. onHandleIntent then flushes on a new thread, calls
 * SPSystemUtil.sleepEx(1800L) and fires the action again while the static list is still non-null.
 * stopService unregisters the doer and clears the list, so the loop stops after the pass already
 * running.
 */
package com.garvira.sportal.service;

import android.content.Context;
import android.content.Intent;

import com.garvira.comm.utils.SPHostsCache;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.IPHost;

import java.util.List;

public class IPHostCacheDoer implements SPIntentService.Doer {

	private static List<IPHost> _iphosts = null;
	private static IPHostCacheDoer _instance = null;

	public static void startService(Context ctx, List<IPHost> iphosts) {
		if (null == _instance)
			_instance = new IPHostCacheDoer();
		SPIntentService.putDoer(IPHostCacheDoer.class.getName(), _instance);
		_iphosts = iphosts;
		SPIntentService.performAction(ctx, IPHostCacheDoer.class.getName(), null);
	}

	public void flushCache(List<IPHost> iphosts) {
		mHostCache.flushCache(iphosts);
	}

	public static void stopService(Context ctx) {
		SPIntentService.putDoer(IPHostCacheDoer.class.getName(), null);
    _instance = null;
    _iphosts = null;
	}

	@Override
	public void onHandleIntent(Context ctx, Intent intent) {
		if (null != _iphosts) {
			Thread t = new Thread(new SPRunnable<Context>(ctx) {
		    @Override
		    public void run() {
		      // Reads the static list at call time, so a later startService with a new list is
		      // picked up on the next pass.
		      IPHostCacheDoer.this.flushCache(_iphosts);
		      SPSystemUtil.sleepEx(1800L);
		      /// Reschedule the flush while the service is still active
		      if (null != _iphosts)
		        SPIntentService.performAction(mUserObject, IPHostCacheDoer.class.getName(), null);
		    }
		});			
			t.start();
		}
	}

	private SPHostsCache mHostCache = new SPHostsCache();
}
