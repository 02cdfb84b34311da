/*
 * Wraps the SPSecID calls in a static facade that returns JSON, covering a stepwise server login,
 * logout, password reset, and requests for a TOTP code, an app auth code or a device unbind. All
 * state is static and shared across calls: mUID holds the current user, and access_token and
 * req_code carry a multi-step login from one loginStep call to the next. login first runs
 * initialize, which loads any stored binding from SharedPreferences through loadData, and then
 * hands off to loginStep. Once the server reports step 0, saveData persists the binding so that
 * later request calls can reload it. Each public entry point except getError returns a JSONObject
 * with errcode and errmsg, and errmsg usually comes from the getError table.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDExtAppInfo;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;
import com.garvira.sportal.secid.SPTOtpTokenInfo;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so all callers in one process share a single login state.
 */
public class SPSecIDTianjiSDK {

    private static final String TAG = "SPSecIDTianjiSDK";
    /**
     * Maps masked server error codes to messages; init fills it lazily on the first getError call.
     */
    private static SparseArray<String> ErrCode = new SparseArray<String>();
    /**
     * Preference keys under which saveData stores the bound user and from which loadData reads it
     * back.
     */
    private static final String DATA_SVR_HOST = "svr_host";
    private static final String DATA_SVR_PORT = "svr_port";
    private static final String DATA_USERNAME = "username";
    private static final String DATA_OTP_OFFLINE = "otp_offline";
    private static final String DATA_OFFSET_TIME = "offset_time";
    // 登录参数
    public static final String PROPERTIES_USERNAME = "username";
    public static final String PROPERTIES_USERPASS = "password";
    //验证码，登陆
    public static final String PROPERTIES_SMS_CODE = "check_code_sms";
    //邮箱
    public static final String PROPERTIES_EMAIL_CODE = "check_code_mail";

    //返回值OTP
    public static final String RESPONSE_OTP = "totp";
    //返回值OTP_TIME
    public static final String RESPONSE_OTP_TIME_LEFT = "left_seconds";

    // 返回错误码
    public static final int RESULT_ERROR = -1;
    // 成功
    public static final int RESULT_SUCCESS = 0;
    // 需要继续登录
    public static final int RESULT_NEED_LOGIN = 1;
    /**
     * Values that loginStep returns while the login is unfinished. They differ from the server
     * step numbers: server step 3 is reported as RESULT_NEED_SMS (2), and step 7 as
     * RESULT_NEED_ITS_OTP (4).
     */
    public static final int RESULT_NEED_SMS = 2;

    public static final int RESULT_NEED_EMAIL = 3;
    public static final int RESULT_NEED_ITS_OTP = 4;
    public static final int RESULT_NEED_RESET_PASS = 5;

    private static String sharedperferences_name = "";
    /**
     * loadData or clearData opens it once, lazily, with a name built from the package name;
     * saveData needs it already set or it stores nothing.
     */
    private static SharedPreferences sp = null;
    private static SharedPreferences.Editor edit = null;

    /**
     * Sent to the server as access_token on each loginStep call. It is replaced whenever a
     * response brings a non-empty token and cleared when the login completes.
     */
    private static String access_token = "";                //分步登录过程中服务器返回的Token
    /**
     * Holds the step the server last asked for; loginStep resets it to 0 unless the call carries
     * an OTP or a check code.
     */
    private static int req_code = 0;    //当前登录步骤
    /**
     * Set only when a login completes and kept only in memory, so searchAppid finds nothing after
     * the user has been restored from preferences instead.
     */
    private static List<SPSecIDExtAppInfo> app_portal_list = null;
    /**
     * Taken from the first bound-device entry when a login completes and used by unbind; it is
     * kept only in memory.
     */
    private static String devid = "";  //获取的设备ID

    /**
     * Internal outcome of initialize and generateToken; a new one reports RESULT_ERROR with an
     * empty message until its fields are set.
     */
    public static class Result {

        public int errorCode;
        public String errorMessage;
        public Properties data;

