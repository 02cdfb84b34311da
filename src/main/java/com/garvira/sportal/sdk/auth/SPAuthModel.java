/*
 * Runs a VPN portal login as a staged process: connecting fetches portal info, then one or two
 * authentication steps run, then user data is fetched, with an optional host binding and app
 * update check before the result is handed to PortalSession. Each request goes out through
 * vpnRequest with this object as the callback, and onGatewayBrokerRsp sends each response on by
 * message id and issues the next request. mPendingBroker holds the outstanding request. The stage
 * moves from STAGE_CONNECT to STAGE_AUTH_UNAME, optionally to STAGE_AUTH_VCODE, then to
 * STAGE_AUTH_OVER. Listener callbacks are delivered on the main thread, and saveTracks persists
 * the record built from the last first-step login.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPAuthModel implements GatewayBroker.BrokerCallback
{
	/**
	 * Listener for progress. The fire helpers invoke these methods directly on the main thread and
	 * post them there from other threads.
	 */
	public interface OnAuthModelCallback
	{
		void onAuthModelBusy(SPAuthModel sender, boolean busy, String notice);
		void onAuthModelError(SPAuthModel sender, int errcode, String errmsg);
		void onAuthModelStageChanged(SPAuthModel sender, int stage);
		void onAuthModelAuthChanged(SPAuthModel sender, SPAuthServerInfo authsvr);
	}

	/**
	 * STAGE_CONNECT means no authentication server is chosen. reset and goBack both return to it.
	 */
	public final static int STAGE_CONNECT		= 0;
	public final static int STAGE_AUTH_UNAME	= 1;
	public final static int STAGE_AUTH_VCODE	= 2;
	public final static int STAGE_AUTH_OVER		= 10;

	private Context mContext = null;

    public int stage = STAGE_CONNECT;
    /**
     * Copied into the saved record as auto_login on a successful first step, which decides whether
     * saveTracks keeps the password.
     */
    public boolean remember = false;
    public String vpn_host = "";
    public int vpn_port = 443;
	/**
	 * Set only by a GET_PORTAL response. setAuthServer, accomplish and the certificate branches of
	 * vpnAuth dereference it, so a portal response must have arrived first.
	 */
	public SPPortalInfo portalInfo = null;
	public SPUserInfo userinfo = null;
	public SPUserDataInfo userdata = null;
	public boolean qrcode_state = true;
	/**
	 * Read from the package only when the app is repacked; otherwise a default instance is used.
	 */
	public SPortalConf pkgconfig = null;
	/**
	 * Last stored login, loaded at construction. It supplies prefilled credentials and the
	 * preferred server.
	 */
	public SPAuthRecord record = null;

	private OnAuthModelCallback mCallback = null;
	/**
	 * Record being built from the current login. It is stored only when saveTracks is called.
	 */
	private SPAuthRecord mTrack = null;
	/**
	 * Index 0 is the first-step server and index 1 the second-step server; currentAuthServer
	 * returns the last entry.
	 */
	private List<SPAuthServerInfo> mAuthChain = new ArrayList<>();
	private SPLiteBundle mExtras = null;
	private GatewayReq mLoginReq = null;
	/**
	 * Non-null while a request is outstanding and cleared when a response arrives, so
	 * hasPendingTask reflects it.
	 */
	private GatewayBroker mPendingBroker = null;
	private boolean mIsRepacked = false;
	/**
	 * Set before a bind request so that a user-data response still asking for binding does not
	 * start a second bind.
	 */
	private boolean mHasBinded = false;
	/**
	 * The first vpnConnect sends its request from a new thread; later calls send it on the
	 * caller's thread.
	 */
	private boolean mFirstTime = true;

	public SPAuthModel(Context context, OnAuthModelCallback callback, boolean repacked)
	{
		mContext = null==context ? SPApplication.appContext() : context;
		SPApplication.setAppContext(mContext);
		SPLibBridge.initLibrary(mContext); // 可以在应用的app.onCreate中做
		mIsRepacked = repacked;

		// reset blanks vpn_host and vpn_port, so the configured address is assigned after it.
		pkgconfig = mIsRepacked ? SPortalConf.load(mContext) : new SPortalConf();
		record = new SPAuthRecord();
		record.load(mContext);
		qrcode_state = record.qrcode_flag>0;

		reset();
		mCallback = callback;
		vpn_host = SPStringUtil.opt(pkgconfig.vpn_host);
		vpn_port = pkgconfig.vpn_port;
	}

	/**
	 * Clears per-connection state only. userdata, record, mTrack, mHasBinded and the callback
	 * survive.
	 */
	private void reset()
	{
		vpn_host = "";
		vpn_port = 443;
		portalInfo = null;
		userinfo = null;
		stage = STAGE_CONNECT;
		mAuthChain.clear();
		mPendingBroker = null;
		mExtras = null;
		mLoginReq = null;
	}

	/**
	 * Requires a current server. carry 1 or 2 means the server supplies the username. Otherwise,
	 * on a one-server chain, auto-login config wins, then the saved username if the saved server
	 * name matches. On a two-server chain, only a saved second-step name for the same server is
	 * used.
	 */
	public String getUsername()
	{
		String uname = "";
		final SPAuthServerInfo auth = currentAuthServer(); // 第二步认证不要带出缓存和配置用户
		if (auth.carry==1 || auth.carry==2) {
			uname = auth.carry_uname;
		} else if (mAuthChain.size()==1) {
			if (pkgconfig.auth_autologin) {
				uname = SPStringUtil.opt(pkgconfig.auth_username);
			} else if (currentAuthServer().name.equals(record.auth_server) && SPStringUtil.opt(record.username).length() > 0) {
				uname = SPStringUtil.opt(record.username);
			}
		} else if (mAuthChain.size()==2) {
			if (currentAuthServer().name.equals(record.second_authname)) {
				uname = SPStringUtil.opt(record.second_uname);
			}
		}
		return SPStringUtil.opt(uname);
	}

	/**
	 * Only carry 2 supplies a password, unlike the username, where carry 1 also does. A saved
	 * password is used only when the record had auto_login set and the server name matches.
	 */
	public String getPassword()
	{
		String passw = "";
		final SPAuthServerInfo auth = currentAuthServer(); // 第二步认证不要带出缓存和配置用户
		if (auth.carry==2) {
			passw = auth.carry_passw;
		} else if (mAuthChain.size()==1) {
			if (pkgconfig.auth_autologin) {
				passw = pkgconfig.auth_password;
			} else if (record.auto_login && currentAuthServer().name.equals(record.auth_server) && !TextUtils.isEmpty(record.password)) {
				passw = record.password;
			}
		}
		return null!=passw ? passw : "";
	}

	/**
	 * Under config auto-login, no user credentials are kept. Otherwise the password is dropped
	 * unless the user chose to remember it.
	 */
	public void saveTracks()
	{
		if (null != mTrack) {
			if (pkgconfig.auth_autologin) {
				mTrack.username = "";
				mTrack.password = "";
				mTrack.qrcode_flag = 0;
				mTrack.auto_login = false;
			} else if (!mTrack.auto_login) {
				mTrack.password = "";
			}
			mTrack.store(mContext);
		}
	}

	// 是否有GatewayBroker后台
	public boolean hasPendingTask()
	{
		return null!=mPendingBroker;
	}

	// 通知繁忙状态
	public void fireBusy(final boolean busy, final String notice)
	{
		if (null == mCallback) return;
		if (SPSystemUtil.isRunInMainThread()) {
			mCallback.onAuthModelBusy(this, busy, notice);
		} else {
			SPIntentUtil.runOnMainThread(new Runnable() {
				public void run() {
					fireBusy(busy, notice);
				}
			}, 5);
		}
	}

	// 通知错误信息
	private void fireError(final int errcode, final String errmsg)
	{
		if (null == mCallback) {
			return;
		}
		if (SPSystemUtil.isRunInMainThread()) {
			mCallback.onAuthModelError(this, errcode, errmsg);
		} else {
			SPIntentUtil.runOnMainThread(new Runnable() {
				public void run() {
					mCallback.onAuthModelError(SPAuthModel.this, errcode, errmsg);
				}
			}, 5);
		}
	}

	// 通知当前修改状态
	private void fireStageChanged(final int stage)
	{
		if (null == mCallback) return;
		if (SPSystemUtil.isRunInMainThread()) {
			mCallback.onAuthModelStageChanged(this, stage);
		} else {
			SPIntentUtil.runOnMainThread(new Runnable() {
				public void run() {
					fireStageChanged(stage);
				}
			}, 5);
		}
	}

	// 通知Portal认证策略修改
	private void fireAuthServerChanged()
	{
		if (null == mCallback) return;
		if (SPSystemUtil.isRunInMainThread()) {
			mCallback.onAuthModelAuthChanged(this, currentAuthServer());
		} else {
			SPIntentUtil.runOnMainThread(new Runnable() {
				public void run() {
					fireAuthServerChanged();
				}
			}, 5);
		}
	}

	// 读取认证方式
	public SPAuthServerInfo currentAuthServer()
	{
		return mAuthChain.size() > 0 ? mAuthChain.get(mAuthChain.size() - 1) : null;
	}

	// 设置认证方式
	public SPAuthServerInfo setAuthServer(int index)
	{
		SPAuthServerInfo authsvr = portalInfo.authList.get(index);
		mAuthChain.clear();
		mAuthChain.add(authsvr);
		// 通知Portal认证策略修改
		fireAuthServerChanged();
		return authsvr;
	}

	// 设置认证方式
	public SPAuthServerInfo setAuthServer(String name)
	{
		for (int i=0; i<portalInfo.authList.size(); i++) {
			if (SPStringUtil.opt(portalInfo.authList.get(i).name).equals(name))
				return setAuthServer(i);
		}
		return setAuthServer(0); // 默认设置第一个
	}

	@Override // interface GatewayBroker.BrokerCallback
	public void onGatewayBrokerRsp(GatewayRsp msgrsp)
	{
		mPendingBroker = null;
		fireBusy(false, "");
		PLog.v("onGatewayBrokerRsp msgid=%s, errcode=%d, errmsg=%s", msgrsp.msgid, msgrsp.errcode, msgrsp.errmsg);
		SPVPNTool.setLogFlush(); // 日志控制
		if (GatewayBroker.SP_MSGID_SAC_AUTH.equals(msgrsp.msgid) || GatewayBroker.SP_MSGID_SAC_AUTH_SUB.equals(msgrsp.msgid)) { // 一步认证和两步认证
			onBrokerAuthResponse(msgrsp);
			return;
		} else if (GatewayBroker.SP_MSGID_SAC_APP_LIST.equals(msgrsp.msgid)) { // 检查应用APP更新
			if (0==msgrsp.errcode && null!=msgrsp.json) {
				String pkgname = mContext.getPackageName();
				JSONArray japps = msgrsp.json.optJSONArray("applist");
				SPAppInfo appinfo = null;
				// Among entries whose package_name matches this app, the one with the largest
				// mtime wins.
				for (int i=0; null!=japps && i<japps.length(); i++) {
					if (null != japps.optJSONObject(i) && pkgname.equals(japps.optJSONObject(i).optString("package_name"))) {
						SPAppInfo xappinfo = SPAppInfo.fromBrokerJSON(japps.optJSONObject(i));
						if (null == appinfo || xappinfo.mtime > appinfo.mtime) {
							appinfo = xappinfo;
						}
					}
				}
				// Server mtime is in seconds and pack time in milliseconds; for example, 5000 ms
				// becomes 5, and any difference marks an update.
				if (null != appinfo && appinfo.mtime != SPSystemUtil.getAppPackTime(mContext)/1000) {
					// The icon path is made absolute against the VPN host and port, and the app
					// file becomes a download link built from appid.
					if (!TextUtils.isEmpty(appinfo.iconfile)) appinfo.iconfile = String.format(Locale.ENGLISH, "https://%s:%d%s", vpn_host, vpn_port, appinfo.iconfile);
					if (!TextUtils.isEmpty(appinfo.appfile)) appinfo.appfile = String.format(Locale.ENGLISH, "https://%s:%d/fw/down.php?id=%d", vpn_host, vpn_port, appinfo.appid);
					userdata.pkg_appinfo = appinfo;
				}
			}
			accomplish();
		} else if (0 != msgrsp.errcode) {
			fireError(msgrsp.errcode, msgrsp.errmsg);
			return;
		}
		if (GatewayBroker.SP_MSGID_SAC_GET_PORTAL.equals(msgrsp.msgid)) {
			portalInfo = SPPortalInfo.fromBrokerJSON(msgrsp.json);
			JSONObject json = new JSONObject();
			// A positive vpnPortEx replaces the port for all later requests and turns
			// ssl_smx_global on in the native library.
			if (portalInfo.vpnPortEx > 0) {
				vpn_port = portalInfo.vpnPortEx;
				PortalSession.setVpnAddress(vpn_host, vpn_port, vpn_host);
				SPJSONUtil.put(json, "ssl_smx_global", "1");
			} else {
				SPJSONUtil.put(json, "ssl_smx_global", "0");
			}
			SPJSONUtil.put(json, "ssl_smx_global_only", "1");
			SPLibBridge.exeCmdEx("sys_set_oem", json);
			mAuthChain.clear();
			if (portalInfo.authList.size() > 0) {
				// The initial server prefers the one saved in the record, then the configured one,
				// then the first in the list.
				SPAuthServerInfo auth = portalInfo.getAuthServerByName(record.auth_server);
				if (null == auth) auth = portalInfo.getAuthServerByName(pkgconfig.auth_server);
				if (null == auth) auth = portalInfo.authList.get(0);
				mAuthChain.add(auth);
				stage = STAGE_AUTH_UNAME;
				fireStageChanged(stage); // 通知当前修改状态
			} else {
				fireError(0x2000402, "无效认证服务器");
			}
		} else if (GatewayBroker.SP_MSGID_SAC_GET_USERDATA.equals(msgrsp.msgid)) {
			userdata = SPUserDataInfo.fromBrokerJSON(msgrsp.json);
			// A bind request runs first, and its response calls vpnGetUserdata again. mHasBinded
			// keeps the repeat from binding twice.
			if (0!=userdata.needsBind && !mHasBinded) {
				vpnPutHostBinddings();
				return;
			}
			// The package app_policy JSON fills three policy fields. Missing keys give 0, which
			// disables each feature and skips the update check.
			JSONObject json = SPJSONUtil.parseObject(pkgconfig.app_policy);
			userdata.policy.pkgappNCEnable = 0!=json.optInt("nc_enable", 0);
			userdata.policy.pkgappNotifyEnable = 0!=json.optInt("notify_enable", 0);
			userdata.policy.pkgappUpgrade = json.optInt("upgrade_policy", 0);
			if (mIsRepacked && userdata.policy.pkgappUpgrade != 0) {
				PLog.v("Check Update");
				fireBusy(true, "检查APP更新");
				GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_APP_LIST);
				req.ticket_str = userinfo.ticketstr;
				req.data.put("app_identify", TextUtils.isEmpty(pkgconfig.app_identify) ?  mContext.getPackageName() : pkgconfig.app_identify);
				req.data.put("package_name", mContext.getPackageName());
				req.data.put("os", "Android");
				mPendingBroker = vpnRequest(req, this);
			} else {
				accomplish();
			}
		} else if (GatewayBroker.SP_MSGID_SAC_BIND_HOST.equals(msgrsp.msgid)) {
			vpnGetUserdata();
		}
	}

	/**
	 * Needs portalInfo, userinfo and userdata. The session gets the first-step server, and the
	 * saved login request gets the current ticket.
	 */
	private void accomplish()
	{
		PortalSession session = PortalSession.instance(mContext);
		PortalSession.setVpnAddress(vpn_host, vpn_port, vpn_host, true, portalInfo.vpnIPFixed);
		session.username = userinfo.username;
		session.password = userinfo.password;
		session.authsvr = mAuthChain.get(0);
		userinfo.authsvr = session.authsvr;
		session.setLogin(userinfo, mExtras);
		session.portalInfo = portalInfo;
		if (null != mLoginReq) mLoginReq.ticket_str = userinfo.ticketstr;
		session.loginBrokerReq = mLoginReq;
		stage = STAGE_AUTH_OVER;
		session.setUserdata(userdata);
		// On the main thread, the stage notice is posted with a delay argument of 1000. Otherwise
		// the thread sleeps 200 before firing.
		if (SPSystemUtil.isRunInMainThread()) {
			SPIntentUtil.runOnMainThread(new Runnable() {
				public void run() {
					fireStageChanged(stage); // 通知当前修改状态
				}
			}, 1000);
		} else {
			SPSystemUtil.sleepEx(200); // 延迟一下再通知
			fireStageChanged(stage); // 通知当前修改状态
		}
	}

	private void onBrokerAuthResponse(GatewayRsp msgrsp)
	{
		// Both errcode 0 and 0x2000429 continue; every other code is reported.
		if (0!=msgrsp.errcode && 0x2000429!=msgrsp.errcode) {
			fireError(msgrsp.errcode, msgrsp.errmsg);
			return;
		}
		final SPUserInfo uinfo = SPUserInfo.fromBrokerJSON(msgrsp.json);
		final SPAuthServerInfo next = uinfo.authsvr;
		PLog.v("onBrokerAuthResponse next.sub_id=%d, nex.sub_type=%d", next.sub_id, next.sub_type);
		// A first-step success starts a fresh record. The username and password come from
		// callbackData, which holds the caller's values from before vpnAuth transformed them.
		if (GatewayBroker.SP_MSGID_SAC_AUTH.equals(msgrsp.msgid)) { // save userinfo
			userinfo = uinfo;
			userinfo.password = msgrsp.callbackData.getStr("password");
			mTrack = new SPAuthRecord();
			mTrack.vpn_host = vpn_host; // 只记录地址
			mTrack.vpn_port = vpn_port;
			mTrack.auth_server = mAuthChain.get(0).name;
			mTrack.auto_login = remember;
			mTrack.qrcode_flag = msgrsp.callbackData.getInt("qrcode_flag");
			mTrack.username = msgrsp.callbackData.getStr("username");
			mTrack.password = msgrsp.callbackData.getStr("password");
		} else if (GatewayBroker.SP_MSGID_SAC_AUTH_SUB.equals(msgrsp.msgid)) {
			mTrack.second_authname = mAuthChain.get(1).name;
			mTrack.second_uname = msgrsp.callbackData.getStr("username");
		}
		// sub_id 0 means no further step is required. Clearing mHasBinded lets this login bind
		// once if needed.
		if (0==next.sub_id) {
			mHasBinded = false;
			vpnGetUserdata();
		} else if (GatewayBroker.SP_MSGID_SAC_AUTH.equals(msgrsp.msgid)
				&& (SPAuthServerInfo.AUTH_TYPE_VCODE_SMS==next.sub_type || SPAuthServerInfo.AUTH_TYPE_VCODE_MAIL==next.sub_type
				|| SPAuthServerInfo.AUTH_TYPE_TOKEN_OTP==next.sub_type || SPAuthServerInfo.AUTH_TYPE_TOKEN_OTP2==next.sub_type
				|| SPAuthServerInfo.AUTH_TYPE_SECID==next.sub_type)) {
			mAuthChain.add(next);
			stage = STAGE_AUTH_VCODE;
			fireStageChanged(stage); // 通知当前修改状态
		} else {
			fireError(0xf0000e0, "第二步认证 只支持360ID口令、短信验证码、邮箱验证码");
		}
	}

	/**
	 * Leaves portalInfo in place and only clears the chosen servers.
	 */
	public void goBack()
	{
		if (stage==STAGE_AUTH_UNAME || stage==STAGE_AUTH_VCODE) {
			stage = STAGE_CONNECT;
			mAuthChain.clear();
			fireStageChanged(stage);
		}
	}

	/**
	 * The busy notice is cleared only when a request was actually aborted.
	 */
	public void vpnAbort()
	{
		if (null != mPendingBroker) {
			mPendingBroker.abort();
			fireBusy(false, "");
		}
		mPendingBroker = null;
	}

	/**
	 * Clears all previous connection state before switching to the new address.
	 */
	public void vpnConnect(String host, int port)
	{
		PLog.v("vpnConnect addr=%s:%d", host, port);
		reset();
		vpn_host = host;
		vpn_port = port;
		mAuthChain.clear();
		fireBusy(true, "连接服务器");
		final GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_GET_PORTAL);
		req.data.put("hostname", vpn_host);
		// 首次获取Portal放到线程中执行
		if (mFirstTime) {
			mFirstTime = false;
			new Thread() {
				public void run() {
					SPOEM.setOEMName(pkgconfig.oem_name, true);
					mPendingBroker = vpnRequest(req, SPAuthModel.this);
				}
			}.start();
		} else {
			mFirstTime = false;
			mPendingBroker = vpnRequest(req, SPAuthModel.this);
		}
	}

	public void vpnAuth(final String _username, final String _password, final String _vcode, final SPLiteBundle extras)
	{
		// 主线程调用时转到后台线程执行认证
		if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {
				public void run() {
					vpnAuth(_username, _password, _vcode, extras);
				}
			}.start();
			return;
		}
		String username = _username;
		String password = _password;
		final String vcode = _vcode;
        final SPAuthServerInfo authsvr = currentAuthServer();
        if (null == authsvr) {
            fireError(0x2000402, "无效认证服务器");
            return;
        }
		fireBusy(true, "认证用户信息");
		// Device info is added only to first-step messages.
		final GatewayReq req = new GatewayReq(0, true) {
			@Override
			protected void buildJSON(JSONObject json)
			{
				super.buildJSON(json);
				if (GatewayBroker.SP_MSGID_SAC_AUTH.equals(msgid)) { // 一步认证加入设备信息
					JSONObject devjson = LoginReq.devInfo(null, extras);
					if (SPOEM.isOEM_MPolicyZJ()) {
						SPJSONUtil.put(devjson, "devid", SPDeviceUtil.getDevID_Enhanced(mContext));
					}
					SPJSONUtil.put(json, "device_info", devjson);
				}
			}
		};
		// The raw inputs go back with the response for recording, unlike the wire fields below.
		req.callbackData.put("username", username);
		req.callbackData.put("password", password);
		// More than one chained server means this is the second step. A first step keeps its
		// extras and request for accomplish.
		if (mAuthChain.size() > 1) {
			req.msgid = GatewayBroker.SP_MSGID_SAC_AUTH_SUB;
		} else {
			mExtras = extras;
			req.msgid = GatewayBroker.SP_MSGID_SAC_AUTH;
			req.data.put(extras);
			mLoginReq = req;
		}
		req.data.put("ticket", null!=userinfo ? userinfo.ticketstr : "");
		req.data.put("auth_id", String.valueOf(authsvr.id));
		req.data.put("auth_sub_id", String.valueOf(authsvr.sub_id));
		req.data.put("auth_sub_type", String.valueOf(authsvr.sub_type));
		req.data.put("auth_sub_uname", authsvr.sub_uname);
		// For a certificate server, a username that names a readable file is sent as that file's bytes in
		// Base64 (NO_WRAP). Any other non-empty username is sent unchanged. The request uses
		// two-way TLS, and ssl_smx is 2 only when smxCertEnable is set.
		if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT) {
			StringBuilder certb64 = new StringBuilder();
			if (!TextUtils.isEmpty(username)) {
				File cfile = new File(username);
				if (cfile.isFile() && cfile.canRead()) {
					certb64.append(Base64.encodeToString(SPFileUtil.readFile(cfile.getAbsolutePath()), Base64.NO_WRAP));
				} else {
					certb64.append(username);
				}
			}
			req.data.put("username", certb64.toString());
			req.ssl_twoway = true;
			if (portalInfo.smxCertEnable) req.ssl_smx = 2;
		} else if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERTPASSW) {
			req.data.put("username", SPStringUtil.opt(authsvr.sub_uname));
		} else if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT_SIGN) {
			String pem = SPStringUtil.opt(username);
			String sign = SPStringUtil.opt(password);
			String pin = SPStringUtil.opt(vcode);
			req.data.put("auth_key_container", portalInfo.smxContainer);
			req.data.put("auth_key_app", portalInfo.smxApp);
			req.data.put("auth_key_pin", pin);
			if (pem.length() > 0 && sign.length() > 0) {
				req.data.put("auth_cert_base64", pem);
				req.data.put("auth_cert_sign", sign);
				if (portalInfo.smxCertEnable) {
					req.data.put("auth_cert_type", "SM2_SM3_SM2_SKF");
				} else {
					req.data.put("auth_cert_type", "SM2_SM3_SM2_OPENSSL");
				}
			} else {
				SPX509Info x509Info = SPVPNTool.getTFCertInfo(pin, portalInfo.smxApp, portalInfo.smxContainer);
				if (x509Info.notAfter > 0) {
					req.data.put("auth_cert_base64", Base64.encodeToString(x509Info.pem.getBytes(), Base64.NO_WRAP));
					req.data.put("auth_cert_sign", x509Info.signature);
					req.data.put("auth_cert_type", "SM2_SM3_SM2_SKF");
				} else {
					SPMsgRspEmpty krsp = SPVPNTool.getTFKeyCertSignImpl(pin, portalInfo.smxApp, portalInfo.smxContainer, pem);
					if (0 != krsp.errcode) {
						fireError(0xf0000f4, krsp.errmsg);
						return;
					}
					req.data.put("auth_cert_base64", krsp.json.optString("pem"));
					req.data.put("auth_cert_sign", krsp.json.optString("signature"));
					req.data.put("auth_cert_type", "SM2_SM3_SM2_SKF");
				}
			}
			req.data.put("username", "");
			password = "";
		} else {
			// An empty username falls back to the server's sub_uname. When the server supports QR
			// codes, a non-empty vcode is sent as the QR token and also as verify_code.
			username = SPStringUtil.opt(username);
			if (username.length() < 1) username = SPStringUtil.opt(authsvr.sub_uname);
			req.data.put("username", username);
			if (authsvr.sub_qrcode>0 && !TextUtils.isEmpty(vcode)) {
				req.data.put("qrcode_flag", "1");
				req.data.put("qrcode_token", vcode);
			}
		}
		req.data.put("password", SPStringUtil.opt(password));
		req.data.put("verify_code", SPStringUtil.opt(vcode));
		req.data.put("app_oem", SPOEM.oemName());
		// A configured app_identify replaces the package name in all three fields. A failed
		// version lookup leaves app_version unset.
		String pkgname = TextUtils.isEmpty(pkgconfig.app_identify) ? mContext.getPackageName() : pkgconfig.app_identify;
		req.data.put("app_identify", pkgname);
		req.data.put("app_pkgname", pkgname);
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(pkgname, 0);
			req.data.put("app_version", pInfo.versionName);
		} catch (Exception e) { }
		// Lets the response store the QR flag in the new record.
		req.callbackData.put("qrcode_flag", req.data.getStr("qrcode_flag"));
		mPendingBroker = vpnRequest(req, this);
	}

	/**
	 * Needs userinfo. The Wi-Fi MAC is sent as the host binding.
	 */
	public void vpnGetUserdata()
	{
		PLog.v("vpnGetUserdata");
		fireBusy(true, "获取用户数据");
		GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_GET_USERDATA);
		req.data.put("app_identify", TextUtils.isEmpty(pkgconfig.app_identify) ?  mContext.getPackageName() : pkgconfig.app_identify);
		req.data.put("hostbinds", SPNetUtil.getWifiMac(mContext));
        req.data.put("username", userinfo.username);
		mPendingBroker = vpnRequest(req, this);
	}

	public void vpnPutHostBinddings()
	{
		PLog.v("vpnPutHostBinddings");
		fireBusy(true, "绑定设备信息");
		mHasBinded = true;
		GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_BIND_HOST);
		req.data.put("hostbinds", SPNetUtil.getWifiMac(mContext));
		mPendingBroker = vpnRequest(req, this);
	}

	/**
	 * Attaches the current ticket. After the portal is loaded with a fixed IPv4 address, requests
	 * connect to that IP but still pass vpn_host as the host name; the portal fetch always uses
	 * vpn_host.
	 */
	public GatewayBroker vpnRequest(GatewayReq req, GatewayBroker.BrokerCallback callback)
	{
		req.ticket_str = null!=userinfo ? userinfo.ticketstr : "";
		if (!GatewayBroker.SP_MSGID_SAC_GET_PORTAL.equals(req.msgid) && null!=portalInfo && portalInfo.vpnIPFixed && SPIPUtil.isIPv4(portalInfo.vpnIPAddr))
			return GatewayBroker.request(req, portalInfo.vpnIPAddr, vpn_port, vpn_host, callback);
		return GatewayBroker.request(req, vpn_host, vpn_port, vpn_host, callback);
	}
}
