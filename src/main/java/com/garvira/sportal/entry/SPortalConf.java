/*
 * Loads the app's connection and login settings from the "sportal.conf" asset in Properties form,
 * first running SPTripleDes.decrypt when the text is not plain. load keeps one shared static
 * instance: the first call reads and parses the asset, and later calls return the cached object.
 * parse maps each key to a public field with defaults and fallbacks, decodes a Base64 app_policy,
 * and copies every "extra_" key into extras.
 */
package com.garvira.sportal.entry;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPTripleDes;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Properties;

public class SPortalConf implements Serializable {
	private static final long serialVersionUID = -613667851121344149L;
	//APP标识名
	public static final String KEY_APP_IDENTIFY = "app_identify";
	//VPN服务地址(域名或IP)
	public static final String KEY_VPN_HOST = "vpn_host"; 
	//VPN实际访问端口号
	public static final String KEY_VPN_PORT = "vpn_port";
	//VPN服务地址SNI信息(域名或IP)
	public static final String KEY_VPN_SNI = "vpn_sni";
	//VPN固定连接IP
	public static final String KEY_VPN_IP_FIXED = "vpn_ip_fixed";	
	//认证的资源名称
	public static final String KEY_AUTH_EMARK = "auth_emark"; 
	//优先使用的资源名称, 如无此字段, 使用KEY_AUTH_SERVER
	public static final String KEY_AUTH_NAME = "auth_name"; 
	//认证的资源名称
	public static final String KEY_AUTH_SERVER = "auth_server";
	//认证方式
	public static final String KEY_AUTH_MODE = "auth_mode";
	//自动登录, 可选值为0和1
	public static final String KEY_AUTH_AUTOLOGIN = "auth_autologin";
	//登录用户名, 可选项
	public static final String KEY_AUTH_USERNAME = "auth_username";
	//登录密码, 可选项
	public static final String KEY_AUTH_PASSWORD = "auth_password";
	//登录签名算法, 可选项
	public static final String KEY_AUTH_SIGN_METHOD = "auth_sign_method";
	//SD卡密码
	public static final String KEY_SDCARD_PIN = "sdcard_pin";
	//可选项:用户证书, 未配置用户名时使用
	public static final String KEY_AUTH_CERT = "auth_cert";
	//可选项:用户证书密码
	public static final String KEY_AUTH_CERT_PASS = "auth_cert_pass";
	//应用策略信息
	public static final String KEY_APP_POLICY = "app_policy"; 
	//移动定制版标记
	public static final String KEY_SKY_MOBILE = "sky_mobile"; 
	//SNI域名校验标记位
	public static final String KEY_SNI_POLICY = "sni_policy";
	//OEM名称
	public static final String KEY_OEM_NAME = "oem_name";
	//配置项
	public String app_identify = ""; //应用标识符
	public String vpn_host = ""; //VPN服务地址(域名或IP)
	public int vpn_port = 443;   //VPN服务端口号
	public String vpn_sni = "";  //VPN服务地址SNI信息(域名或IP)
	public boolean vpn_ip_fixed = false;  //VPN IP是否固定
	public String auth_server = ""; //优先使用的资源名称
	public String auth_emark = "";  //主资源名称
	public int auth_mode = 0;  //认证方式
	public boolean auth_autologin = false;  //是否开启自动登录
	public String auth_username = "";
	public String auth_password = "";
	public String sdcard_pin = "";
	public String auth_sign_method = "";
	/**
	 * The "{}" default survives only on instances not built by parse, such as the one load falls
	 * back to; parse sets "" when app_policy is absent.
	 */
	public String app_policy = "{}";
	public boolean sky_mobile = false;
	public String oem_name = "";
	/**
	 * Filled by parse with every property whose key starts with "extra_", stored under the full
	 * key name.
	 */
	public SPLiteBundle extras = new SPLiteBundle(); //扩展配置
	
