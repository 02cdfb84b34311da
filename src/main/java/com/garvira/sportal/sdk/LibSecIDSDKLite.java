/*
 * Drives a separate companion app to log in, log out, generate tokens, authorize apps and fetch
 * auth codes; the app's package is chosen at runtime from an OEM name or two built-in names. The
 * interactive path packs the arguments into a Bundle, adds the command, time and caller package,
 * and starts the app's main activity for a result; it returns 0 or an ERR_SECID_* code, and the
 * reply arrives in the caller's onActivityResult under a REQUEST_CODE_* value. The silent path
 * calls the app's content provider on a background thread, using the command as the method name.
 * It reports errcode, errmsg and the reply Bundle to an OnLibSecIDSDKCallback on the main thread.
 * Public launch entry points store an application context in mContext before building a request,
 * because the auth-code builder reads it.
 */
package com.garvira.sportal.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.secid.SPSecIDClient;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class LibSecIDSDKLite {
	public static final String SECID_PACKAGE_NAME_NEW = "com.esg360.id";


	public static final String SECID_PACKAGE_NAME_OLD = "com.garvira.secid";
	private static final String SECID_MAIN_ACTIVITY = "com.garvira.secid.activity.HomeActivity";


	/**
	 * Request codes passed to startActivityForResult; callers tell replies apart by them in
	 * onActivityResult, so they must stay distinct.
	 */
	public static final int REQUEST_CODE_LOGIN = 36021;
	public static final int REQUEST_CODE_LOGOUT = 36022;
	public static final int REQUEST_CODE_AUTH_APP = 36023;
    public static final int REQUEST_CODE_GEN_TOKEN = 36024;
    public static final int REQUEST_CODE_GET_AUTHCODE = 36025;

	/**
	 * Command names sent under KEY_REQUEST_CMD; silentInvoke also passes the command as the
	 * ContentResolver.call method name.
	 */
	private static final String REQUEST_CMD_LOGIN = "login";
	private static final String REQUEST_CMD_LOGOUT = "logout";

	public static final String REQUEST_CMD_AUTH_APP     = "authorize_app";
    public static final String REQUEST_CMD_GEN_TOKEN    = "generate_token";
    public static final String REQUEST_CMD_GET_AUTHCODE = "get_authcode";


	/**
	 * Keys read from the provider's reply Bundle in silentInvoke; a missing errcode counts as 0.
	 */
	public static final String KEY_SECID_ERRCODE= "secid_errcode";
	public static final String KEY_SECID_ERRMSG = "secid_errmsg";

	public static final String KEY_TOTP_TOKEN = "totp_token";
	public static final String KEY_TOTP_EXPIRES = "totp_expires";


	/**
	 * Every request path writes these keys. KEY_REQUEST_TIME is a long extra on launches but a
	 * decimal string on silent calls.
	 */
	public static final String KEY_REQUEST_CMD = "secid_requset_cmd";
	public static final String KEY_REQUEST_TIME = "secid_request_time";

	public static final String KEY_REQUEST_PKGNAME 	= "secid_requset_pkgname";

	public static final String KEY_SECID_APP_PKGNAME = "secid_app_pkgname";
	public static final String KEY_SECID_APP_SIGHASH = "secid_app_sighash";
    public static final String KEY_SECID_POPUP       = "secid_popup";

    public static final String KEY_SECID_HOST       = "secid_svr_host";
    public static final String KEY_SECID_PORT       = "secid_svr_port";
    public static final String KEY_SECID_USERNAME   = "secid_username";
    public static final String KEY_SECID_PASSWORD   = "secid_password";
    /**
     * Same string as KEY_TOTP_TOKEN, just as KEY_SECID_TOTP_EXPIRES below matches
     * KEY_TOTP_EXPIRES, so each pair names one key.
     */
    public static final String KEY_SECID_TOTP_TOKEN   = "totp_token";

    public static final String KEY_SECID_TOTP_EXPIRES   = "totp_expires";

    public static final String KEY_SECID_VERIFY_CODE   = "secid_verify_code";
    public static final String KEY_SECID_APP_QRCODE = "secid_app_qrcode";
    public static final String KEY_SECID_APP_UNAME = "secid_app_uname";
    public static final String KEY_SECID_APP_PASSW = "secid_app_passw";

    public static final String KEY_SECID_AUTHCODE     = "secid_authcode";
    public static final String KEY_SECID_AUTHCODE_TTL = "secid_authcode_ttl";
    public static final String KEY_SECID_AUTHCODE_JSONARRAY = "secid_authcode_jsonarray"; // 获取一批authcode时

	/**
	 * Returned by launchSecID and reported through callbacks; 0 means the launch or provider call
	 * went through.
	 */
	public static final int ERR_SECID_LAUNCH_FAILED = 0x0F000201;
    public static final int ERR_SECID_NOT_INSTALLED = 0x0F000202;
    public static final int ERR_SECID_UNKOWN = 0x0F000203;

	/**
	 * With no OEM name set, this is true if either built-in package is installed. With an OEM name
	 * set, only that package counts, even when a built-in one is present. secidPkgName falls back
	 * further, so the two can disagree when the OEM app is missing.
	 */
	private static boolean secIDInstalled(Context context) {
        if(TextUtils.isEmpty(secid_oem_package_name)){
            return secIDInstalled(context, SECID_PACKAGE_NAME_NEW) ||
                   secIDInstalled(context, SECID_PACKAGE_NAME_OLD);
        }else{
            return secIDInstalled(context, secid_oem_package_name);
        }
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, and that exception is the
	 * only "not installed" signal used here.
	 */
	private static boolean secIDInstalled(Context context, String pkg_name) {
		try {
			PackageManager pkgmgr = context.getPackageManager();
			pkgmgr.getPackageInfo(pkg_name, PackageManager.GET_ACTIVITIES);

			return true;
		}
		catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static boolean secIDRunning(Context context) {
		Uri uri = Uri.parse("content://"+getSecidProviderName(context));

		try {
			context.getContentResolver().call(uri, "probe", null, null);
		}
		catch(IllegalArgumentException ex) {
			if ( ex.getMessage().startsWith("Unknown URI content://"))
				return false;
		}

		return true;
	}

	/**
	 * Returns 0 once the activity was started, otherwise an ERR_SECID_* code. When reqObj is a
	 * fragment, it starts the activity itself, so its own onActivityResult receives requestCode.
	 */
	private static int launchSecID(Object reqObj, String cmd, Bundle data, int requestCode) {
		// The instanceof test forces the support Fragment class to load; if the support library is
		// absent this throws and hasv4 becomes false. The later support branches are then skipped
		// by the && short-circuit.
		boolean hasv4 = true;
		try {
			// 检查support v4库是否可用
			if ( reqObj instanceof android.support.v4.app.Fragment ) {
			}
		}
		catch(Throwable ex) {
			hasv4 = false;
		}
		Activity activity = null;

		String secid_pkg_name = "";
		// The host Activity is needed for the package manager and caller package name. Any other
		// object, including a plain Context, returns ERR_SECID_LAUNCH_FAILED at once.
		if ( reqObj instanceof Activity ) {
			activity = (Activity)reqObj;
		}
		else if ( reqObj instanceof android.app.Fragment ) {
			activity = ((android.app.Fragment)reqObj).getActivity();
		}
		else if ( hasv4 && reqObj instanceof android.support.v4.app.Fragment) {
			activity = ((android.support.v4.app.Fragment)reqObj).getActivity();
		}
		else {
			return ERR_SECID_LAUNCH_FAILED;
		}

		try {
			// secidPkgName falls back to the new name even when nothing is installed;
			// resolveActivity then returns null and the result is ERR_SECID_LAUNCH_FAILED, not
			// ERR_SECID_NOT_INSTALLED.
			secid_pkg_name = secidPkgName(activity);
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName(secid_pkg_name, SECID_MAIN_ACTIVITY));

			if ( activity.getPackageManager().resolveActivity(intent, 0) == null)
				return ERR_SECID_LAUNCH_FAILED;

			// Caller extras go in first, so the command, time and package-name extras written
			// after them win on a key clash.
			if ( null!=data )
				intent.putExtras(data);
			intent.putExtra(KEY_REQUEST_CMD, cmd);
			intent.putExtra(KEY_REQUEST_TIME, System.currentTimeMillis());

			intent.putExtra("package_name", activity.getPackageName());
			intent.putExtra(KEY_REQUEST_PKGNAME, activity.getPackageName());
			if ( reqObj instanceof android.app.Fragment )
				((android.app.Fragment)reqObj).startActivityForResult(intent, requestCode);
			else if ( hasv4 && reqObj instanceof android.support.v4.app.Fragment )
				((android.support.v4.app.Fragment)reqObj).startActivityForResult(intent, requestCode);
			else
				activity.startActivityForResult(intent, requestCode);
			return 0;
		}
		catch(Exception e) {
            // Any exception while building or starting the Intent is classified by a fresh install
            // check: launch failed if the app is present, not installed otherwise.
            return secIDInstalled(activity) ? ERR_SECID_LAUNCH_FAILED : ERR_SECID_NOT_INSTALLED;
        }
	}

	/**
	 * A null value is stored as "", so the key is present with a string value.
	 */
	private static void putBundleStr(Bundle bundle, String key, String val) {
		bundle.putString(key, null!=val ? val : "");
	}

    /**
     * Ports are sent as strings, and a non-positive value takes defval: 8443 gives "8443", while 0
     * or -1 give "" with the defval the callers pass.
     */
    private static void putBundleInt(Bundle bundle, String key, int val, String defval) {
        bundle.putString(key, val>0 ? String.valueOf(val) : defval);
    }

    /**
     * Builds user@host:port with null parts as "" and a non-positive port as 443, e.g. ("h", 0,
     * "u") gives "u@h:443".
     */
    private static String formatUserID(String svr_host, int svr_port, String username) {
        return String.format(Locale.ENGLISH, "%s@%s:%d",
                null!=username ? username : "",
                null!=svr_host ? svr_host : "",
                svr_port > 0 ? svr_port :443);
    }

    /**
     * The popup flag travels as the string "1" or "0".
     */
    private static int generateTokenImpl(Object reqObj, String svr_host, int svr_port, String username, boolean popup) {
        Bundle data = new Bundle();
        putBundleStr(data, KEY_SECID_HOST, svr_host);
        putBundleInt(data, KEY_SECID_PORT, svr_port, "");
        putBundleStr(data, KEY_SECID_USERNAME, username);
        putBundleStr(data, KEY_SECID_POPUP, popup?"1":"0");

        return launchSecID(reqObj, REQUEST_CMD_GEN_TOKEN, data, REQUEST_CODE_GEN_TOKEN);
    }

    /**
     * Carries the server, the account and the app's QR code, name and password; each null becomes
     * "".
     */
    private static int authorizeAppImpl(Object reqObj, String svr_host, int svr_port, String username, String qrcode, String app_uname, String app_passw) {
        Bundle data = new Bundle();
        putBundleStr(data, KEY_SECID_HOST, svr_host);
        putBundleInt(data, KEY_SECID_PORT, svr_port, "");
        putBundleStr(data, KEY_SECID_USERNAME, username);

        putBundleStr(data, KEY_SECID_APP_QRCODE, qrcode);
        putBundleStr(data, KEY_SECID_APP_UNAME, app_uname);
        putBundleStr(data, KEY_SECID_APP_PASSW, app_passw);

        return launchSecID(reqObj, REQUEST_CMD_AUTH_APP, data, REQUEST_CODE_AUTH_APP);
    }

    /**
     * Reads the static mContext to fetch pkgname's signature, which SPStringUtil.md5 hashes into
     * KEY_SECID_APP_SIGHASH. mContext must therefore be set first, and each public caller sets it.
     */
    private static int getLaunchAuthCodeImpl(Object reqObj, String svr_host, int svr_port, String username, String pkgname, boolean popup) {
        Bundle data = new Bundle();
        putBundleStr(data, KEY_SECID_HOST, svr_host);
        putBundleInt(data, KEY_SECID_PORT, svr_port, "");
        putBundleStr(data, KEY_SECID_USERNAME, username);

        putBundleStr(data, KEY_SECID_APP_PKGNAME, pkgname);
        putBundleStr(data, KEY_SECID_APP_SIGHASH, SPStringUtil.md5(SPSystemUtil.getSignature(mContext, pkgname)));
        putBundleStr(data, KEY_SECID_POPUP, popup?"1":"0");

        return launchSecID(reqObj, REQUEST_CMD_GET_AUTHCODE, data, REQUEST_CODE_GET_AUTHCODE);
    }

    /**
     * Empty means no OEM package, and secidPkgName then chooses between the new and old names.
     */
    public static String secid_oem_package_name = "";
    /**
     * Application context stored by each public launch entry point; as a static field, concurrent
     * calls overwrite each other's value.
     */
    private static Context mContext = null;

	/**
	 * The password goes into the launch Intent extras, next to an empty verify code.
	 */
	public static int login(Activity activity, String svr_host, int svr_port, String username, String password) {
        mContext = activity.getApplicationContext();

        Bundle data = new Bundle();
        putBundleStr(data, KEY_SECID_HOST, svr_host);
        putBundleInt(data, KEY_SECID_PORT, svr_port, "");
        putBundleStr(data, KEY_SECID_USERNAME, username);
        putBundleStr(data, KEY_SECID_PASSWORD, password);
        putBundleStr(data, KEY_SECID_VERIFY_CODE, "");

        return launchSecID(activity, REQUEST_CMD_LOGIN, data, REQUEST_CODE_LOGIN);
	}

	/**
	 * Logout sends no password, only the server and username.
	 */
	public static int logout(Activity activity, String svr_host, int svr_port, String username) {
        mContext = activity.getApplicationContext();

        Bundle data = new Bundle();
        putBundleStr(data, KEY_SECID_HOST, svr_host);
        putBundleInt(data, KEY_SECID_PORT, svr_port, "");
        putBundleStr(data, KEY_SECID_USERNAME, username);

        return launchSecID(activity, REQUEST_CMD_LOGOUT, data, REQUEST_CODE_LOGOUT);
	}

	public static int generateToken(Activity activity, String svr_host, int svr_port, String username, boolean popup) {
        mContext = activity.getApplicationContext();
        return generateTokenImpl(activity, svr_host, svr_port, username, popup);
	}

    /**
     * Fragment overloads dereference getActivity(), so a detached fragment throws
     * NullPointerException before any launch.
     */
    public static int generateToken(android.app.Fragment fragment, String svr_host, int svr_port, String username, boolean popup) {
        mContext = fragment.getActivity().getApplicationContext();
        return generateTokenImpl(fragment, svr_host, svr_port, username, popup);
    }

    public static int generateToken(android.support.v4.app.Fragment fragment, String svr_host, int svr_port, String username, boolean popup) {
        mContext = fragment.getActivity().getApplicationContext();
        return generateTokenImpl(fragment, svr_host, svr_port, username, popup);
    }

    public static int authorizeApp(android.app.Fragment fragment, String svr_host, int svr_port, String username, String qrcode, String app_uname, String app_passw) {
        mContext = fragment.getActivity().getApplicationContext();
        return authorizeAppImpl(fragment, svr_host, svr_port, username, qrcode, app_uname, app_passw);
    }

    public static int authorizeApp(android.support.v4.app.Fragment fragment, String svr_host, int svr_port, String username, String qrcode, String app_uname, String app_passw) {
        mContext = fragment.getActivity().getApplicationContext();
        return authorizeAppImpl(fragment, svr_host, svr_port, username, qrcode, app_uname, app_passw);
    }

    public static int authorizeApp(Activity activity, String svr_host, int svr_port, String username, String qrcode, String app_uname, String app_passw) {
        mContext = activity.getApplicationContext();
        return authorizeAppImpl(activity, svr_host, svr_port, username, qrcode, app_uname, app_passw);
    }

    // 获取authcode
    // pkgname 需要进行认证的应用包名
    // popup   是否马上弹出界面
    public static int getLaunchAuthCode(android.app.Fragment fragment, String svr_host, int svr_port, String username, String pkgname, boolean popup) {
        mContext = fragment.getActivity().getApplicationContext();
        return getLaunchAuthCodeImpl(fragment, svr_host, svr_port, username, pkgname, popup);
    }

    public static int getLaunchAuthCode(android.support.v4.app.Fragment fragment, String svr_host, int svr_port, String username, String pkgname, boolean popup) {
        mContext = fragment.getActivity().getApplicationContext();
        return getLaunchAuthCodeImpl(fragment, svr_host, svr_port, username, pkgname, popup);
    }

    public static int getLaunchAuthCode(Activity activity, String svr_host, int svr_port, String username, String pkgname, boolean popup) {
        mContext = activity.getApplicationContext();
        return getLaunchAuthCodeImpl(activity, svr_host, svr_port, username, pkgname, popup);
    }

    /**
     * 获取多个authcode, 包名以JSON数组传递
     */
    public static int getAuthCode(Context context, String svr_host, int svr_port, String username, ArrayList<String> pkg_names, boolean popup) {
        // The package list becomes a JSON array string, e.g. [a, b] gives ["a","b"], and a null or
        // empty list sends "". launchSecID accepts only an Activity or fragment, so any other
        // Context yields ERR_SECID_LAUNCH_FAILED.
        String packageNames = "";

        mContext = context.getApplicationContext();

        if (pkg_names != null && pkg_names.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (String pName : pkg_names) {
                jsonArray.put(pName);
            }

            packageNames = jsonArray.toString();
        }

        return getLaunchAuthCodeImpl(context, svr_host, svr_port, username, packageNames, popup);
    }

    /**
     * Stores the OEM name that secidPkgName and secIDInstalled check first; an empty value
     * restores the built-in names.
     */
    public static void setOemPackageName(String pkgname) {
        secid_oem_package_name = SPStringUtil.opt(pkgname);
    }

    /**
     * Holder filled along silentInvoke's branches and handed to the main-thread runnable; its
     * defaults mean success with no data.
     */
    private static class SilentResult {
		int errcode = 0;
		String errmsg = "";
		Bundle rspdata = null;
	}

	/**
	 * silentInvoke invokes this on the main thread; rspdata is null when the request failed before
	 * a reply arrived.
	 */
	public static interface OnLibSecIDSDKCallback {
		public void onLibSecIDSDKResponse(final int errcode, String errmsg, Bundle rspdata);
	}

	/**
	 * The provider authority is the chosen package name plus ".provider".
	 */
	public static String getSecidProviderName(Context context) {
		return secidPkgName(context)+".provider";
	}

	/**
	 * Unlike silentInvoke, this starts the app when the provider does not answer, then waits a
	 * fixed 2 s without probing again. Caller data is applied after the fixed keys, so it can
	 * override them, and the command sent is read back from reqdata. The not-installed callback
	 * runs on the calling thread.
	 */
	private static void silentInvokeMsg(final Context context, final String cmd, final String svr_host, final int svr_port, final String username, final Bundle data,
                                     final OnLibSecIDSDKCallback callback) {
		final String secid_pkg_name;
		if ( !secIDInstalled(context) ) {
			if ( null!=callback )
				callback.onLibSecIDSDKResponse(ERR_SECID_NOT_INSTALLED, "请安装并运行ID", null);
			return;
		}

		secid_pkg_name = secidPkgName(context);
		if ( !secIDRunning(context) ) {
			SPIntentUtil.loadApp(context, secid_pkg_name, SECID_MAIN_ACTIVITY, null);
			SPSystemUtil.sleepEx(2000L);
		}

		final Bundle reqdata = new Bundle();
		reqdata.putString(KEY_SECID_HOST, SPStringUtil.opt(svr_host));
        reqdata.putString(KEY_SECID_PORT, svr_port < 0 ? "" : String.valueOf(svr_port));

		reqdata.putString(KEY_SECID_USERNAME, SPStringUtil.opt(username));
		reqdata.putString(KEY_REQUEST_CMD, SPStringUtil.opt(cmd));
		reqdata.putString(KEY_REQUEST_TIME, ""+System.currentTimeMillis());
		reqdata.putString(KEY_REQUEST_PKGNAME, context.getPackageName());
		if ( null!=data ) {
			reqdata.putAll(data);
		}

		// Hands the request to SPSecIDClient on a new thread when called from the main thread; the
		// callback is passed through unchanged.
		if ( SPSystemUtil.isRunInMainThread() ) {
			new Thread() {
				public void run() {
					SPSecIDClient.request(context, reqdata.getString(KEY_REQUEST_CMD), reqdata, callback);
				}
			}.start();
		}
		else {
			SPSecIDClient.request(context, reqdata.getString(KEY_REQUEST_CMD), reqdata, callback);
		}
	}

	private static void silentInvoke(final Context context, final String cmd, final String svr_host, final int svr_port, final String username, final Bundle data,
                                     final OnLibSecIDSDKCallback callback) {
        // Re-enters itself on a new thread when called from the main thread, so the install checks
        // and the blocking provider call never run there.
        if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {
				public void run() {
					silentInvoke(context, cmd, svr_host, svr_port, username, data, callback);
				}
			}.start();
			return;
		}

		final SilentResult result = new SilentResult();

        // A provider that does not answer is reported here, not started.
        if (secIDInstalled(context)) {
          if (!secIDRunning(context)) {
                result.errcode = ERR_SECID_LAUNCH_FAILED;
                result.errmsg = "请先手动运行ID";
          } else {

				try {
                    // Caller data goes in first and the fixed keys after it, so host, port,
                    // username, command, time and package name cannot be overridden.
                    Bundle reqdata = new Bundle();
                    if ( null!=data )
                        reqdata.putAll(data);

                    reqdata.putString(KEY_SECID_HOST, SPStringUtil.opt(svr_host));
                    // Only negative ports become ""; 0 is sent as "0", which is what
                    // silentGetAuthCode and silentGetOtp send.
                    reqdata.putString(KEY_SECID_PORT, svr_port < 0 ? "" : String.valueOf(svr_port));

                    reqdata.putString(KEY_SECID_USERNAME, username);
                    reqdata.putString(KEY_REQUEST_CMD, cmd);
                    reqdata.putString(KEY_REQUEST_TIME, ""+System.currentTimeMillis());
					reqdata.putString(KEY_REQUEST_PKGNAME, context.getPackageName());

					ContentResolver resolver = context.getContentResolver();
					Uri uri = Uri.parse("content://"+getSecidProviderName(context));
					// The command is the provider method name; a null reply is turned into an
					// exception and reported as ERR_SECID_UNKOWN.
					result.rspdata = resolver.call(uri, cmd, null, reqdata);
                    if ( null==result.rspdata )
                        throw new Exception("不支持的请求");

                    // Provider-side errors come from the reply keys, defaulting to 0 and "".
                    result.errcode = result.rspdata.getInt(KEY_SECID_ERRCODE, 0);
					result.errmsg = result.rspdata.getString(KEY_SECID_ERRMSG, "");
				}
				catch(Exception ex) {
                    PLog.v(ex);
					// The same "Unknown URI" message test as secIDRunning separates a provider
					// that disappeared after the probe from other failures.
					if ( ex instanceof IllegalArgumentException && ex.getMessage().startsWith("Unknown URI content://")) {
						result.errcode = ERR_SECID_LAUNCH_FAILED;
						result.errmsg = "请先运行ID";
					}
					else {
						result.errcode = ERR_SECID_UNKOWN;
						result.errmsg = "未知错误["+ex.getLocalizedMessage()+"]";
					}
				}

			}
		}
		else {
			result.errcode = ERR_SECID_NOT_INSTALLED;
			result.errmsg = "请安装并运行ID";
		}

		if ( null!=callback ) {
			// Posted to the main thread with a 10 ms delay; result is passed into SPRunnable and
			// read back there as mUserObject.
			SPIntentUtil.runOnMainThread(new SPRunnable<SilentResult>(result) {
				public void run() {
					callback.onLibSecIDSDKResponse(mUserObject.errcode, mUserObject.errmsg, mUserObject.rspdata);
				}
			}, 10L);
		}
	}

    // 根据pkgname获取对应的authcode
    public static void silentGetLaunchAuthCode(Context context, String svr_host, int svr_port, String username, String pkgname, OnLibSecIDSDKCallback callback) {
        Bundle data = new Bundle();
        putBundleStr(data, KEY_SECID_APP_PKGNAME, pkgname);
        // The signature is fetched with the given context, not mContext, so no earlier launch call
        // is needed.
        putBundleStr(data, KEY_SECID_APP_SIGHASH, SPStringUtil.md5(SPSystemUtil.getSignature(context, pkgname)));

        silentInvoke(context, REQUEST_CMD_GET_AUTHCODE, svr_host, svr_port, username, data, callback);
    }

    // 根据pkgname获取对应的authcode
    public static void silentGetAuthCode(Context context, String pkgname, OnLibSecIDSDKCallback callback) {
        Bundle data = new Bundle();
        putBundleStr(data, KEY_SECID_APP_PKGNAME, pkgname);
        putBundleStr(data, KEY_SECID_APP_SIGHASH, SPStringUtil.md5(SPSystemUtil.getSignature(context, pkgname)));

        // Empty host and username with port 0 go out as "", "0" and "".
        silentInvoke(context, REQUEST_CMD_GET_AUTHCODE, "", 0, "", data, callback);
	}

    /**
     * No extra data, so only the fixed request keys are sent.
     */
    public static void silentGetOtp(Context context, OnLibSecIDSDKCallback callback) {
        Bundle data = new Bundle();
        silentInvoke(context, REQUEST_CMD_GEN_TOKEN, "", 0, "", data, callback);
    }

    /**
     * Uses the OEM name when set and installed, else the new name if installed, else the old name
     * if installed, else the new name even though it is absent. E.g. with the OEM name set but
     * missing and only the old app present, the old name is returned.
     */
    private static String secidPkgName(Context context) {
        if(TextUtils.isEmpty(secid_oem_package_name) || !secIDInstalled(context, secid_oem_package_name)){
            if(secIDInstalled(context, SECID_PACKAGE_NAME_NEW)) {
                return SECID_PACKAGE_NAME_NEW;
            } else if(secIDInstalled(context, SECID_PACKAGE_NAME_OLD)) {
                return SECID_PACKAGE_NAME_OLD;
            }else{
                return SECID_PACKAGE_NAME_NEW;
            }
        }else{
            return secid_oem_package_name;
        }
    }
}
