/*
 * Exposes dynamic tokens and app auth codes to other apps through ContentResolver.call. onCreate
 * starts the native library and loads saved sessions. call runs the work on its own thread and
 * waits for it for up to a minute. Each answer is built from the active session, or from some
 * stored session if none is active. putAuthCode is also used by SPSecIDController for its
 * get_authcode command.
 */
package com.garvira.sportal.secid;

import android.content.ContentProvider;
import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.Map;

/*
 * 通过 ContentResolver.call() 向外部应用提供动态口令 (generate_token) 和授权码 (get_authcode)
 */
public class SPSecIDProvider extends ContentProvider
{
	private static SPLog mLog = SPLog.getLogp("[secid]");

	
	@Override
	public boolean onCreate()
	{
		// The native library and app context are set up before loading, since loading sessions
		// passes stored data through SPLibBridge.
		SPLibBridge.initLibrary(this.getContext());
		SPApplication.setAppContext(this.getContext());
		
		//加载用户
		Map<String, String> devInfo = SPDeviceUtil.getDeviceInfo(this.getContext());
    	// The device id is passed into loading because it is handed to user-info parsing.
    	SPSecIDSessionBox.instance().load(this.getContext(), devInfo.get("devid"));
    	SPSecIDUID uid = SPSecIDSessionBox.instance().getActive();
    	mLog.v("SPSecIDProvider.onCreate() active_uid=%s", null != uid ? uid.key() : "(null)");
		return true;
	}

	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
    {
        return null;
    }
	
	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		mLog.v("SPSecIDProvider.call() method=%s", method);
		// Only these two method names are served here; any other goes to the base ContentProvider.
		if (!"generate_token".equals(method) && !"get_authcode".equals(method)) {
			return super.call(method, arg, extras);
		}
		final CallRequest req = new CallRequest();
		req.method = method;
		req.arg = arg;
		req.extras = extras;
		req.lock = new Object();
		// The worker always notifies after it finishes, even if executeCallReq threw, so the
		// caller stops waiting as soon as possible.
		new Thread() {
			public void run() {
				try {
					executeCallReq(req);
				} catch (Exception exx) {
					PLog.v(exx);
				}
				try {
					synchronized(req.lock) { req.lock.notifyAll(); }
				} catch (Exception ex) {}
			}
		}.start();
		try {
			// The result is checked under the lock before waiting, so a worker that finished first
			// does not leave the caller waiting. After 60 seconds without a result the caller
			// returns null.
			synchronized(req.lock) { if (null == req.result) req.lock.wait(60000); }
		} catch (Exception exx) {}
		
		return req.result;
	}

	/**
	 * Carries one call's inputs to the worker thread and its result back; lock is what the two
	 * threads synchronise on.
	 */
	private class CallRequest
	{
		String method;
		String arg;
		Bundle extras;
		Object lock;
		Bundle result;
	}
	
	private void executeCallReq(CallRequest req)
	{
		// getOneEx may return a session that is not online; only the absence of any session is
		// reported here, as code -5.
		SPSecIDSession session = SPSecIDSessionBox.instance().getOneEx();
		Bundle rspdata = new Bundle();

		if (null == session) {
			rspdata.putInt("secid_errcode", -5);
			rspdata.putString("secid_errmsg", "当前没有在线帐号");
			req.result = rspdata;
			return;
		}
		
		// Each reply names the account used, since the caller cannot choose it.
		SPSecIDUID uid = new SPSecIDUID(session.userinfo.username, session.userinfo.host, session.userinfo.port);
		rspdata.putString("secid_svr_host", SPStringUtil.opt(uid.svr_host));
		rspdata.putInt("secid_svr_port", uid.svr_port);
		rspdata.putString("secid_username", SPStringUtil.opt(uid.username));
		
		if ("generate_token".equals(req.method)) {
			SPTOtpTokenInfo token = SPSecID.totpGenerateToken(uid);
			// A token counts as produced when its text is non-empty; the info object's own error
			// code is not consulted here.
			if (!TextUtils.isEmpty(token.token)) {
				rspdata.putString("totp_token", token.token);
				rspdata.putInt("totp_expires", token.left);
				rspdata.putInt("secid_errcode", 0);
			}
			else {
				rspdata.putInt("secid_errcode", 0x0F000203);
				rspdata.putString("secid_errmsg", "获取动态口令失败");
			}
			req.result = rspdata;
		}
		else if ("get_authcode".equals(req.method)) {
			putAuthCode(this.getContext(), session, uid, req.extras.getString("secid_app_pkgname"), rspdata);
			req.result = rspdata;
		}
	}

	// the auth code of the session's app with that package name, as the provider answers it
	static void putAuthCode(Context context, SPSecIDSession session, SPSecIDUID uid, String pkgname, Bundle rspdata)
	{
		String appid = null;
		for (SPSecIDExtAppInfo app : session.userinfo.apps) {
			if (app.pkgname.equals(pkgname)) {
				appid = app.appid; break;
			}
		}
		if (!TextUtils.isEmpty(appid)) {
			SPMsgRsp<String> mr = SPSecID.secidRequestAuthCode(context, uid, appid, null);
			rspdata.putInt("secid_errcode", mr.errcode);
			rspdata.putString("secid_errmsg", mr.errmsg);
			if (0 == mr.errcode) {
				rspdata.putString("secid_authcode", mr.data());
				rspdata.putInt("secid_authcode_ttl", 600);
			}
		}
		else {
			rspdata.putInt("secid_errcode", -4);
			rspdata.putString("secid_errmsg", "找不到应用[" + pkgname + "]");
		}
	}
}
