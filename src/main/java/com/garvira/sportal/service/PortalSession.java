/*
 * Holds the app's single portal login session and pushes it into the native layer through
 * SPLibBridge. The session covers the VPN gateway address (static), credentials, auth server, user
 * info and user data. instance creates the session once, and init loads the config and, when the
 * app build time matches, restores state from private files. resetSessionData then sends user
 * properties, service lists and IP hosts to the native side, or clears it when there is no user
 * id. setLogin and setUserdata update and re-push the state, and cleanup stops NC, logs out and
 * deletes the cache files.
 */
package com.garvira.sportal.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.utils.SPTripleDes;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPOnlineInfo;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPProxyServerOption;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class PortalSession {

	/**
	 * Sent with SPLibBridge.setBypass each time resetSessionData runs for a logged-in user.
	 */
	public static List<String>              bypassPkgNames = new ArrayList<String>();
	public static List<SPInetAddress>      bypassAddresses = new ArrayList<SPInetAddress>();
	/**
	 * When set, resetSessionData sends net_hook_enable and vspace_enable as "0" whatever the user
	 * data says.
	 */
	public static AtomicBoolean                hookDisabled = new AtomicBoolean(false);
	/**
	 * Replaced in init by the value from SPNetUtil.getWifiMac.
	 */
	public static String                             hwaddr = "00-00-00-00-00-00";

	public static SPProxyServerOption proxyServerOption = new SPProxyServerOption();
	
	/**
	 * When true, persist deletes the four cache files instead of writing or reading them.
	 */
	public static boolean disablePersist = false;

	/**
	 * Static gateway settings, shared by every caller; set from the config, from the restored
	 * login file or through setVpnAddress.
	 */
	private static String             vpn_host = "";
	private static int                vpn_port = 443;
	private static String              vpn_sni = "";
	private static boolean        vpn_ip_fixed = false;

	public String     username = "";
	public String     password = "";
	public SPPortalInfo portalInfo = new SPPortalInfo();
	public SPAuthServerInfo authsvr = new SPAuthServerInfo();
	public String     app_identify = "";
	public GatewayReq loginBrokerReq = null;

	private SPUserInfo      _me = new SPUserInfo();
	private SPUserDataInfo  _userdata = new SPUserDataInfo();

	private IPHostCacheDoer  _iphostCache;

	private Context                 _context;
	private  SPLiteBundle           _loginExtras;

/* Persist Session Data. */
	private static final String CACHE_LOGIN    = "sp_cache_login";
	/**
	 * These names and CACHE_LOGIN are private files; init deletes all four when the stored build
	 * time differs from the current one.
	 */
	private static final String CACHE_AUTHSVR  = "sp_cache_authsvr";
	private static final String CACHE_ME       = "sp_cache_me";
	private static final String CACHE_USERDAT  = "sp_cache_userdata";

	private static PortalSession _instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance. The first non-null
	 * context is kept.
	 */
	public static synchronized PortalSession instance(Context ctx) {
		// On an existing instance init only has an effect if the session was created with a null
		// context, because init returns once _context is set.
		if (null != _instance) _instance.init(ctx);
		return (null != _instance) ? _instance : (_instance = new PortalSession(ctx));
	}

	/**
	 * On the first call init has already run resetSessionData, so the native layer receives the
	 * same data twice.
	 */
	public static PortalSession  restore(Context ctx) {
		PortalSession session = instance(ctx);
		session.resetSessionData();
		return session;
	}

	private PortalSession(Context ctx) {
		// An empty host with force off returns at once, so this leaves the static VPN fields as
		// they are and makes no native call.
		setVpnAddress("", 443, null);   /// Initialize Gateway information

		// A private cache that is used only through direct flushCache calls; it is not registered
		// with SPIntentService.
		_iphostCache = new IPHostCacheDoer();
		loginBrokerReq = null;

		init(ctx);
	}
	
	private void init(Context ctx) {
		// Only the application context is kept, and a second init is a no-op.
		if ((null == ctx) || (null != _context)) return;
		
		_context = ctx.getApplicationContext();

		SPNetUtil.isNetworkAvailable(_context);
		hwaddr = SPNetUtil.getWifiMac(_context);

		SPDeviceUtil.getDeviceInfo(_context);

		long pkgtime = SPSystemUtil.getAppPackTime(_context);
		SharedPreferences sp = _context.getSharedPreferences("sportal", Context.MODE_PRIVATE);
		// The stored time defaults to 0, so on a first run with a positive build time the values
		// differ and all caches are deleted. Only an equal, positive time restores them. The new
		// time is written by the next persist.
		long _pkg_time = sp.getLong("app_build_time", 0);
		if (_pkg_time != pkgtime) {
			SPFileUtil.deletePrivateFile(_context, CACHE_LOGIN);
			SPFileUtil.deletePrivateFile(_context, CACHE_AUTHSVR);
			SPFileUtil.deletePrivateFile(_context, CACHE_ME);
			SPFileUtil.deletePrivateFile(_context, CACHE_USERDAT);
		} else {
			if (pkgtime > 0) {
				persist(false);
			}
		}

		// A config host overrides the restored one, but a config port of 443 keeps the current
		// port, e.g. a restored 8443 stays 8443. The native call here bypasses setVpnAddress.
		SPortalConf config = SPortalConf.load(_context);
		app_identify = config.app_identify;
		if (!TextUtils.isEmpty(config.vpn_host)) {
			vpn_host = config.vpn_host;
			if (config.vpn_port != 443) {
				vpn_port = config.vpn_port;
			}
			vpn_sni  = config.vpn_sni;
			vpn_ip_fixed = config.vpn_ip_fixed;
			SPLibBridge.setVpnAddress(vpn_host, vpn_port, vpn_sni, vpn_ip_fixed);
		}

		resetSessionData();
		return;
	}

	public static String vpnHost() { return vpn_host; }
	public static int    vpnPort() { return vpn_port; }
	public static String vpnSNI()  { return vpn_sni; }

	public boolean isLogin() {
		return _me.uid > 0;
	}

	public static void setVpnAddress(String host, int port, String sni) {
		setVpnAddress(host, port, sni, false);
	}

	public static void setVpnAddress(String host, int port, String sni, boolean force) {
		setVpnAddress(host, port, sni, force, false);
	}

	/**
	 * An invalid host or port, or an unchanged host, port and SNI, returns unless force is set.
	 * With force it re-sends the stored values, not the arguments: force with host "" resends the
	 * current host and port. Otherwise the new values are stored and sent. The fixed flag goes
	 * only to the native call and does not change vpn_ip_fixed.
	 */
	public static void setVpnAddress(String host, int port, String sni, boolean force, boolean fixed) {
		if ((port <= 0) || TextUtils.isEmpty(host)) {
			if (!force) return;
		} else if (SPStringUtil.equals(vpn_host, host) && vpn_port == port 
				&& SPStringUtil.equals(vpn_sni, sni)) {
			if (!force) return;
		} else {			
			vpn_host = (TextUtils.isEmpty(host) ? "" : host);
			vpn_port = port;
			vpn_sni  = sni;
		}

		SPLibBridge.setVpnAddress(vpn_host, vpn_port, vpn_sni, fixed);
		return;
	}

	public void setLogin(SPUserInfo userinfo, SPLiteBundle extras) {
		loginBrokerReq = null;
		// A non-null user is copied into _me and its extras are kept for makeLoginJSon, without
		// re-pushing to native. Null clears the user info and lists and pushes the empty state.
		// Both paths persist.
		if (null != userinfo) {
			_loginExtras = (null != extras) ? extras : new SPLiteBundle();
			_me.copyFrom(userinfo);
		} else {
			_me.copyFrom(new SPUserInfo());
			_userdata.iphosts.clear();
			_userdata.proxySvcList.clear();
			_userdata.ncSvcList.clear();
			resetSessionData();
		}

		persist(true);
		return;
	}

	public SPUserInfo me() {
		return _me;
	}

	public SPUserDataInfo userdata() {
		return _userdata;
	}

	public void setUserdata(SPUserDataInfo data) {
		_userdata = (null != data) ? data : new SPUserDataInfo();
		// Takes the fixed-IP flag from portalInfo so the next persist stores it, then re-pushes
		// everything to native.
		vpn_ip_fixed = portalInfo.vpnIPFixed;

		resetSessionData();

		return;
	}

	public boolean isTunnelEnable() {
		return SPLibBridge.isTunnelEnabled();
	}

	public boolean setTunnelEnable(boolean b) {
		// Returns the requested value, not the native result. The NC service follows the native
		// result, and only when package NC is enabled and NC services exist.
		boolean start = SPLibBridge.setTunnelEnabled(b);
    if (_userdata.policy.pkgappNCEnable && _userdata.ncSvcList.size() > 0)    /// Start or stop NC service
    	SPNCServiceManagement.startOrStopNC(_context, start, true, true);
		return b;
	}

	public SPOnlineInfo onlineInfo() {
		if (isLogin()) {
			SPOnlineInfo info = new SPOnlineInfo();
			info.vpn_host = vpnHost();
			info.vpn_port = vpnPort();
			info.auth_server = authsvr.name;
			info.uid = _userdata.uid;
			info.username = username;
			// Extra values are copied as strings and null values are skipped; without a login the
			// method returns null.
			if (null != _me.extra) {
				Iterator<String> key = _me.extra.keys();
				while (key.hasNext()) {
					String k = key.next();
					Object v = _me.extra.opt(k);

					if (null == v) continue;
					info.extra.put(k, v.toString());
				}
			}

			return info;
		}
		return null;
	}

	public void resetSessionData() {
    // Proxy services come before NC services in the merged list. Without a user id, native user
    // data is cleared on a new background thread.
    if (_me.uid > 0) {
			Properties usrinfo = new Properties(); 
			usrinfo.put("eid",       String.valueOf(_me.eid));
			usrinfo.put("username",  _me.username);
			usrinfo.put("auth_type", String.valueOf(_me.authsvr.sub_type));
			usrinfo.put("ticket",    _me.ticketstr);

			// When the user carries no auth JSON, one is built from the stored credentials and
			// login extras.
			if (TextUtils.isEmpty(_me.authJStr)) {
				usrinfo.put("login_json",  makeLoginJSon());
			} else {
				usrinfo.put("login_json", _me.authJStr);
			}

			// Inverted flag: noBlockHeaderEnabled true sends "0".
			usrinfo.put("tunnel_block_tlv", _userdata.noBlockHeaderEnabled ? "0" : "1");
			usrinfo.put("sslsmx_cipher", _userdata.smxAlgCipher);
			if (hookDisabled.get()) {
				usrinfo.put("net_hook_enable", "0");
				usrinfo.put("vspace_enable", "0");
			} else {
				usrinfo.put("net_hook_enable", _userdata.proxySvcList.size() > 0 ? "1" : "0"); /// Disable "net_hook" if proxySvcList empty...
				usrinfo.put("vspace_enable",   _userdata.policy.vspaceEnable ? "1" : "0");
			}
			usrinfo.put("proto_version", _userdata.proto_version);

			SPLibBridge.setBypass(bypassAddresses, bypassPkgNames);
			List<SPServiceInfo> svcList = new ArrayList<SPServiceInfo>();
			svcList.addAll(_userdata.proxySvcList);
			svcList.addAll(_userdata.ncSvcList);
			SPLibBridge.setUserData(_me.uid, usrinfo, svcList, _userdata.iphosts, _userdata.policy, _userdata.loads, proxyServerOption);

	    // Runs after the native push, with the same iphosts list.
	    flushIPHost();
		} else {
			new Thread() {
				@Override
		    public void run() {
					SPLibBridge.setUserData(0, null, null, null, null, null, null);
					return;
				}				
			}.start();
		}
	}

	public String makeLoginJSon() {
		if (_me.uid > 0)
			return LoginReq.makeLoginJSon(authsvr.id, authsvr.sub_id, authsvr.sub_type, username, password, vpn_host, true, _me.ticketstr, _loginExtras);
		return "";
	}
	
	public void flushIPHost() {
			_iphostCache.flushCache(_userdata.iphosts); 
	}

	public void cleanup() {
    // setLogin(null, null) writes the empty state to the cache files, and deletePersistence then
    // removes them.
    SPNCServiceManagement.stopNC(_context);
    setLogin(null, null);
    deletePersistence();
	}

	private void deletePersistence() {
		// Any exception is ignored, so cleanup continues.
		try {
			_context.deleteFile(CACHE_LOGIN);
			_context.deleteFile(CACHE_AUTHSVR);
			_context.deleteFile(CACHE_ME);
			_context.deleteFile(CACHE_USERDAT);
		} catch (Exception e) {}
	}

	private void persist(boolean store) {
		// Does nothing until init has set a context.
		if (null == _context) return;
		if (disablePersist) { deletePersistence(); return; }

		if (store) {
			Properties login = new Properties();
			login.put("vpn_host", vpn_host);
			// The port is stored as an Integer object, not a string; the restore path reads it
			// through SPStringUtil.propOptInt with default 443.
			login.put("vpn_port", vpn_port);
			login.put("vpn_sni", SPStringUtil.opt(vpn_sni));
			login.put("vpn_ip_fixed", vpn_ip_fixed ? "1" : "0");

			// Username and password are stored only in SPTripleDes-encrypted form.
			login.put("username", SPTripleDes.encrypt(username));
			login.put("password", SPTripleDes.encrypt(password));
			SPFileUtil.writeObject(_context, CACHE_LOGIN, login);
			SPFileUtil.writeObject(_context, CACHE_AUTHSVR, authsvr);

			JSONObject extra = _me.extra;
			_me.extra = null;     /// dont persist _me.extra...
			SPFileUtil.writeObject(_context, CACHE_ME, _me);
			// Puts extra back right after the write, so the in-memory user keeps it.
			_me.extra = extra;

			SPFileUtil.writeObject(_context, CACHE_USERDAT, _userdata);
		} else {
			// A missing login file yields empty Properties, so the defaults apply: empty host,
			// port 443, SNI "" and not fixed.
			Properties login = (Properties)SPFileUtil.readObject(_context, CACHE_LOGIN);
			if (null == login)
				login = new Properties();
			vpn_host = login.getProperty("vpn_host", "");
			vpn_port = SPStringUtil.propOptInt(login, "vpn_port", 443);
			vpn_sni   = login.getProperty("vpn_sni", "");

			vpn_ip_fixed = login.getProperty("vpn_ip_fixed", "").equals("1");

			SPLibBridge.setVpnAddress(vpn_host, vpn_port, vpn_sni, vpn_ip_fixed);
			username = SPTripleDes.decrypt(login.getProperty("username", ""));
			password = SPTripleDes.decrypt(login.getProperty("password", ""));

			// A missing file gives a new default object, here and for the user and user data
			// below.
			authsvr = (SPAuthServerInfo)SPFileUtil.readObject(_context, CACHE_AUTHSVR);
			if (null == authsvr)
				authsvr = new SPAuthServerInfo();

			_me = (SPUserInfo)SPFileUtil.readObject(_context, CACHE_ME);
			if (null == _me)
				_me = new SPUserInfo();
			// The restored user shares the same auth server object as the session.
			_me.authsvr = authsvr;

			SPUserDataInfo userdata = (SPUserDataInfo)SPFileUtil.readObject(_context, CACHE_USERDAT);
			if (null == userdata)
				userdata = new SPUserDataInfo();	
			// This also pushes the restored data to the native layer through resetSessionData. The
			// portal info is still a default here, so it takes the restored fixed-IP flag first.
			portalInfo.vpnIPFixed = vpn_ip_fixed;
			setUserdata(userdata);
		}

		// Records the build time after every store or restore, so the next init restores instead
		// of deleting; this step is skipped when disablePersist returns early.
		SharedPreferences sp = _context.getSharedPreferences("sportal", Context.MODE_PRIVATE);
		sp.edit().putLong("app_build_time", SPSystemUtil.getAppPackTime(_context))
		         .apply();
	}

}
