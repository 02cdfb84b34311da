/*
 * Wraps the SPSecID client calls for an Android app as static methods that share one process-wide
 * session. initialize stores the context, opens a private SharedPreferences file, loads the saved
 * user record and then tries a token refresh. login drives a multi-step server login, carrying
 * req_code and access_token between calls, and saves the user record once req_code comes back as
 * 0. generateToken and logout act on the loaded record, and getError turns numeric codes into
 * messages. initialize must run first: login and generateToken return an error while mContext is
 * null, and logout does nothing.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;
import com.garvira.sportal.secid.SPTOtpTokenInfo;

import java.util.Properties;

public class SPSecIDClientSDK {

    private static final String TAG = "SPSecIDClientSDK";

    //////////////////////////////////OTP SDK////////////////////////////////////
    public static final int RESULT_ERROR = -1;/** other error */
    public static final int RESULT_SUCCESS = 0;/** login success */
    public static final int RESULT_NEED_LOGIN = 1;/** access_token expired, need re-login */
    public static final int RESULT_NEED_SMS = 2;/** need CheckCode */
    public static final int RESULT_NEED_EMAIL = 3;/** need CheckCode */

    /**
     * Returned by initialize, login and generateToken. errorCode starts as RESULT_ERROR, so any
     * path that leaves it unset reports failure; data is filled only by generateToken.
     */
    public static class Result {
        public int errorCode = RESULT_ERROR;
        public String errorMessage = "";
        public Properties data = new Properties();
    }

    /**
     * Set by initialize and read by every other call. A null mContext is what login, logout and
     * generateToken treat as not initialized.
     */
    private static Context mContext = null;
    /**
     * In-memory user record loaded from preferences. A successful login overwrites its host, port
     * and username, and generateToken and logout pass it to SPSecID.
     */
    private static SPSecIDUID mUID = null;

    public static Result initialize(final Context context) {
        mContext = context;
        // Resets any half-finished multi-step login, so the next login call starts from step zero;
        // access_token is not reset here.
        req_code = 0;
        Result ret = new Result();
        if (context == null) {
            Log.e(TAG, "initialize error: context is null");
            ret.errorMessage = "context is null";
            return ret;
        }

        // The name is derived from the package, e.g. com.example.app gives
        // com.example.app.secid_sdk_db, so each app keeps its own record.
        sharedperferences_name = context.getPackageName() + ".secid_sdk_db";
        Log.i(TAG, "initialize: sharedperferences_name is " + sharedperferences_name);
        sp = context.getApplicationContext().getSharedPreferences(sharedperferences_name, Context.MODE_PRIVATE);

        // sp was just assigned, so loadData returns a record here. Empty host or username means no
        // finished login has been saved yet.
        mUID = loadData();
        if (TextUtils.isEmpty(mUID.svr_host) || TextUtils.isEmpty(mUID.username)) {
            Log.d(TAG, "userdata is not init, do login first");
            ret.errorCode = RESULT_NEED_LOGIN;
            ret.errorMessage = "用户未登录";
            return ret;
        }

        SPMsgRsp<SPSecIDUserInfo> rsp = SPSecID.refreshToken(context.getApplicationContext(), mUID);
        int errcode = rsp.errcode;
        Log.d(TAG, "refreshToken errcode is " + errcode
                + ", errmsg is " + getError(errcode));

        if (rsp.data() == null) {
            Log.e(TAG, "refreshToken userinfo is null");
        }

        // Only the low 24 bits are compared. All-ones low bits (e.g. errcode -1) are treated as a
        // network failure, which still counts as success when offline OTP was saved as enabled.
        // Low bits 0x404 or 0x403 force a new login, e.g. 0x01000404 masks to 0x404. Any other
        // code is returned unchanged, so 0 passes through as RESULT_SUCCESS.
        if (mUID.otp_offline && (errcode & 0x00FFFFFF) == 0x00FFFFFF) {
            ret.errorCode = RESULT_SUCCESS;
            ret.errorMessage = "离线功能已开启";
        } else if ((errcode & 0x00FFFFFF) == 0x00FFFFFF) {
            ret.errorCode = RESULT_NEED_LOGIN;
            ret.errorMessage = "网络连接失败";
        } else if ((errcode & 0x00FFFFFF) == 0x00000404) {
            ret.errorCode = RESULT_NEED_LOGIN;
            ret.errorMessage = getError(errcode);
        } else if ((errcode & 0x00FFFFFF) == 0x00000403) {
            ret.errorCode = RESULT_NEED_LOGIN;
            ret.errorMessage = getError(errcode);
        } else {
            ret.errorCode = rsp.errcode;
            ret.errorMessage = getError(errcode);
        }

        return ret;
    }

    public static final String PROPERTIES_USERNAME = "username";
    public static final String PROPERTIES_USERPASS = "password";

    public static final String PROPERTIES_SMS_CODE = "check_code_sms";
    public static final String PROPERTIES_EMAIL_CODE = "check_code_mail";

    private static int req_code = 0;
    private static String access_token = "";

    public static Result login(final String host, final int port, final Properties authdata) {
        if (null == mContext) {
            Log.e(TAG, "login:context is null");
            return errorNotInitialized();
        }

        Result result = new Result();
        // Only port 0 is rejected; other out-of-range values are passed on to the server call.
        if (TextUtils.isEmpty(host) || 0 == port) {
            result.errorCode = RESULT_ERROR;
            result.errorMessage = "传入地址或端口错误";
            return result;
        }

        Log.d(TAG, "login " + host + ":" + port + ", request code is " + req_code);

        // A positive req_code means the previous call ended with the server asking for a further
        // step. It is written into the caller's authdata, which this method changes in place.
        if (req_code > 0) {
            authdata.setProperty("req_code", String.valueOf(req_code));
            // Step 3 needs check_code_sms and step 4 check_code_mail, or nothing is sent.
            if (req_code == 3 || req_code == 4) {
                String codeSms = authdata.getProperty("check_code_sms", "");
                String codeEmail = authdata.getProperty("check_code_mail", "");
                Log.d(TAG, "check_code_sms is " + (TextUtils.isEmpty(codeSms) ? "empty" : "set")
                        + ", check_code_mail is " + (TextUtils.isEmpty(codeEmail) ? "empty" : "set"));
                // For req_code 3 the SMS code must be non-empty, and for 4 the email code.
                // Otherwise nothing is sent and req_code is kept, so the caller can retry with the
                // code.
                if (TextUtils.isEmpty(req_code == 3 ? codeSms : codeEmail)) {
                    result.errorCode = RESULT_ERROR;
                    result.errorMessage = "验证码未传入";
                    return result;
                }
            }
        }
        // These two entries are added on every call and replace any same-named keys the caller
        // set. access_token is empty on a first step and carries the server's token on later
        // steps.
        authdata.setProperty("virus", "1");
        authdata.setProperty("access_token", access_token);
        SPMsgRsp<SPSecIDUserInfo> login_rsp = SPSecID.loginServer(mContext.getApplicationContext(), host, port, authdata);
        int errcode = login_rsp.errcode;
        SPSecIDUserInfo userInfo = login_rsp.data();
        // No user info means the request failed. req_code is left unchanged, so a retry repeats
        // the same step.
        if (userInfo == null) {
            result.errorCode = errcode;
            result.errorMessage = getError(errcode);
            Log.e(TAG, "loginServer return null, msg is " + result.errorMessage);
            return result;
        }

        // The server's req_code is stored even when errcode is non-zero, and it decides the step
        // sent by the next login call.
        req_code = userInfo.req_code;
        Log.i(TAG, "loginServer response errcode is " + errcode + ", req_code is " + req_code);
        result.errorCode = errcode;
        // With errcode 0, req_code 2 or 5 keeps errorCode 0 (RESULT_SUCCESS), so only errorMessage
        // tells these steps from a finished login. Steps 3 and 4 map to RESULT_NEED_SMS and
        // RESULT_NEED_EMAIL.
        if (errcode == 0) {
            if (userInfo.access_token != null && !userInfo.access_token.isEmpty())
                access_token = userInfo.access_token;

            mUID.svr_host = userInfo.host;
            mUID.svr_port = userInfo.port;
            mUID.username = userInfo.username;
            // req_code 0 ends the flow: the token is cleared and the record is persisted for the
            // next initialize. Other steps update only the in-memory mUID.
            if (req_code == 0) {
                access_token = "";
                saveData(userInfo);
            } else if (req_code == 2) {
                result.errorMessage = "需要杀毒";
            } else if (userInfo.req_code == 3) {
                result.errorCode = RESULT_NEED_SMS;
                result.errorMessage = "手机验证码登录";
            } else if (userInfo.req_code == 4) {
                result.errorCode = RESULT_NEED_EMAIL;
                result.errorMessage = "邮箱验证码登录";
            } else if (userInfo.req_code == 5) {
                result.errorMessage = "需要修改密码";
            }
        } else {
            result.errorMessage = getError(errcode);
        }

        return result;
    }

    public static void logout() {
        if (null == mContext) {
            Log.e(TAG, "logout context is null");
            return;
        }
        Log.i(TAG, "logout " + mUID.username + "@" + mUID.svr_host + ":" + mUID.svr_port);

        // SPSecID.logout runs on a new thread, so this returns at once with no result. req_code,
        // access_token and the saved preferences are left as they are.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SPSecID.logout(mContext, mUID);
            }
        }).start();
    }

    public static final String RESPONSE_OTP = "totp";
    public static final String RESPONSE_OTP_TIME_LEFT = "left_seconds";

    /********
     *
     * @return Result.data[RESPONSE_OTP, RESPONSE_OTP_TIME_LEFT]
     */
    public static Result generateToken() {
        if (null == mContext) {
            Log.e(TAG, "generateToken: context is null");
            return errorNotInitialized();
        }

        Log.i(TAG, "generateToken " + mUID.username + "@" + mUID.svr_host + ":" + mUID.svr_port);
        // Built from the record loaded by initialize. A failure is reported through errorCode,
        // while the token and the remaining seconds are put into data in every case.
        SPTOtpTokenInfo token_info = SPSecID.totpGenerateToken(mUID);

        Result result = new Result();
        result.errorCode = token_info.errcode;
        result.errorMessage = getError(token_info.errcode);
        result.data.put(RESPONSE_OTP, token_info.token);
        result.data.put(RESPONSE_OTP_TIME_LEFT, token_info.left);

        Log.i(TAG, "totpGenerateToken errcode is " + getError(token_info.errcode)
                + ", left is " + token_info.left);
        return result;
    }

    private static Result errorNotInitialized() {
        Result r = new Result();
        r.errorCode = SPSecIDClientSDK.RESULT_ERROR;
        r.errorMessage = "未初始化";
        return r;
    }

    //////////////////////////////////user info data////////////////////////////////////
    private static String sharedperferences_name = "";
    /**
     * Opened by initialize. loadData returns null and saveData does nothing while it is null.
     */
    private static SharedPreferences sp = null;
    private static SharedPreferences.Editor edit = null;

    private static final String DATA_SVR_HOST = "svr_host";
    private static final String DATA_SVR_PORT = "svr_port";
    private static final String DATA_USERNAME = "username";
    private static final String DATA_OTP_OFFLINE = "otp_offline";
    private static final String DATA_OFFSET_TIME = "offset_time";

    private static SPSecIDUID loadData() {
        SPSecIDUID secIDUID = new SPSecIDUID();
        // Returns null only when initialize has not opened the preferences. The defaults below,
        // port 443 and empty strings, describe a user with nothing saved.
        if (sp == null) {
            Log.e(TAG, "loadData: sp is null");
            return null;
        }

        secIDUID.svr_host = sp.getString(DATA_SVR_HOST, "");
        secIDUID.svr_port = sp.getInt(DATA_SVR_PORT, 443);
        secIDUID.username = sp.getString(DATA_USERNAME, "");
        secIDUID.otp_offline = sp.getBoolean(DATA_OTP_OFFLINE, false);
        secIDUID.offset_time = sp.getLong(DATA_OFFSET_TIME, 0);

        Log.i(TAG, "loadData: svr_host[" + secIDUID.svr_host
                + "], svr_port[" + secIDUID.svr_port
                + "], username[" + secIDUID.username
                + "], otp_offline[" + secIDUID.otp_offline
                + "], offset_time[" + secIDUID.offset_time + "]");

        return secIDUID;
    }

    private static void saveData(SPSecIDUserInfo userInfo) {
        if (sp == null) {
            Log.e(TAG, "saveData sp is null");
            return;
        }
        // Values come from the server's userInfo, not from mUID. apply updates the in-memory
        // preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(DATA_SVR_HOST, userInfo.host);
        editor.putInt(DATA_SVR_PORT, userInfo.port);
        editor.putString(DATA_USERNAME, userInfo.username);
        editor.putBoolean(DATA_OTP_OFFLINE, userInfo.otp_offline);
        editor.putLong(DATA_OFFSET_TIME, userInfo.otp_offset);
        editor.apply();
    }

    //////////////////////////////////error_msg////////////////////////////////////
    private static SparseArray<String> ErrCode = new SparseArray<String>();

    /**
     * Synchronized so the lazy table fill in init runs once even with concurrent callers. The top
     * four bits are masked off before lookup, so -1 becomes 0x0FFFFFFF and gets the
     * network-failure entry. An unknown code comes back as lowercase hex without leading zeros,
     * e.g. 0x01000415 gives 1000415.
     */
    public synchronized static String getError(int msgid) {
        if (ErrCode.size() < 1) {
            init();
        }

        msgid = msgid & 0x0FFFFFFF;
        String msg = ErrCode.get(msgid);
        msg = null != msg ? msg : Integer.toHexString(msgid);

        return msg;
    }

    /**
     * Keys are already in the masked 28-bit form that getError looks up, and several codes share
     * the same message.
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
        ErrCode.put(0x0100040A, "网关发送短信验证码失败，请稍后再试或联系管理员");
        ErrCode.put(0x0100040B, "网关发送邮箱验证码失败，请稍后再试或联系管理员");
        ErrCode.put(0x0100040C, "短信验证码错误或失效");
        ErrCode.put(0x0100040D, "邮箱验证码错误或失效");
        ErrCode.put(0x0100040E, "设备绑定失败");
        ErrCode.put(0x0100040F, "会话已过期，请重新登录");
        ErrCode.put(0x01000410, "认证服务器不可达");
        ErrCode.put(0x01000411, "设备绑定失败");
        ErrCode.put(0x01000412, "当前终端被管理员注销，请重新登录");
        ErrCode.put(0x01000413, "当前终端被管理员禁用，请联系管理员");
        ErrCode.put(0x01000414, "备份服务关闭");
        ErrCode.put(0x01000416, "无效二维码");
        ErrCode.put(0x01000418, "无效二维码");
        ErrCode.put(0x01000419, "二维码超时");
        ErrCode.put(0x0100041A, "无效验证码");
        ErrCode.put(0x0100041B, "无效验证码");
        ErrCode.put(0x0100041C, "密码强度太低");
        ErrCode.put(0x0100041D, "密码错误");
        ErrCode.put(0x0100041E, "新旧密码相同");
        ErrCode.put(0x0100041F, "禁止修改密码");
        ErrCode.put(0x01000420, "用户设备绑定数已达上限");
        ErrCode.put(0x01000421, "许可使用数已达上限");
        ErrCode.put(0x01000422, "账号被锁定，请联系管理员");
        ErrCode.put(0x01000423, "账号被禁用，请联系管理员");
        ErrCode.put(0x01000424, "不允许从当前网络登录，请切换接入网络再尝试");
        ErrCode.put(0x01000425, "验证旧密码失败");
        ErrCode.put(0x01000426, "未配置有效手机号码，请联系管理员");
        ErrCode.put(0x01000427, "未配置有效邮箱地址，请联系管理员");
        ErrCode.put(0x01000431, "用户名不存在");
        ErrCode.put(0x01000437, "用户许可使用数已达上限");
        ErrCode.put(0x01000438, "应用的动态口令服务未开启，请联系管理员");
        ErrCode.put(0x01000439, "应用的二维码服务未开启，请联系管理员");
        ErrCode.put(0x0100043A, "应用的安全令牌服务未开启，请联系管理员");
        ErrCode.put(0x0100043B, "未授权访问该应用，请联系管理员");
        ErrCode.put(0x01000441, "许可已过期，请联系管理员");
        ErrCode.put(0x01000444, "非常用设备");
        ErrCode.put(0x01000445, "令牌已过期");
        ErrCode.put(0x01000446, "非常用设备，请去柜台办理");
        ErrCode.put(0x01000447, "无效的推送请求");
        ErrCode.put(0x01000448, "推送请求已超时");
        ErrCode.put(0x01000450, "推送请求已被处理");
        ErrCode.put(0x01000452, "解绑设备失败");
        ErrCode.put(0x0FFFFFFF, "网络连接失败");
    }
}