        public Result() {
            errorCode = RESULT_ERROR;
            errorMessage = "";
            data = new Properties();
        }
    }


    /// 当前用户数据
    private static SPSecIDUID mUID = null;


    /**
     * SDK 登录
     *
     * @param context
     * @param params 登录参数
     * @return 登录结果
     */
    public static JSONObject login(Context context, Properties params) {

        Result result = null;
        String host = "", username = "";
        int port = 0;
        String auth_cert_base64 = "";
        Log.i(TAG, "sdk login.");

        host = params.getProperty("server_host", "");
        // The port must parse as an integer or Integer.valueOf throws; the default "0" fails the
        // port < 1 check below.
        port = Integer.valueOf(params.getProperty("server_port", "0"));
        auth_cert_base64 = params.getProperty("auth_cert_base64", "");
        // When a certificate is given, its first 19 characters become the username and replace any
        // given one; a value shorter than 19 characters makes substring throw.
        if (!TextUtils.isEmpty(auth_cert_base64)) {
            params.setProperty(SPSecIDTianjiSDK.PROPERTIES_USERNAME, auth_cert_base64.substring(0, 19));
        }
        username = params.getProperty(SPSecIDTianjiSDK.PROPERTIES_USERNAME, "");
        if (TextUtils.isEmpty(host) || (port < 1) || TextUtils.isEmpty(username)) {
            Log.e(TAG, "sdk login input params error");
            return setResult(RESULT_ERROR, "传入SDK的参数有误，请检查!");
        }
        // initialize with login_now true answers RESULT_NEED_LOGIN whether or not a user is
        // stored, so loginStep runs unless context is null, which gives RESULT_ERROR.
        result = initialize(context, true);
        JSONObject ret;
        if (RESULT_NEED_LOGIN == result.errorCode) {
            ret = loginStep(context, host, port, params);
        } else {
            ret = setResult(result.errorCode, result.errorMessage);
        }

        return ret;
    }

