/*
 * Sends one JSON request to the gateway and turns the reply into a GatewayRsp, either blocking the
 * caller or on a worker thread with a callback. The static request overloads build a broker.
 * execute fills in the request id and any missing host, port or SNI, then gets the reply from
 * GatewayBrokerConn.pingPongMsg. It maps a missing or unreadable reply to SP_ERR_NETWORK. In the
 * callback form, schedule runs execute off the main thread, stores the result in rsp and posts the
 * broker itself, as a Runnable, so that run hands rsp to the callback unless abort was called
 * first.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Each instance serves a single request; it is a Runnable only so that schedule can post it to
 * deliver rsp through run.
 */
public final class GatewayBroker implements Runnable {
    // gateway message id
    public static final String SP_MSGID_SAC_GET_PORTAL 		= "sac_get_portal"; 	//获取登录认证选项信息
    public static final String SP_MSGID_SAC_AUTH 			= "sac_auth";         	//认证请求
    public static final String SP_MSGID_SAC_AUTH_SUB 		= "sac_auth_sub";     	//子认证请求
    public static final String SP_MSGID_SAC_GET_USERDATA 	= "sac_get_userdata"; 	//获取用户信息
    public static final String SP_MSGID_SAC_BIND_HOST 		= "sac_bind_host";    	//绑定主机信息
    public static final String SP_MSGID_SAC_LOGOUT          = "sac_logout";       	//退出登录
    public static final String SP_MSGID_SAC_HEARTBEAT 		= "sac_heartbeat";    	//心跳 heartbeat
    public static final String SP_MSGID_SAC_PASSWORD_SET  	= "sac_password_set"; 	//修改密码
    public static final String SP_MSGID_SAC_CODE_SEND     	= "sac_code_send";    	//发送手机验证码
    public static final String SP_MSGID_SAC_CODE_VERIFY   	= "sac_code_verify";  	//验证手机验证码
    public static final String SP_MSGID_SAC_CERT_APPLY 		= "sac_cert_apply";   	//申请证书
    public static final String SP_MSGID_SAC_CERT_DOWNLOAD 	= "sac_cert_download";   //下载证书
    public static final String SP_MSGID_SAC_CERT_STATE    	= "sac_cert_state";   	//申请状态 apply_state
    public static final String SP_MSGID_SAC_QRCODE_GET    	= "sac_qrcode_get";
    public static final String SP_MSGID_SAC_QRCODE_CHECK  	= "sac_qrcode_check";
    public static final String SP_MSGID_SAC_APP_LIST 	    = "sac_app_list";
    public static final String SP_MSGID_SAC_APP_COMMENT 	= "sac_app_comment";
    public static final String SP_MSGID_SAC_WEBSSO_URL 		= "sac_websso_url";

    public static final String SP_MSGID_TOKEN_LOGIN         = "sectoken_login";
    public static final String SP_MSGID_SECID_LOGIN         = "secid_login";
    public static final String SP_MSGID_SECID_LOGOUT        = "secid_logout";
    public static final String SP_MSGID_SECID_REFRESH_TOKEN = "secid_refresh_token";
    public static final String SP_MSGID_SECID_GET_UDATA 	= "secid_get_userdata"; //获取用户信息
    public static final String SP_MSGID_SECID_GET_APPINFO 	= "secid_get_appinfo";	//获取应用信息
    public static final String SP_MSGID_SECID_AUTH_APP		= "secid_auth_app";		//应用认证
    public static final String SP_MSGID_SECID_REQ_AUTH_CODE = "secid_request_auth_code";//请求认证码
    public static final String SP_MSGID_SECID_BAK_UPLOAD 	= "secid_backup_upload"; //备份密钥
    public static final String SP_MSGID_SECID_BAK_DOWNLOAD 	= "secid_backup_download";//下载密钥
    public static final String SP_MSGID_SECID_RESET_PASSW 	= "secid_reset_password";//password
    public static final String SP_MSGID_SECID_UNIQ_REGIST 	= "secid_uniq_regist";	//uniq
    public static final String SP_MSGID_SECID_PUSH_RESPOND  = "secid_push_respond";
    public static final String SP_MSGID_SECID_UNBIND_DEVICE = "secid_unbind_device";

    public static final String SP_MSGID_PRD_PROXY_AUTH = "prd_auth_proxy";
    public static final String SP_MSGID_PRD_NC_AUTH = "prd_auth_nc";
    public static final String SP_MSGID_PRD_DATA = "prd_tunnel_data";

	// error code
	public static final int SP_ERR_MASK        = Integer.MAX_VALUE;
	public static final int SP_ERR_VPN_INTERNAL = Integer.MAX_VALUE;
	/**
	 * execute reports this code when no usable reply arrives. pingPongMsg's fallback reply carries
	 * it as the string "268435455", which optInt reads back as this number, so that reply gets a
	 * GatewayRsp with this code and the reply's errmsg.
	 */
	public static final int SP_ERR_NETWORK     = 268435455;

	public static final int SP_ERR_GATEWWAY    = 251658256;  // Gateway
	public static final int SP_ERR_CARRIER     = 251658257;  // Carrier

	/**
	 * Request ids come from incrementAndGet, so the first id handed out is 2; a reqid of 0 counts
	 * as not yet set.
	 */
	private static final AtomicLong REQ_SEED = new AtomicLong(1);

