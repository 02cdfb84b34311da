/*
 * Serves one secure-ID request given as a Bundle and answers with a Bundle, for both the bound
 * service and in-process callers. The command in the request picks a branch: login, logout, app
 * authorisation from a QR code, TOTP token, auth code, or opening the home screen. Each branch
 * fills an SPSecIDRsp, and export flattens it into the reply. Login leaves the pending step code
 * and, on success, the typed credentials in static fields. Later login and authorize_app calls
 * read those fields, so request results depend on the order of calls within the process.
 */
package com.garvira.sportal.secid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.gateway.GatewayErrorText;

import java.util.Properties;

public class SPSecIDController
{
	/**
	 * Wraps the incoming Bundle and reads the command name that selects the branch in request.
	 */
	private static class SPSecIDReq extends SPLiteBundle
	{
		private static final long serialVersionUID = 7795953014802871423L;
		public String cmd;

		public SPSecIDReq(Bundle data)
		{
			super(data);
			cmd = this.getStr("secid_requset_cmd");
		}
	}
	
	/**
	 * Collects reply fields in the inherited store plus an error code and message, which are kept
	 * apart until export.
	 */
	private static class SPSecIDRsp extends SPLiteBundle
	{
		private static final long serialVersionUID = 1998027558992198708L;
		public int errcode = 0;
		public String errmsg = "";
		
		/**
		 * Integers stay ints, any other Number is narrowed with intValue (a Long or Double loses
		 * range or fraction), and everything else is written as its string form.
		 */
		public Bundle export()
		{
			Bundle data = new Bundle();
			for (String key : mData.keySet()) {
				Object v = mData.get(key);
				if (v instanceof Integer) {
					data.putInt(key, (Integer)v);
				}
				else if (v instanceof Number) {
					data.putInt(key, ((Number)v).intValue());
				}
				else {
					data.putString(key, v.toString());
				}
			}
			// Written after the loop, so this value replaces any stored entry under the same key;
			// the message is added only for a non-zero code.
			data.putInt("secid_errcode", this.errcode);
			if (0 != this.errcode) data.putString("secid_errmsg", this.errmsg);
			return data;
		}
	}

	
	/**
	 * Set only by a login whose server step code is 0, and held for the life of the process;
	 * authorize_app sends them when an app binds to the master account.
	 */
	private static String		mUsername = "";
	private static String		mPassword = "";
	/**
	 * Starts at 1 and takes the server's step code after each login the server answers, so it
	 * records which second step the server asked for.
	 */
	private static int			mReqCode  = 1;
	