    /**
     * 注销登录
     *
     * @param context
     */
    public static JSONObject logout(Context context) {
        JSONObject ret = new JSONObject();

        Log.i(TAG, "sdk logout.");

        // With no user in memory and none stored there is nothing to end, so success is reported
        // without calling the server.
        if ((null == mUID) && !loadData(context)) {
            try {
                ret.put("errcode", 0);
                ret.put("errmsg", "登出成功!");
            } catch (JSONException e) {
            }
            return ret;
        }
        Log.i(TAG, "do logout " + mUID.username + "@" + mUID.svr_host + ":" + mUID.svr_port);
        SPSecID.logout(context, mUID);
        // The stored binding and the user in memory go too, so later requests need a new login.
        clearData(context);

        try {
            ret.put("errcode", 0);
            ret.put("errmsg", "登出成功!");
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * 处理请求（get_otp、get_authcode、unbind）
     *
     * @param context
     * @param reqid
     * @param params
     * @return
     */
    public static JSONObject request(Context context, String reqid, Properties params) {
        Result result = null;
        JSONObject ret = new JSONObject();

        Log.d(TAG, "sdk request " + reqid + " params is " + params.toString());

        // A user already in memory is used as is. Otherwise initialize loads the stored user and
        // refreshes its token, and any non-zero errcode, including RESULT_NEED_LOGIN when nothing
        // is stored, ends the request. On success errmsg is getError(0), which has no table entry
        // and so reads "0".
        if (null == mUID) {
            result = initialize(context, false);
            try {
                ret.put("errcode", result.errorCode);
                ret.put("errmsg", result.errorMessage);
            } catch (JSONException e) {
            }
            if (RESULT_SUCCESS != result.errorCode) {
                Log.e(TAG, "user is already logout, errcode " + ret.optInt("errcode") + ", errmsg " + ret.optString("errmsg"));
                return ret;
            }
        }

        // Each branch below overwrites the errcode and errmsg that the initialize step may have
        // set.
        if (reqid.equals("get_otp")) {
            result = generateToken(context);
            try {
                ret.put("errcode", result.errorCode);
                ret.put("errmsg", result.errorMessage);
                ret.put("otp", result.data.getProperty(SPSecIDTianjiSDK.RESPONSE_OTP, ""));
                // left_seconds sits in Result.data as whatever type token_info.left has, so it is
                // turned back into an int through its string form.
                int lefts = Integer.parseInt(result.data.get(SPSecIDTianjiSDK.RESPONSE_OTP_TIME_LEFT).toString());
                ret.put("left_seconds", lefts);
            } catch (JSONException e) {
            }
        } else if (reqid.equals("get_authcode")) {
            SPMsgRsp<String> rsp = getAuthCode(context, params.getProperty("package_name", ""), params);
            String authCode = "";
            if (null != rsp) {

                // The auth code is passed on only for errcode 0; otherwise authcode is an empty
                // string.
                if (rsp.errcode == 0) {
                    authCode = rsp.data();
                    Log.d(TAG, "authCode received");
                }

                try {
                    ret.put("errcode", rsp.errcode);

                    // A message from the server takes precedence, and the table lookup is only the
                    // fallback.
                    if (!TextUtils.isEmpty(rsp.errmsg)) {
                        ret.put("errmsg", rsp.errmsg);
                    } else {
                        ret.put("errmsg", getError(rsp.errcode));
                    }
                    ret.put("authcode", authCode);
                } catch (JSONException e) {
                }

            } else {
                try {
                    ret.put("errcode", -1);
                    ret.put("errmsg", "获取authcode失败,消息返回空");
                    ret.put("authcode", "");
                } catch (JSONException e) {
                }
            }
        } else if (reqid.equals("unbind")) {
            // Sends the devid captured at the last completed login; it is not read from the server
            // again.
            SPMsgRspEmpty rsp = unbind(context);
            if (null != rsp) {

                try {
                    if (!TextUtils.isEmpty(rsp.errmsg)) {
                        ret.put("errmsg", rsp.errmsg);
                    } else {
                        ret.put("errmsg", getError(rsp.errcode));
                    }
                    ret.put("errcode", rsp.errcode);

                } catch (JSONException e) {
                }
            } else {
                try {
                    ret.put("errcode", -1);
                    ret.put("errmsg", "解绑设备失败,解绑消息返回空");
                    ret.put("authcode", "");
                } catch (JSONException e) {
                }
            }
        } else {
            // Any reqid other than the three handled above is answered with errcode -1 and no
            // server call.
            try {
                ret.put("errcode", -1);
                ret.put("errmsg", "reqid[" + reqid + "] is invailed.");
            } catch (JSONException e) {
            }
        }
        Log.d(TAG, "request " + reqid + " end: errcode " + ret.optInt("errcode") + ", errmsg " + ret.optString("errmsg"));

        return ret;
    }

    /**
     * 用户重设密码
     *
     * @param context
     * @param pass_new 新密码
     * @return
     */
    public static JSONObject resetPassword(Context context, String pass_new, String pass_old) {
        // Needs a user in memory or in preferences; unlike request, no token refresh is done
        // first.
        if ((null == mUID) && !loadData(context)) {
            return setResult(RESULT_ERROR, "用户未登录");
        }
        Log.d(TAG, mUID.username + "@" + mUID.svr_host + ":" + mUID.svr_port + " resetPassword");
        SPMsgRspEmpty rsp = SPSecID.secidResetPassword(context.getApplicationContext(), mUID, pass_new, pass_old, "");
        if (TextUtils.isEmpty(rsp.errmsg)) {
            rsp.errmsg = getError(rsp.errcode);
        }

        return setResult(rsp.errcode, rsp.errmsg);
    }

    /**
     * 初始化（检查用户登录状态，如果未登录需要继续登录，如果登录了需要刷新凭证）
     *
     * @param context
     */
    private static Result initialize(Context context, boolean login_now) {
        SPMsgRsp<SPSecIDUserInfo> rsp = null;
        SPSecIDUserInfo userInfo = null;
        int errcode = 0;

        Log.i(TAG, "initialize...");

        Result ret = new Result();
        // A Result starts as RESULT_ERROR, so only the message needs setting here.
        if (null == context) {
            Log.e(TAG, "initialize error: context is null");
            ret.errorMessage = "context is null";
            return ret;
        }

        // loadData fills mUID from preferences, or sets it to null when no user is stored.
        if (!loadData(context)) {
            Log.d(TAG, "initialize need user login");
            ret.errorCode = RESULT_NEED_LOGIN;
            ret.errorMessage = "用户未登录";
            return ret;
        }

        // For login the stored user is loaded but not refreshed, and the caller goes on to a new
        // login instead.
        if (login_now) {
            ret.errorCode = RESULT_NEED_LOGIN;
            ret.errorMessage = "";
            return ret;
        }

        // The refresh errcode is passed up unchanged; a null user info is only logged and does not
        // change the outcome.
        rsp = SPSecID.refreshToken(context.getApplicationContext(), mUID);
        errcode = rsp.errcode;
        Log.d(TAG, "refreshToken errcode is " + errcode + ", errmsg is " + getError(errcode));
        userInfo = rsp.data();
        if (null == userInfo) {
            Log.e(TAG, "refreshToken userinfo is null");

        }

        ret.errorCode = errcode;
        ret.errorMessage = SPSecIDTianjiSDK.getError(ret.errorCode);

        return ret;
    }


    /**
     * 分步登录，需反复调用直到返回成功，才算登录成功
     */
    public static JSONObject loginStep(Context context, String host, int port, final Properties authdata) {
        // Each call sends authdata to the server with the saved req_code and access_token, then
        // maps the server's next step to a RESULT_ value. For example, a password call answered
        // with step 3 gives the caller errcode 2. Calling again with check_code_sms keeps req_code
        // 3 and sends it as req_code, and a step 0 answer then finishes and saves the login.
        SPMsgRsp<SPSecIDUserInfo> login_rsp = null;
        SPSecIDUserInfo userInfo = null;
        String sms_code = "";
        String mail_code = "";
        String otp = "";


        if (null == context) {
            Log.e(TAG, "login:context is null");

            return setResult(RESULT_ERROR, "传入context为空");
        }

        // Only zero is rejected here; login already refuses ports below 1.
        if (TextUtils.isEmpty(host) || (0 == port)) {
            return setResult(RESULT_ERROR, "传入地址或端口错误");
        }

        otp = authdata.getProperty("extra_its_otp", "");
        Log.d(TAG, "do login " + authdata.getProperty(SPSecIDTianjiSDK.PROPERTIES_USERNAME, "") + "@" + host + ":" + port + ", req_code " + req_code + ", otp set " + !TextUtils.isEmpty(otp));

        // req_code carries over to a call that brings an answer (extra_its_otp, or the SMS or
        // e-mail code); any other call starts again from step 0.
        if (TextUtils.isEmpty(otp) && TextUtils.isEmpty(authdata.getProperty("check_code_sms", "") + authdata.getProperty("check_code_mail", ""))) {
            req_code = 0;
        }
        if (req_code > 0) {
            authdata.setProperty("req_code", String.valueOf(req_code));

            // 3: 短信验证码，4: 邮箱验证码
            if ((3 == req_code) || (4 == req_code)) {
                sms_code = authdata.getProperty("check_code_sms", "");
                mail_code = authdata.getProperty("check_code_mail", "");
                Log.d(TAG, "check_code_sms set " + !TextUtils.isEmpty(sms_code) + ", check_code_mail set " + !TextUtils.isEmpty(mail_code));
                // Step 3 needs the SMS code and step 4 the mail code; without it the server is
                // not called.
                if (TextUtils.isEmpty(3 == req_code ? sms_code : mail_code)) {
                    return setResult(RESULT_ERROR, "验证码未传入");
                }
            }
        }
        // Both properties are written into the caller's Properties object, so they remain in it
        // after the call.
        authdata.setProperty("virus", "1");
        authdata.setProperty("access_token", access_token);
        login_rsp = SPSecID.loginServer(context.getApplicationContext(), host, port, authdata);
        Log.d(TAG, "loginServer response errCode " + login_rsp.errcode + ", errMsg " + getError(login_rsp.errcode));
        userInfo = login_rsp.data();

        // Without user info the next step cannot be read, so req_code keeps its old value and only
        // the errcode is reported.
        if (userInfo == null) {
            return setResult(login_rsp.errcode, getError(login_rsp.errcode));
        }
        // req_code is updated before errcode is checked, so a failed response that carries user
        // info still sets the next step.
        req_code = userInfo.req_code;
        Log.i(TAG, "loginServer response login_step is " + req_code);
        Result result = new Result();

        // Steps not matched below, for example 1 or 6, return errcode 0 with an empty message, the
        // same as a finished login.
        result.errorCode = login_rsp.errcode;
        if (login_rsp.errcode == 0) {
            // 登录成功
            if ((null != userInfo.access_token) && !userInfo.access_token.isEmpty()) {
                // 已经调用服务器，进行了密码的验证，拿到access_token的可以直接使用。
                access_token = userInfo.access_token;
            }

            // 登录成功
            if (null == mUID) {
                mUID = new SPSecIDUID();
            }
            // The in-memory user is updated at every successful step, before the binding is
            // complete.
            mUID.svr_host = userInfo.host;
            mUID.svr_port = userInfo.port;
            mUID.username = userInfo.username;

            // Step 0 means the login is finished. The step token is no longer needed, the app list
            // and device id are kept in memory, and saveData persists the binding and reloads mUID
            // from it.
            if (req_code == 0) {
                access_token = "";
                app_portal_list = userInfo.apps;
                // 拿取到deviceID
                getDeviceID(userInfo.bind_dev_list);
                // 登录成功，保存数据（绑定状态）
                saveData(userInfo);
            } else if (req_code == 2) {
                // Step 2 keeps errcode 0 and differs from success only by this message.
                result.errorMessage = "需要杀毒";
            } else if (userInfo.req_code == 3) {
                // 本次请求，需要进行短信验证。
                result.errorCode = RESULT_NEED_SMS;
                result.errorMessage = "手机验证码登录";


            } else if (userInfo.req_code == 4) {
                // 本次请求，需要进行邮箱验证。
                result.errorCode = RESULT_NEED_EMAIL;
                result.errorMessage = "邮箱验证码登录";
            } else if (userInfo.req_code == 5) {
                result.errorCode = RESULT_NEED_RESET_PASS;
                result.errorMessage = "需要修改密码";
            } else if (userInfo.req_code == 7) {
                result.errorCode = RESULT_NEED_ITS_OTP;
                result.errorMessage = "需要ITS-OTP认证";
            }
        } else {
            result.errorMessage = getError(login_rsp.errcode);
        }

        Log.i(TAG, "sdk loginStep end: errcode " + result.errorCode + ", errmsg " + result.errorMessage);
        JSONObject ret = setResult(result.errorCode, result.errorMessage);
        try {
            // userInfo is non-null at this point; its password policy is attached as a JSON string
            // under passPolicy, next to errcode and errmsg.
            ret.put("passPolicy", userInfo.pass_policy.toJSON().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取OTP
     *
     * @return
     */
    private static Result generateToken(Context context) {
        // mUID must be set, and request calls this only after a user is in memory. The code and
        // its remaining seconds come from SPSecID.totpGenerateToken and are stored under
        // RESPONSE_OTP and RESPONSE_OTP_TIME_LEFT.
        SPTOtpTokenInfo token_info = null;

        if (null == context) {
            Log.e(TAG, "generateToken: context is null");

            return errorNotInitialized();
        }
        Log.i(TAG, "generateToken " + mUID.username + "@" + mUID.svr_host + ":" + mUID.svr_port);
        token_info = SPSecID.totpGenerateToken(mUID);
        Result result = new Result();

        result.errorCode = token_info.errcode;
        result.errorMessage = SPSecIDTianjiSDK.getError(token_info.errcode);
        result.data.put(SPSecIDTianjiSDK.RESPONSE_OTP, token_info.token);
        result.data.put(SPSecIDTianjiSDK.RESPONSE_OTP_TIME_LEFT,token_info.left);

        Log.i(TAG, "totpGenerateToken errcode is " + SPSecIDTianjiSDK.getError(token_info.errcode) + ", left is " + token_info.left);

        return result;
    }

    /**
     * get_authcode(获取应用登录使用码)
     *
     * @param context
     * @param package_name 应用包名
     */
    private static SPMsgRsp<String> getAuthCode(Context context, String package_name, Properties params) {

        // The app id is looked up from the package name in app_portal_list, and an empty string is
        // sent when it is not found.
        return SPSecID.secidRequestAuthCode(context.getApplicationContext(), mUID, searchAppid(package_name), params);
    }

    /**
     * unbind
     */
    private static SPMsgRspEmpty unbind(Context context) {
        Log.d(TAG, "user " + mUID.username + "@" + mUID.svr_host + ":" + mUID.svr_port + " unbind devid " + devid);

        return SPSecID.secidUnbindDevID(context, mUID, devid);
    }

    /**
     * Result for calls made without a context: the same as a default Result, but with a message.
     */
    private static Result errorNotInitialized() {
        Result r = new Result();

        r.errorCode = RESULT_ERROR;
        r.errorMessage = "未初始化";
        return r;
    }

    /**
     * 加载SDK运行所需保存的数据
     *
     * @param context
     * @return
     */
    private static boolean loadData(final Context context) {

        // mUID is created to load into; a failed load sets it back to null, so no request runs for
        // an empty user.
        if (null == mUID) {
            mUID = new SPSecIDUID();
        }

        // The preferences file is opened on the first load only; after that context is not used,
        // which is what lets saveData call loadData(null).
        if (null == sp) {
            sharedperferences_name = context.getPackageName() + ".secid_sdk_db";
            Log.i(TAG, "loadData: init sharedperferences_name is " + sharedperferences_name);
            sp = context.getApplicationContext().getSharedPreferences(sharedperferences_name, Context.MODE_PRIVATE);
        }
        // Missing keys default to port 443, no offline OTP and a zero offset.
        mUID.svr_host = sp.getString(DATA_SVR_HOST, "");
        mUID.svr_port = sp.getInt(DATA_SVR_PORT, 443);
        mUID.username = sp.getString(DATA_USERNAME, "");
        mUID.otp_offline = sp.getBoolean(DATA_OTP_OFFLINE, false);
        mUID.offset_time = sp.getLong(DATA_OFFSET_TIME, 0);

        Log.i(TAG, "loadData: svr_host[" + mUID.svr_host + "], svr_port[" + mUID.svr_port + "], username[" + mUID.username + "], otp_offline[" + mUID.otp_offline + "], offset_time[" + mUID.offset_time + "]");
        // A stored user needs both a host and a username; clearData blanks them, so a cleared
        // binding reads as logged out.
        if (TextUtils.isEmpty(mUID.svr_host) || TextUtils.isEmpty(mUID.username)) {
            Log.e(TAG, "loadData => user is not login");
            mUID = null;
            return false;
        }
        return true;
    }

    /**
     * 保存认证信息
     *
     * @param userInfo
     */
    private static void saveData(SPSecIDUserInfo userInfo) {

        // Writes the completed login to preferences with commit, which is synchronous, then
        // reloads mUID from what was written.
        SharedPreferences.Editor editor = null;
        if (null == sp) {
            Log.e(TAG, "saveData sp is null");
            return;
        }
        Log.i(TAG, "saveData");

        editor = sp.edit();
        editor.putString(DATA_SVR_HOST, userInfo.host);
        editor.putInt(DATA_SVR_PORT, userInfo.port);
        editor.putString(DATA_USERNAME, userInfo.username);
        editor.putBoolean(DATA_OTP_OFFLINE, userInfo.otp_offline);
        editor.putLong(DATA_OFFSET_TIME, userInfo.otp_offset);


        editor.commit();

        // Context may be null here only because sp is known to be set.
        loadData(null);
    }

    /**
     * 清除认证信息
     *
     * @param context
     */
    private static void clearData(Context context) {
        // Blanks host, port and username, which is enough for loadData to report no user;
        // otp_offline and offset_time stay in the file.
        SharedPreferences.Editor editor = null;
        if (null == sp) {
            sharedperferences_name = context.getPackageName() + ".secid_sdk_db";
            Log.i(TAG, "clearData => init sharedperferences_name is " + sharedperferences_name);
            sp = context.getApplicationContext().getSharedPreferences(sharedperferences_name, Context.MODE_PRIVATE);
        }
        Log.i(TAG, "clear userdata.");

        editor = sp.edit();
        editor.putString(DATA_SVR_HOST, "");
        editor.putInt(DATA_SVR_PORT, 0);
        editor.putString(DATA_USERNAME, "");

        editor.commit();
        // Dropping mUID makes the next request go through initialize, which will then find no
        // user.
        mUID = null;
    }

    /**
     * 按包名搜索appid
     *
     * @param package_name
     * @return
     */
    private static String searchAppid(String package_name) {
        // Does a linear search that compares each entry's pkgname with the given name, and the
        // first match wins. Empty input, a missing or empty list, or no match all give an empty
        // string.
        SPSecIDExtAppInfo appInfo = null;

        if ((null == package_name) || TextUtils.isEmpty(package_name)) {
            Log.e(TAG, "authCode package_name is null");
            return "";
        }
        Log.d(TAG, "searchAppid by pacage name => " + package_name);

        if (null == app_portal_list) {
            Log.e(TAG, "app_portal_list is null");
            return "";
        }
        if (app_portal_list.size() <= 0) {
            Log.e(TAG, "app_portal_list size is 0");
            return "";
        }
        for (int i = 0; i < app_portal_list.size(); i++) {
            appInfo = app_portal_list.get(i);
            if (appInfo.pkgname.equals(package_name)) {
                Log.d(TAG, "find appid is " + appInfo.appid);
                return appInfo.appid;
            }
        }
        return "";
    }

    /**
     * 获取设备ID
     */
    private static void getDeviceID(String bindDevList) {
        // Parses bind_dev_list as a JSON array and keeps dev_id from the first element that is a
        // JSON object, or "" if that object lacks it. Elements that are not objects are skipped,
        // and invalid JSON or an empty string leaves devid unchanged.
        Log.e(TAG, "bind_dev_list is " + bindDevList);
        if (!TextUtils.isEmpty(bindDevList)) {
            JSONArray data = null;
            try {
                data = new JSONArray(bindDevList);
            } catch (JSONException e) {
                return;
            }
            for (int i = 0; i < data.length();
                 i++) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = data.getJSONObject(i);
                    devid = jsonObject.optString("dev_id");
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Synchronized so that the lazy fill of ErrCode happens once. The top four bits are masked off
     * before lookup: 0x81000406 becomes 0x01000406, and -1 becomes 0x0FFFFFFF, the last entry. An
     * unknown code such as 5 comes back as its hex text "5".
     */
    public static synchronized String getError(int msgid) {
        if (ErrCode.size() < 1) {
            init();
        }
        msgid &= 0x0FFFFFFF;
        String msg = ErrCode.get(msgid);
        if (null == msg) {
            msg = Integer.toHexString(msgid);
        }
        return msg;
    }

    /**
     * Every call returns a new JSONObject, so a result returned earlier keeps its values.
     */
    private static JSONObject setResult(int errorCode, String errorMessage) {
        JSONObject result = new JSONObject();

        try {
            result.put("errcode", errorCode);
            result.put("errmsg", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keys are stored already masked to 28 bits, matching what getError looks up. Several
     * different codes share the same message, so errcode, not errmsg, tells them apart.
     */
    private static void init() {
        ErrCode.put(0x02000402, "认证服务器不可达");
        ErrCode.put(0x02000404, "会话已过期，请重新登录");

        ErrCode.put(0x01000401, "配置错误，请联系管理员");
        ErrCode.put(0x01000402, "服务未开启，请联系管理员");
        ErrCode.put(0x01000403, "获取用户数据失败，请重新登录");
        ErrCode.put(0x01000404, "会话已过期，请重新登录");
        ErrCode.put(0x01000405, "服务器错误，请稍后重试");
        ErrCode.put(0x01000406, "用户名或密码错误");
        ErrCode.put(0x01000407, "Root设备禁止访问");
        ErrCode.put(0x01000408, "登录流程错误");
        ErrCode.put(0x01000409, "发现病毒，请杀毒后重新登录");

        ErrCode.put(0x0100040a, "网关发送短信验证码失败，请稍后再试或联系管理员");
        ErrCode.put(0x0100040b, "网关发送邮箱验证码失败，请稍后再试或联系管理员");
        ErrCode.put(0x0100040c, "短信验证码错误或失效");
        ErrCode.put(0x0100040d, "邮箱验证码错误或失效");
        ErrCode.put(0x0100040e, "设备绑定失败");
        ErrCode.put(0x0100040f, "会话已过期，请重新登录");
        ErrCode.put(0x01000410, "认证服务器不可达");

        ErrCode.put(0x01000411, "设备绑定失败");
        ErrCode.put(0x01000412, "当前终端被管理员注销，请重新登录");
        ErrCode.put(0x01000413, "当前终端被管理员禁用，请联系管理员");

        ErrCode.put(0x01000414, "备份服务关闭");

        ErrCode.put(0x01000416, "无效应用,请联系管理员");

        ErrCode.put(0x01000418, "无效二维码");
        ErrCode.put(0x01000419, "二维码超时");
        ErrCode.put(0x0100041a, "无效验证码");
        ErrCode.put(0x0100041b, "无效验证码");
        ErrCode.put(0x0100041c, "密码强度太低");

        ErrCode.put(0x0100041d, "密码错误");
        ErrCode.put(0x0100041e, "新旧密码相同");
        ErrCode.put(0x0100041f, "禁止修改密码");
        ErrCode.put(0x01000420, "用户设备绑定数已达上限");
        ErrCode.put(0x01000421, "许可使用数已达上限");
        ErrCode.put(0x01000422, "账号被锁定，请联系管理员");
        ErrCode.put(0x01000423, "账号被禁用，请联系管理员");
        ErrCode.put(0x01000424, "不允许从当前网络登录，请切换接入网络再尝试");
        ErrCode.put(0x01000425, "验证旧密码失败");
        ErrCode.put(0x01000426, "未配置有效手机号码，请联系管理员");
        ErrCode.put(0x01000427, "未配置有效邮箱地址，请联系管理员");

        ErrCode.put(0x0100042d, "错误的动态口令");

        ErrCode.put(0x01000431, "用户名不存在");
        ErrCode.put(0x01000434, "动态口令格式错误");
        ErrCode.put(0x01000437, "用户许可使用数已达上限");
        ErrCode.put(0x01000438, "应用的动态口令服务未开启，请联系管理员");
        ErrCode.put(0x01000439, "应用的二维码服务未开启，请联系管理员");

        ErrCode.put(0x0100043a, "应用的安全令牌服务未开启，请联系管理员");

        ErrCode.put(0x0100043b, "未授权访问该应用，请联系管理员");

        ErrCode.put(0x01000441, "许可已过期，请联系管理员");

        ErrCode.put(0x01000444, "非常用设备");
        ErrCode.put(0x01000445, "令牌已过期");
        ErrCode.put(0x01000446, "非常用设备，请去柜台办理");
        ErrCode.put(0x01000447, "无效的推送请求");
        ErrCode.put(0x01000448, "推送请求已超时");
        ErrCode.put(0x01000450, "推送请求已被处理");

        ErrCode.put(0x01000452, "解绑设备失败");
        ErrCode.put(0xFFFFFFF, "网络连接失败");
    }
}