	/**
	 * Blocks the calling thread until the reply is parsed, and uses the host as SNI.
	 */
	public static GatewayRsp request(GatewayReq req, String vpn_host, int vpn_port) {
		return request(req, vpn_host, vpn_port, vpn_host);
	}
	public static GatewayRsp request(GatewayReq req, String vpn_host, int vpn_port, String vpn_sni) {
		GatewayBroker broker = new GatewayBroker(req, vpn_host, vpn_port, vpn_sni, null);
		return broker.execute();
	}
	/**
	 * Returns at once; the callback later gets the response through run, and the returned broker
	 * is the handle for abort.
	 */
	public static GatewayBroker request(GatewayReq req, String gw_host, int gw_port, String gw_sni, BrokerCallback callback) {
		GatewayBroker broker = new GatewayBroker(req, gw_host, gw_port, gw_sni, callback);
		broker.schedule();
		return broker;
	}

	private GatewayReq req;
	/**
	 * execute may overwrite host, port and SNI with session values.
	 */
	private String vpn_host;
	private int vpn_port;
	private String vpn_sni;

	/**
	 * Written by the worker thread in schedule and read by run after it is posted.
	 */
	private GatewayRsp rsp;

	private BrokerCallback mCallback;
	private GatewayBrokerConn mConnection;
	/**
	 * Checked both before posting and again in run, so an abort at either point suppresses the
	 * callback.
	 */
	private boolean mAborted;


	private GatewayBroker(GatewayReq req, String gw_host, int gw_port, String gw_sni, BrokerCallback callback) {
		this.req = req;
		this.vpn_host = gw_host;
		this.vpn_port = gw_port;
		this.vpn_sni = gw_sni;

		this.mCallback = callback;
		this.mConnection = null;
		this.mAborted = false;
		this.rsp = null;
	}

	/**
	 * The flag is set before the connection is closed, so the callback checks in schedule and run
	 * see it even if the close takes time.
	 */
	public void abort() {
		mAborted = true;
		if (null != mConnection) {
			mConnection.close(true);
		}
	}

	@Override
	public void run() {
		if (null != mCallback && !mAborted)
			mCallback.onGatewayBrokerRsp(rsp);
	}

	/**
	 * The worker thread passes this broker to SPIntentUtil.runOnMainThread with a delay of 10, and
	 * does so only when a callback exists and no abort has happened yet.
	 */
	private void schedule() {
		new Thread() {
			@Override
			public void run() {
				rsp = execute();

				if(null != mCallback && !mAborted) {
					SPIntentUtil.runOnMainThread(GatewayBroker.this, 10L);
				}
			}
		}.start();
	}

	/**
	 * Fills in missing request fields, sends the message once, and always returns a non-null
	 * response that carries the request's callback data.
	 */
	private GatewayRsp execute() {
		SPNetUtil.networkOnMainThreadException();

		if(0 == req.reqid) req.reqid = REQ_SEED.incrementAndGet();
		// The host and port are replaced together from PortalSession. For example, host "" with
		// port 443 still takes the session's port.
		if(TextUtils.isEmpty(vpn_host) || vpn_port < 1) {
			vpn_host = PortalSession.vpnHost();
			vpn_port = PortalSession.vpnPort();
		}
		// The SNI falls back to the host only after that replacement, so it matches the host that
		// is actually used.
		if(TextUtils.isEmpty(vpn_sni)) vpn_sni = vpn_host;

		PLog.v(String.format(Locale.ENGLISH, "GatewayBroker.request, dst=%s:%d, msgid=%s",
				vpn_host, vpn_port, req.msgid));

		GatewayRsp rsp = null;
		// The JSON is built once, before the send loop, using the final host, port and SNI.
		final String reqjson = req.makeJSONString(vpn_host, vpn_port, vpn_sni, true);

		int i = 0;
		// The bound of 1 means a single attempt; continue then ends the loop with rsp still null.
		for(; i < 1; ++i) {
			String rspjson = GatewayBrokerConn.pingPongMsg(req.msgid, reqjson);
			final JSONObject json = SPJSONUtil.parseObject(rspjson);
			int errcode = json.optInt("errcode", -1);
			// -1 marks no reply: a missing errcode, or the "-1" that sendAndRecv returns after an
			// exception.
			if(-1 == errcode) continue;

			rsp = new GatewayRsp(req.msgid, req.reqid);
			rsp.reqid = req.reqid;
			rsp.errcode = errcode;
			rsp.errmsg = json.optString("errmsg", "");
			// An empty errmsg is replaced by the text GatewayErrorText gives for the code.
			if(TextUtils.isEmpty(rsp.errmsg)) {
				rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
			}
			// A missing data object becomes an empty one, so callers can read fields from rsp.json
			// without a null check.
			rsp.json = json.optJSONObject("data");
			if(null == rsp.json)
				rsp.json = new JSONObject();
			break;
		}
		// No parsed reply means a network failure, with a fixed message and no json data.
		if(null == rsp) {
			rsp = new GatewayRsp(req.msgid, req.reqid);
			rsp.errcode = GatewayBroker.SP_ERR_NETWORK;
			rsp.errmsg = "网络故障，请重新连接或联系管理员";
		}
		// The request's callback data and object are carried over so that the receiver can match
		// the response to its request.
		rsp.callbackData.put(req.callbackData);
		rsp.callbackObj = req.callbackObj;
		SPVPNTool.setLogFlush();
		return rsp;
	}
	public interface BrokerCallback {
		void onGatewayBrokerRsp(GatewayRsp rsp);
	}
}
