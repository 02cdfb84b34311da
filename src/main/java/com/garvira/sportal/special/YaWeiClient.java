/*
 * Wraps the VPN SDK for one kind of login. login packs the host, port, credentials and extra
 * fields into a Properties map and passes it to SPVPNClient.login with a callback adapter. When
 * the SDK answers, the adapter reads the session's current user, decides success, decodes any
 * Base64 xmldata, logs out on failure, then tells the caller's listener. File encryption,
 * decryption and logout delegate straight to SDK statics.
 */
package com.garvira.sportal.special;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.util.Properties;

public class YaWeiClient {
	
	public static interface OnLoginListener {
		void onLoginResult(boolean bSuccessed,String msgdata);
	};
	
	public static void login(Context context,
			String vpnHost,
			int vpnPort,
			String appID,
			String accountName,
			String accountPwd,
			String extInfo,
			OnLoginListener listener) {
		// Properties is a Hashtable, so a null argument for any of these values throws
		// NullPointerException.
		Properties param = new Properties();
		param.put("vpn_host", vpnHost);
		param.put("vpn_port", vpnPort);
		param.put("auth_server", "亚微认证");
		param.put("auth_username", accountName);
		param.put("auth_password", accountPwd);
		param.put("extra_yawei_appid", appID);
		param.put("extra_yawei_accountname", accountName);
		param.put("extra_yawei_accountpwd", accountPwd);
		param.put("extra_yawei_extinfo", extInfo);
		
		SPVPNClient.login(context, param, new YWClientCallback(listener));
	}
	
	public static boolean encryptFile(String inputFile,String outputFile,String passwd) {
		return SPVPNTool.encryptFile(inputFile, outputFile, passwd);
	}
	
	public static boolean decryptFile(String inputFile,String outputFile,String passwd) {
		return SPVPNTool.decryptFile(inputFile, outputFile, passwd);
	}
	
	public static void logout() {
		SPVPNClient.logout();
	}
	
	private static class YWClientCallback implements SPVPNClient.OnVPNLoginCallback {
		
		private OnLoginListener listener;
		
		public YWClientCallback(OnLoginListener listener) {
			this.listener = listener;
		}

		@Override
		public void onVPNLoginMessage(int msgid,String errmsg) {
			final SPUserInfo userinfo = PortalSession.instance(null).me();
			// Both must hold: msgid 0 with uid 0 still counts as failure.
			boolean succeeded = (msgid == 0 && userinfo.uid > 0);
			
			//decode base64 xml data from user info
			String msgdata = "";
			if (null != userinfo.extra) {
				String xmldata = userinfo.extra.optString("xmldata");
				if (!TextUtils.isEmpty(xmldata)) {
					// Bytes become text in the platform default charset; msgdata stays empty when
					// extra or xmldata is missing.
					msgdata = new String(Base64.decode(xmldata, Base64.NO_WRAP));
				}
			}
			
			if (!succeeded) {
				// Runs before the listener, so a failing caller is already logged out when
				// notified.
				SPVPNClient.logout();
			}
			
			if (null != listener)
				listener.onLoginResult(succeeded,msgdata);
		}
	};
}