	public static Bundle request(final Context context, final Bundle reqdata)
	{
		SPSecIDRsp rsp = new SPSecIDRsp();
		SPSecIDReq req = new SPSecIDReq(reqdata);
		// the account the request names, as login uses it
		SPSecIDUID uid = new SPSecIDUID(req.getStr("secid_username"), req.getStr("secid_svr_host"), req.getInt("secid_svr_port"));
		
		if (req.cmd.equalsIgnoreCase("login")) {
			Properties authdata = new Properties();
			authdata.put("username", req.getStr("secid_username"));
			authdata.put("password", req.getStr("secid_password"));
			// The verify code is sent only if the previous login asked for a further step. For
			// example, a reply with step code 3 sets mReqCode to 3, and the next login carrying a
			// code sends req_code "3" with the code as both SMS and mail check values.
			if (!TextUtils.isEmpty(req.getStr("secid_verify_code")) && mReqCode > 1) {
				authdata.put("req_code", String.valueOf(mReqCode));
				authdata.put("check_code_sms", req.getStr("secid_verify_code"));
				authdata.put("check_code_mail", req.getStr("secid_verify_code"));
			}
			else {
				authdata.put("req_code", req.getStr("req_code", "1"));
			}
			SPMsgRsp<SPSecIDUserInfo> rspmsg = SPSecID.loginServer(context, 
					req.getStr("secid_svr_host"), req.getInt("secid_svr_port"), authdata);
			if (0 == rspmsg.errcode) {
				// The step code becomes the reply code: 0 means logged in, 2 stays 2 with its own
				// message, 3 to 5 map to the named constants, and any other value is passed
				// through with a generic message.
				rsp.errcode = rspmsg.data().req_code;
				mReqCode = rspmsg.data().req_code;
				switch (rspmsg.data().req_code) {
				case 0:
					mUsername = req.getStr("secid_username");
					mPassword = req.getStr("secid_password");
					break;
				case 2:
					rsp.errmsg = "需要杀毒";
					break;
				case 3:
					rsp.errcode = SPSecID.SECID_LOGIN_CODE_SMS;
					break;
				case 4:
					rsp.errcode = SPSecID.SECID_LOGIN_CODE_MAIL;
					break;
				case 5:
					rsp.errcode = SPSecID.SECID_LOGIN_PASS_RESET;
					break;
				default:
					rsp.errmsg = "未知错误";
					break;
				}
			}
			else {
				rsp.errcode = rspmsg.errcode;
				rsp.errmsg = rspmsg.errmsg;
			}
		}
		else if (req.cmd.equalsIgnoreCase("logout")) {
			SPSecID.logout(context, uid);
			rsp.errcode = 0;
		}
		else if (req.cmd.equalsIgnoreCase("authorize_app")) {
			SPMsgRsp<SPSecIDAppInfo> rspmsg = SPSecID.secidAuthenQRCode(context, 
					uid, req.getStr("secid_app_qrcode"));
			rsp.errcode = rspmsg.errcode;
			rsp.errmsg  = rspmsg.errmsg;
			if (0 == rspmsg.errcode) {
				SPSecIDAppInfo app = rspmsg.data();
				Properties binds = new Properties();
				// Each bound field is filled only for the master or custom bind kinds; for any
				// other kind it is left out of the bind data.
				if (SPSecIDAppInfo.SECID_APP_BIND_MASTER == app.bind_uname) {
					binds.put("username", mUsername);
				}
				else if (SPSecIDAppInfo.SECID_APP_BIND_CUSTOM == app.bind_uname) {
					binds.put("username", req.getStr("secid_app_uname"));
				}
				if (SPSecIDAppInfo.SECID_APP_BIND_MASTER == app.bind_passw) {
					binds.put("password", SPSecID.secidEncryptBindData(uid, mPassword));
				}
				else if (SPSecIDAppInfo.SECID_APP_BIND_CUSTOM == app.bind_passw) {
					binds.put("password", SPSecID.secidEncryptBindData(uid, req.getStr("secid_app_passw")));
				}
				SPMsgRsp<SPSecIDAuthResult> rspmsg2 = SPSecID.secidAuthenApp(context, uid, app, false, binds);
				rsp.errcode = rspmsg2.errcode;
				rsp.errmsg  = rspmsg2.errmsg;
			}
		}
		else if (req.cmd.equalsIgnoreCase("generate_token")) {
			SPTOtpTokenInfo otp = SPSecID.totpGenerateToken(uid);
			rsp.errcode = otp.errcode;
			if (0 == rsp.errcode) {
				rsp.put("totp_token", otp.token);
				rsp.put("totp_expires", otp.left);
			}
		}
		else if (req.cmd.equalsIgnoreCase("get_authcode")) {
			// Only an online session is used; without one the reply carries SECID_INVALID_USER
			// instead of contacting the server.
			SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
			Bundle code = new Bundle();
			if (null == session) {
				code.putInt("secid_errcode", SPSecID.SECID_INVALID_USER);
			} else {
				SPSecIDProvider.putAuthCode(context, session, uid, req.getStr("secid_app_pkgname"), code);
			}
			rsp.errcode = code.getInt("secid_errcode");
			rsp.errmsg = code.getString("secid_errmsg");
			if (0 == rsp.errcode) {
				rsp.put("secid_authcode", code.getString("secid_authcode"));
				rsp.put("secid_authcode_ttl", code.getInt("secid_authcode_ttl"));
			}
		}
		else if (req.cmd.equalsIgnoreCase("test")) {
			// Posts the launch to the main thread and returns code 0 at once, without waiting for
			// the activity; a class that cannot be found is only printed.
			SPIntentUtil.runOnMainThread(new Runnable() { 
				public void run() {
					try {
						Intent intent = new Intent(context, Class.forName("com.garvira.secid.activity.HomeActivity"));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						intent.putExtras(reqdata);
						intent.putExtra("secid_invoke_source", "service");
						context.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} 
			}, 0);
		}
		else {
			rsp.errcode = -1;
			rsp.errmsg = "不支持的操作";
		}
		
		// A failure that no branch described gets its text from the gateway error table.
		if (0 != rsp.errcode && TextUtils.isEmpty(rsp.errmsg)) rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
		return rsp.export();
	}

}