	/**
	 * Set once by load and never cleared, so a failed first load leaves the default instance in
	 * place for every later call.
	 */
	private static SPortalConf _instance = null;
	//加载SPortal的配置信息
	public static synchronized SPortalConf load(Context context) {
		if(null == _instance) {
			try {
				Properties conf = new Properties();
				String text = SPFileUtil.readAssetsText(context, "sportal.conf");
				//非明文配置时先解密
				if(text.indexOf("vpn_host=") == -1)
					text = SPTripleDes.decrypt(text);
				byte[] data = text.getBytes(); 
				// Reading through a UTF-8 reader keeps non-ASCII property values intact.
				conf.load(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8")); 
				_instance = parse(conf);
			} catch (Exception e) {
				// Any exception, whether from reading, decrypting or parsing, yields a default
				// instance that is then cached, so load never returns null.
				_instance = new SPortalConf();
			}
		}
		return _instance;
	}
	
	/**
	 * Returns null only for a null argument.
	 */
	public static SPortalConf parse(Properties conf) {
		if(null != conf) {
			SPortalConf cfg = new SPortalConf();
			cfg.app_identify = conf.getProperty(KEY_APP_IDENTIFY, "").trim();
			cfg.vpn_host = conf.getProperty(KEY_VPN_HOST, "").trim();
			cfg.vpn_port = SPStringUtil.propOptInt(conf, KEY_VPN_PORT, 443);
			cfg.vpn_sni = conf.getProperty(KEY_VPN_SNI, "").trim();
			cfg.auth_emark = conf.getProperty(KEY_AUTH_EMARK, "").trim();
			// Only the exact text "1" after trimming sets vpn_ip_fixed; "true" or "2" do not.
			cfg.vpn_ip_fixed = conf.getProperty(KEY_VPN_IP_FIXED, "").trim().equals("1");
			// An empty SNI falls back to auth_emark, not to vpn_host.
			if(TextUtils.isEmpty(cfg.vpn_sni))
				cfg.vpn_sni = cfg.auth_emark;
			cfg.auth_server = conf.getProperty(KEY_AUTH_NAME, "").trim();
			// auth_name wins, and auth_server is read only when auth_name is missing or blank.
			if(cfg.auth_server.length() < 1)
				cfg.auth_server = conf.getProperty(KEY_AUTH_SERVER, "").trim();
			cfg.auth_mode = SPStringUtil.propOptInt(conf, KEY_AUTH_MODE, 0);
			cfg.auth_autologin = (0 != SPStringUtil.propOptInt(conf, KEY_AUTH_AUTOLOGIN, 0));
			cfg.auth_username = conf.getProperty(KEY_AUTH_USERNAME, "").trim();
			cfg.sky_mobile = 0 != SPStringUtil.propOptInt(conf, KEY_SKY_MOBILE, 0);
			// 未配置用户名时使用证书及证书密码
			if(TextUtils.isEmpty(cfg.auth_username)) {
				cfg.auth_username = conf.getProperty(KEY_AUTH_CERT, "").trim();
				cfg.auth_password = conf.getProperty(KEY_AUTH_CERT_PASS, "");
			} else { //其它认证模式
				cfg.auth_password = conf.getProperty(KEY_AUTH_PASSWORD, "");
			}
			cfg.sdcard_pin = conf.getProperty(KEY_SDCARD_PIN, "").trim();
			cfg.auth_sign_method = conf.getProperty(KEY_AUTH_SIGN_METHOD, "").trim();
			cfg.app_policy = conf.getProperty(KEY_APP_POLICY, "").trim();
			// Text not wrapped in braces is treated as Base64: "{"a":1}" is kept as is, while
			// other non-empty text is decoded. If decoding throws, the original text stays.
			if(!TextUtils.isEmpty(cfg.app_policy) && (!cfg.app_policy.startsWith("{") || !cfg.app_policy.endsWith("}"))) {
				try {
					cfg.app_policy = new String(Base64.decode(cfg.app_policy, Base64.NO_WRAP));
					PLog.i("sportal.conf policy: %s", cfg.app_policy);
				} catch (Exception e) {}
			}			
			// There is no default here, so oem_name is null when the key is absent.
			cfg.oem_name = conf.getProperty(KEY_OEM_NAME);
			for(Object key : conf.keySet()) {
				String keyname = key.toString();
				// Values are trimmed and stored under their full key, prefix included.
				if(keyname.startsWith("extra_")) {
					cfg.extras.put(keyname, conf.getProperty(keyname, "").trim());
				}
			}
			return cfg;
		} else {
			return null;
		}
	}
	
	/**
	 * Prints a subset of fields for logging; vpn_sni, vpn_ip_fixed, sky_mobile and extras are left
	 * out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SPortalConf[");
		sb.append("app_idname=").append(this.app_identify);
		sb.append(", vpn_host=").append(this.vpn_host);
		sb.append(", vpn_port=").append(this.vpn_port);
		sb.append(", auth_emark=").append(this.auth_emark);
		sb.append(", auth_server=").append(this.auth_server);
		sb.append(", auth_mode=").append(this.auth_mode);
		sb.append(", auth_autologin=").append(this.auth_autologin);
		sb.append(", auth_username=").append(this.vpn_host);
		sb.append(", auth_password=").append(this.vpn_host);
		sb.append(", sdcard_pin=").append(this.sdcard_pin);
		sb.append(", auth_sign_method=").append(this.auth_sign_method);
		sb.append(", app_policy=").append(this.app_policy);
		sb.append(", oem_name=").append(this.oem_name);
		sb.append("]");
		return sb.toString();
	}
	
}
