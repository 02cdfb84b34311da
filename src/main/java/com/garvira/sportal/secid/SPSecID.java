/*
 * Static client API for a token-based account service. loginServer posts credentials and device
 * details to a gateway and, once the server reports req_code 0, commits the user info to a session
 * kept in the SPSecIDSessionBox singleton and persists it under the device id. Later calls look
 * the session up by SPSecIDUID and send its access and refresh tokens. Most of them retry once,
 * after the synchronous refreshToken, when the gateway error's low 16 bits equal 1028. TOTP
 * generation and backup or bind-data encryption are handed to SPLibBridge.exeCmd as JSON, with the
 * result read back from a fixed-size byte buffer. The device id is looked up once and cached in a
 * static field shared by every method.
 */
package com.garvira.sportal.secid;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.secid.uniq.SPUniqueIDUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class SPSecID {

    /**
     * Set locally, without contacting the server, whenever no session is found for the given uid.
     * refreshToken also uses it when the session exists but is not online, and secidUnbindDevID
     * uses it for an empty target id.
     */
    public static final int SECID_INVALID_USER = 33555460;
    public static final int SECID_INVALID_QRCODE = 285213696;
    /**
     * Returned by secidAuthenQRCode when SPSecIDQRCode.recognize yields null for the scanned URL.
     */
    public static final int SECID_UNRECOGOIZE_QRCODE = 285213718;

    public static final int SECID_AUTH_FAILED = 252772360;

    public static final int SECID_LOGIN_CODE_SMS = 252772355;
    public static final int SECID_LOGIN_CODE_MAIL = 252772356;
    public static final int SECID_LOGIN_PASS_RESET = 252772357;

    /**
     * Bundle extra key under which startApp hands an auth code to the launched package.
     */
    public static final String SECID_KEY_AUTH_CODE = "secid_auth_code";

    public static SPLog mLog = SPLog.getLogp("[ID]");
    /**
     * Lazily filled by devid(). getUserdata reads it directly as the device id passed to
     * SPSecIDUserInfo.parse.
     */
    private static String mDevID = null;

    /**
     * Looks the id up through SPDeviceUtil only while the cache is null or empty, so a failed
     * lookup is retried on the next call. Once an id is cached the context is not used, which is
     * why getUserdata can pass null after any earlier call has filled the cache.
     */
    public static String devid(Context context) {
        if (TextUtils.isEmpty(mDevID)) {
            Map<String, String> devInfo = SPDeviceUtil.getDeviceInfo(context);
            mDevID = devInfo.get("devid");
        }
        return mDevID;
    }

    /**
     * Handle returned by the asynchronous refreshToken. broker always holds the gateway call
     * currently in flight, so abort cancels whichever of the two chained requests is running.
     */
    public static class SecIDRequest {
        private GatewayBroker broker;
        /**
         * Private, so only refreshToken creates handles. broker stays null when no network call is
         * started.
         */
        private SecIDRequest() {
            broker = null;
        }
        /**
         * Does nothing when no request was started, as on the offline-session path of
         * refreshToken.
         */
        public void abort() {
            if (null != broker) {
                broker.abort();
            }
        }
    }

    public interface SecIDUserinfoCallback {
        void onMsgRspSecIDUserinfo(SPMsgRsp<SPSecIDUserInfo> rsp);
    }

    /**
     * Asynchronous refresh in two chained gateway calls: REFRESH_TOKEN returns new tokens, then
     * GET_UDATA fetches fresh user data with the new access token. The callback, when non-null, is
     * invoked exactly once: on the first call's failure, on the second call's result, or
     * synchronously when there is no online session.
     */
    public static SecIDRequest refreshToken(final Context context, final SPSecIDUID uid, final SecIDUserinfoCallback callback) {
        // Only the first non-empty username ever seen is recorded; later calls never overwrite
        // mSingleUsername once it is set.
        if (null != uid && !TextUtils.isEmpty(uid.username) && TextUtils.isEmpty(SPSecIDSessionBox.mSingleUsername)) {
            SPSecIDSessionBox.mSingleUsername = uid.username;
        }
        // Sessions are reloaded from storage, keyed by device id, before the lookup, so a session
        // stored by an earlier run can be found.
        SPSecIDSessionBox.instance().load(context, devid(context));
        final SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        final SecIDRequest request = new SecIDRequest();
        final SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        // Network calls happen only for an existing online session. Otherwise the else branch
        // reports SECID_INVALID_USER without any request, and the returned handle has a null
        // broker.
        if (null != session && session.isOnline()) {
            GatewayReq msgreq = new GatewayReq(0);
            msgreq.msgid = GatewayBroker.SP_MSGID_SECID_REFRESH_TOKEN;
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgreq.data.put("dev_id", devid(context));

            // The broker is stored on the handle so abort() can cancel this first call.
            request.broker = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port, session.userinfo.host, new GatewayBroker.BrokerCallback() {
                @Override
                public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
                    rsp.errcode = msgrsp.errcode;
                    if (0 == msgrsp.errcode) {
                        // Captured as finals because the inner callback overwrites the tokens of
                        // the freshly parsed user info with these values.
                        final String refresh_token = msgrsp.json.optString("refresh_token");
                        final String access_token = msgrsp.json.optString("access_token");

                        GatewayReq msgreq = new GatewayReq(0);
                        msgreq.msgid = GatewayBroker.SP_MSGID_SECID_GET_UDATA;
                        msgreq.data.put("access_token", access_token);
                        msgreq.data.put("dev_id", SPSecID.devid(context));
                        // The device fingerprint is added only when the stored user info has
                        // gather_dev_feature set.
                        if (session.userinfo.gather_dev_feature) {
                            msgreq.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(context));
                        }
                        // Replacing request.broker moves abort() on to this second call.
                        request.broker = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port, session.userinfo.host, new GatewayBroker.BrokerCallback() {
                            @Override
                            public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
                                rsp.errcode = msgrsp.errcode;
                                if (0 == msgrsp.errcode) {
                                    // The parsed object lacks connection and login details, so
                                    // host, port and username are copied from the old session info
                                    // before it replaces session.userinfo.
                                    SPSecIDUserInfo userinfo = SPSecIDUserInfo.parse(msgrsp.json, SPSecID.devid(context));
                                    userinfo.host = session.userinfo.host;
                                    userinfo.port = session.userinfo.port;
                                    userinfo.username = session.userinfo.username;
                                    userinfo.refresh_token = refresh_token;
                                    userinfo.access_token = access_token;
                                    session.userinfo = userinfo;
                                    // The uid is marked active and the whole box is persisted only
                                    // after both calls succeed.
                                    SPSecIDSessionBox.instance().setActive(uid);
                                    SPSecIDSessionBox.instance().store(context, SPSecID.devid(context));
                                    rsp.setData(userinfo);
                                }
                                // Runs on both outcomes. errcode comes from this second call, and
                                // the data is session.userinfo, which is the new info on success
                                // and the previous info on failure.
                                if (null != callback) {
                                    rsp.setData(session.userinfo);
                                    callback.onMsgRspSecIDUserinfo(rsp);
                                }
                            }
                        });
                    }
                    else {
                        // The first call failed: the user-data request is skipped and the callback
                        // gets the refresh errcode with the unchanged session info.
                        if (null != callback) {
                            rsp.setData(session.userinfo);
                            callback.onMsgRspSecIDUserinfo(rsp);
                        }
                    }
                }
            });
        }
        else {
            if (null != callback) {
                // A placeholder user info is built from the uid's server host, port and username,
                // so the caller can still see which account failed.
                SPSecIDUserInfo secIDUserInfo = new SPSecIDUserInfo();
                secIDUserInfo.host = uid.svr_host;
                secIDUserInfo.port = uid.svr_port;
                secIDUserInfo.username = uid.username;
                rsp.errcode = SPSecID.SECID_INVALID_USER;
                rsp.setData(secIDUserInfo);
                callback.onMsgRspSecIDUserinfo(rsp);
            }
        }
        return request;
    }

    /**
     * Blocking twin of the callback version, used by the retry logic throughout this class.
     * rsp.errcode is first the refresh result and is then overwritten by the user-data result, so
     * 0 means both calls succeeded. For example, a refresh that returns 0 followed by a user-data
     * call that fails leaves the second call's errcode.
     */
    public static SPMsgRsp<SPSecIDUserInfo> refreshToken(Context context, SPSecIDUID uid) {
        if (null != uid && !TextUtils.isEmpty(uid.username) && TextUtils.isEmpty(SPSecIDSessionBox.mSingleUsername)) {
            SPSecIDSessionBox.mSingleUsername = uid.username;
        }
        SPSecIDSessionBox.instance().load(context, devid(context));
        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null != session && session.isOnline()) {
            GatewayReq msgreq = new GatewayReq(0);
            msgreq.msgid = GatewayBroker.SP_MSGID_SECID_REFRESH_TOKEN;
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgreq.data.put("dev_id", devid(context));
            GatewayRsp msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
            rsp.errcode = msgrsp.errcode;
            if (0 == msgrsp.errcode) {
                String access_token = msgrsp.json.optString("access_token");
                String refresh_token = msgrsp.json.optString("refresh_token");

                // Fetches user data with the new access token; gather_dev_feature decides whether
                // a device fingerprint is sent.
                SPMsgRsp<SPSecIDUserInfo> user = getUserdata(context, session.userinfo.host, session.userinfo.port, access_token, session.userinfo.gather_dev_feature);
                rsp.errcode = user.errcode;
                if (user.errcode == 0) {
                    user.data().host = session.userinfo.host;
                    user.data().port = session.userinfo.port;
                    user.data().username = session.userinfo.username;
                    user.data().access_token = access_token;
                    user.data().refresh_token = refresh_token;
                    // After this assignment, callers reading session.userinfo see the refreshed
                    // tokens. The retry blocks elsewhere re-read the tokens from session.userinfo
                    // after this method returns 0.
                    session.userinfo = user.data();

                    SPSecIDSessionBox.instance().setActive(uid);
                    SPSecIDSessionBox.instance().store(context, devid(context));
                }
            }
            // The data is set in both outcomes: the new info when every step succeeded, otherwise
            // the info the session already held.
            rsp.setData(session.userinfo);
        }
        else {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            // An empty SPSecIDUserInfo rather than null, so callers can read data() without a null
            // check.
            rsp.setData(new SPSecIDUserInfo());
        }
        return rsp;
    }

    /**
     * Blocking GET_UDATA call. The result carries only what the server returned plus host and
     * port; username and tokens are left for the caller to fill in.
     */
    private static SPMsgRsp<SPSecIDUserInfo> getUserdata(Context context, String host, int port, String access_token, boolean gather_dev_feature) {
        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSGID_SECID_GET_UDATA;
        msgreq.data.put("access_token", access_token);
        // Relies on the cached device id; the null context is reached only if the cache is still
        // empty.
        msgreq.data.put("dev_id", devid(null));
        if (gather_dev_feature) {
            msgreq.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(context));
        }
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, host, port);
        rsp.errcode = msgrsp.errcode;
        if (0 == msgrsp.errcode) {
            SPSecIDUserInfo userinfo = SPSecIDUserInfo.parse(msgrsp.json, mDevID);
            userinfo.host = host;
            userinfo.port = port;
            rsp.setData(userinfo);
        }
        return rsp;
    }

    /**
     * Blocking login that must run off the main thread; it throws RuntimeException when called on
     * the main thread. A successful response whose req_code is non-zero is returned to the caller
     * but not committed, so a multi-step login can continue with another call.
     */
    public static SPMsgRsp<SPSecIDUserInfo> loginServer(Context context, String host, int port, Properties authdata) {
        if (SPSystemUtil.isRunInMainThread()) {
            throw new RuntimeException("Cann't be invoked in main thread");
        }

        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSGID_SECID_LOGIN;

        SPSecIDUID uid = new SPSecIDUID(authdata.getProperty("username", ""), host, port);
        // The session is looked up with false as the second argument, unlike the other lookups
        // here. Its cachedAccessToken and cahcedUserInfo carry state from one login step to the
        // next.
        final SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, false);

        msgreq.data.put("username", authdata.getProperty("username", ""));
        msgreq.data.put("password", authdata.getProperty("password", ""));
        msgreq.data.put("req_code", authdata.getProperty("req_code", "1"));
        msgreq.data.put("dev_id", devid(context));
        // Token precedence: the caller's access_token property first, then the session's cached
        // token, then an empty string.
        String access_token = authdata.getProperty("access_token", "");
        if (TextUtils.isEmpty(access_token)) {
            access_token =  TextUtils.isEmpty(session.cachedAccessToken) ? "" : session.cachedAccessToken;
        }
        msgreq.data.put("access_token", access_token);

        msgreq.data.put("check_code_sms", authdata.getProperty("check_code_sms", ""));
        msgreq.data.put("check_code_mail", authdata.getProperty("check_code_mail", ""));

        msgreq.data.put("auth_cert_type", authdata.getProperty("auth_cert_type", ""));
        msgreq.data.put("auth_cert_base64", authdata.getProperty("auth_cert_base64", ""));
        msgreq.data.put("auth_cert_pass", authdata.getProperty("auth_cert_pass", ""));
        msgreq.data.put("auth_cert_sign", authdata.getProperty("auth_cert_sign", ""));


        Map<String, String> devInfo = SPDeviceUtil.getDeviceInfo(context);
        // Overwrites the dev_id set a few lines above with the value read straight from
        // getDeviceInfo.
        msgreq.data.put("dev_id", devInfo.get("devid"));
        msgreq.data.put("dev_os", devInfo.get("os"));
        msgreq.data.put("dev_os_version", devInfo.get("os_version"));
        msgreq.data.put("dev_model", devInfo.get("model"));
        msgreq.data.put("virus", authdata.getProperty("virus", "0"));
        // The rooted flag is sent as the string "1" or "0", like the other boolean fields in these
        // requests.
        msgreq.data.put("rooted", SPDeviceUtil.isRooted() ? "1" : "0");

        msgreq.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(context));

        // Every caller property whose key starts with "extra_" is forwarded unchanged. For
        // example, extra_lang=en is sent as extra_lang=en.
        for (Object key : authdata.keySet()) {
            String name = key.toString();
            if (name.startsWith("extra_")) {
                msgreq.data.put(name, authdata.getProperty(name));
            }
        }
        // When the SDK device-id suffix is non-empty, extra_dev_type is forced to "1", replacing
        // any caller-supplied value for that key.
        if (!TextUtils.isEmpty(SPApplication.getSdkDevIDSuffix())) {
            msgreq.data.put("extra_dev_type", "1");
        }

        GatewayRsp msgrsp = GatewayBroker.request(msgreq, host, port);
        rsp.errcode = msgrsp.errcode;
        // A successful errcode with a null JSON body is treated like a failure: no data is set and
        // the session is left unchanged.
        if (msgrsp.errcode == 0 && null != msgrsp.json) {
            SPSecIDUserInfo userinfo = SPSecIDUserInfo.parse(msgrsp.json, devid(context));
            userinfo.host = host;
            userinfo.port = port;

            // If the server returns no token, the token that was sent is kept. A returned token is
            // cached on the session so that a later loginServer call for the same uid without an
            // access_token reuses it.
            if (TextUtils.isEmpty(userinfo.access_token)) {
                userinfo.access_token = access_token;
            } else {
                session.cachedAccessToken = userinfo.access_token;
            }

            rsp.setData(userinfo);

            // The credentials are kept on the session even when req_code is non-zero;
            // secidResetPassword prefers this cached info over the committed one.
            session.cahcedUserInfo = userinfo;
            session.cahcedUserInfo.username = authdata.getProperty("username", "");
            session.cahcedUserInfo.password = authdata.getProperty("password", "");

            // Only req_code 0 commits the info as the session's user info, marks the uid active
            // and persists the box.
            if (rsp.data().req_code == 0) {
                session.setUserinfo(session.cahcedUserInfo);
                SPSecIDSessionBox.instance().setActive(uid);
                SPSecIDSessionBox.instance().store(context, devid(context));
            }
        }
        return rsp;
    }

    /**
     * Returns null when no session exists for the uid. Otherwise the local session is removed and
     * persisted before the LOGOUT call, so local state is cleared even if the request fails.
     */
    public static GatewayRsp logout(Context context, SPSecIDUID uid) {
        GatewayRsp rsp = null;
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null != session) {
            SPSecIDSessionBox.instance().remove(context, devid(context), uid);
            GatewayReq msgreq = new GatewayReq(0);
            msgreq.msgid = GatewayBroker.SP_MSGID_SECID_LOGOUT;
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgreq.data.put("dev_id", devid(context));
            // Addresses the server from the uid itself rather than from the session's user info.
            rsp = GatewayBroker.request(msgreq, uid.svr_host, uid.svr_port);
        }
        return rsp;
    }

    /**
     * Builds a TOTP request from the session's stored OTP settings and has the native library
     * generate the token. errcode starts at -1 and is then overwritten by the native return value,
     * or by SECID_INVALID_USER when no session exists.
     */
    public static SPTOtpTokenInfo totpGenerateToken(SPSecIDUID uid) {
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        SPTOtpTokenInfo token = new SPTOtpTokenInfo();
        token.errcode = -1;
        if (null == session) {
            Log.d("totpGenerateToken", "totpGenerateToken can not find session for " + uid.username + "@" + uid.svr_host + ":" + uid.svr_port);
            token.errcode = SECID_INVALID_USER;
        }
        else {
            JSONObject reqjson = new JSONObject();
            SPJSONUtil.put(reqjson, "key", session.userinfo.otp_key);
            SPJSONUtil.put(reqjson, "mask", session.userinfo.otp_mask);
            // Numeric settings are sent as strings here, whereas the offline variant puts raw
            // numbers.
            SPJSONUtil.put(reqjson, "offset", String.valueOf(session.userinfo.otp_offset));
            SPJSONUtil.put(reqjson, "step", String.valueOf(session.userinfo.otp_step));
            SPJSONUtil.put(reqjson, "digits", String.valueOf(session.userinfo.otp_digits));
            SPJSONUtil.put(reqjson, "algo", session.userinfo.otp_algo);

            byte[] rsp = new byte[1024];
            // The native call writes its JSON reply into the 1024-byte buffer; token and left are
            // read only when it returns 0.
            if (0 == (token.errcode = SPLibBridge.exeCmd("token_generate_totp", reqjson.toString(), rsp))) {
                JSONObject rspjson = SPJSONUtil.parseObject(new String(rsp));
                token.token = rspjson.optString("token_totp");
                // If the reply has no left field, the full step length is used.
                token.left = rspjson.optInt("left", (int) session.userinfo.otp_step);
            }
        }
        return token;
    }

    /**
     * The same native command without a session: the mask is empty and the digit count is fixed at
     * 6.
     */
    public static SPTOtpTokenInfo totpGenerateTokenOffline(String key, long offset, long step, String algo) {
        SPTOtpTokenInfo token = new SPTOtpTokenInfo();
        token.errcode = -1;

        JSONObject reqjson = new JSONObject();
        SPJSONUtil.put(reqjson, "key", key);
        SPJSONUtil.put(reqjson, "mask", "");
        SPJSONUtil.put(reqjson, "offset", offset);
        SPJSONUtil.put(reqjson, "step", Long.valueOf(step));
        SPJSONUtil.put(reqjson, "digits", 6);
        SPJSONUtil.put(reqjson, "algo", algo);

        byte[] rsp = new byte[1024];
        if (0 == (token.errcode = SPLibBridge.exeCmd("token_generate_totp", reqjson.toString(), rsp))) {
            JSONObject rspjson = SPJSONUtil.parseObject(new String(rsp));
            token.token = rspjson.optString("token_totp");
            token.left = rspjson.optInt("left", (int) step);
        }
        return token;
    }

    /**
     * Passes an entire OTP URI to the same native command. On success the full reply JSON is kept
     * on the token together with the URI, and left defaults to 30 when missing.
     */
    public static SPTOtpTokenInfo otpAuth(String otpuri) {
        SPTOtpTokenInfo token = new SPTOtpTokenInfo();
        token.errcode = -1;

        JSONObject reqjson = new JSONObject();
        SPJSONUtil.put(reqjson, "otp_uri", otpuri);

        byte[] rsp = new byte[1024];
        if (0 == (token.errcode = SPLibBridge.exeCmd("token_generate_totp", reqjson.toString(), rsp))) {
            JSONObject rspjson = SPJSONUtil.parseObject(new String(rsp));
            token.otpuri = otpuri;
            token.setResponseJSON(rspjson);
            token.token = rspjson.optString("token_totp");
            token.left = rspjson.optInt("left", 30);
        }
        return token;
    }

    /**
     * Fetches application info for an app code. The retry pattern used throughout this class
     * starts here: the error code is masked to its low 16 bits, so 0x00030404 & 0xffff = 0x0404 =
     * 1028 triggers a single synchronous refreshToken, and the request is resent only if that
     * refresh returns 0.
     */
    private static SPMsgRsp<SPSecIDAppInfo> secidGetAppInfo(Context context, SPSecIDSession session, String appcode) {
        SPMsgRsp<SPSecIDAppInfo> rsp = new SPMsgRsp<SPSecIDAppInfo>();
        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSGID_SECID_GET_APPINFO;
        msgreq.data.put("access_token", session.userinfo.access_token);
        msgreq.data.put("refresh_token", session.userinfo.refresh_token);
        msgreq.data.put("app_code", appcode);
        msgreq.data.put("dev_id", devid(context));
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
        // The uid is rebuilt from the session's own username, host and port for the refresh
        // lookup.
        SPSecIDUID uid = new SPSecIDUID(session.userinfo.username, session.userinfo.host, session.userinfo.port);
        // on a token error, refresh the token and retry once
        if ((msgrsp.errcode & 0xffff) == 1028 && refreshToken(context, uid).errcode == 0) {
            // The tokens are re-read from session.userinfo before resending, because a successful
            // refresh replaces that object.
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
        }
        // This is the result of the retry when one happened, otherwise of the first call. A failed
        // refresh leaves the original error.
        rsp.errcode = msgrsp.errcode;
        if (rsp.errcode == 0) {
            rsp.setData(SPSecIDAppInfo.parse(msgrsp.json));
        }
        return rsp;
    }

    /**
     * Three outcomes: no session gives SECID_INVALID_USER, an unrecognised code gives
     * SECID_UNRECOGOIZE_QRCODE, and otherwise the app-info lookup's errcode and data are returned.
     */
    public static SPMsgRsp<SPSecIDAppInfo> secidAuthenQRCode(Context context, SPSecIDUID uid,  String codeURL) {
        SPMsgRsp<SPSecIDAppInfo> rsp = new SPMsgRsp<SPSecIDAppInfo>();
        SPSecIDQRCode qrcode = null;
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            Log.e("SPSecID", "session is null");
            rsp.errcode = SPSecID.SECID_INVALID_USER;
        }
        else if (null == (qrcode = SPSecIDQRCode.recognize(codeURL, session.userinfo.host, session.userinfo.port))) {
            Log.e("SPSecID", "recognize qrcode error");
            rsp.errcode = SPSecID.SECID_UNRECOGOIZE_QRCODE;
        }
        else {
            // The code extracted from the QR code is sent as app_code.
            SPMsgRsp<SPSecIDAppInfo> app = secidGetAppInfo(context, session, qrcode.code);
            rsp.errcode = app.errcode;
            if (0 == app.errcode) {
                rsp.setData(app.data());
            }
        }
        return rsp;
    }

    /**
     * Approves the app, or refuses it when refuse is true, using the sid and app id from an
     * earlier app-info lookup. Optional binds supply a username and password, and an
     * SPSecIDAuthResult is parsed on success.
     */
    public static SPMsgRsp<SPSecIDAuthResult> secidAuthenApp(Context context, SPSecIDUID uid, SPSecIDAppInfo app, boolean refuse, Properties binds) {
        SPMsgRsp<SPSecIDAuthResult> rsp = new SPMsgRsp<SPSecIDAuthResult>();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
        }
        else {
            GatewayReq msgreq = new GatewayReq(0);
            msgreq.msgid = GatewayBroker.SP_MSGID_SECID_AUTH_APP;
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgreq.data.put("sid", app.sid);
            msgreq.data.put("app_id", app.appid);
            msgreq.data.put("dev_id", devid(context));
            msgreq.data.put("refuse", refuse ? "1" : "0");
            // Without binds, no username or password fields are sent at all.
            if (null != binds) {
                msgreq.data.put("username", binds.getProperty("username", ""));
                msgreq.data.put("password", binds.getProperty("password", ""));
            }
            GatewayRsp msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
            // The same single refresh-and-resend rule as in secidGetAppInfo.
            if ((msgrsp.errcode & 0xffff) == 1028 && refreshToken(context, uid).errcode == 0) {
                msgreq.data.put("access_token", session.userinfo.access_token);
                msgreq.data.put("refresh_token", session.userinfo.refresh_token);
                msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
            }
            rsp.errcode = msgrsp.errcode;
            if (rsp.errcode == 0) {
                SPSecIDAuthResult result = new SPSecIDAuthResult();
                result.parse(msgrsp.json);
                rsp.setData(result);
            }
        }
        return rsp;
    }

    /**
     * Encrypts data with the session's sid_pubkey through the native library, using a 64 KiB reply
     * buffer. Both a missing session and a non-zero native result give an empty string, so callers
     * cannot tell the two apart.
     */
    public static String secidEncryptBindData(SPSecIDUID uid, String data) {
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null != session) {
            byte[] bytes = new byte[65536];
            JSONObject reqjson = new JSONObject();
            SPJSONUtil.put(reqjson, "pubkey", session.userinfo.sid_pubkey);
            SPJSONUtil.put(reqjson, "bind_data", data);
            if (0 == SPLibBridge.exeCmd("secid_encrypt_authinfo", reqjson.toString(), bytes)) {
                JSONObject rspjson = SPJSONUtil.parseObject(new String(bytes));
                return rspjson.optString("bind_data");
            }
        }
        return "";
    }

    /**
     * The native return value is not checked; success is decided by the _errcode field of the
     * reply JSON. A missing field counts as Integer.MAX_VALUE, that is failure. On success the
     * decrypted backup_data is parsed into bind records.
     */
    private static SPMsgRsp<List<SPSecIDBindInfo>> secidDecryptBackup(String password, String backupdata){
        SPMsgRsp<List<SPSecIDBindInfo>> rsp = new SPMsgRsp<List<SPSecIDBindInfo>>();
        JSONObject reqjson = new JSONObject();
        SPJSONUtil.put(reqjson, "password", password);
        SPJSONUtil.put(reqjson, "backup_data", backupdata);
        byte[] rspbytes = new byte[1024 * 64];
        SPLibBridge.exeCmd("secid_decrypt_backup", reqjson.toString(), rspbytes);
        JSONObject json = SPJSONUtil.parseObject(new String(rspbytes));
        rsp.errcode = json.optInt("_errcode", Integer.MAX_VALUE);
        if (0 == rsp.errcode) {
            backupdata = json.optString("backup_data");
            rsp.setData(SPSecIDBindInfo.parseBackup(backupdata));
        }
        else {
            rsp.errmsg = "解密数据失败";
        }
        return rsp;
    }

    /**
     * Builds the backup from the bind list, encrypts it natively with the password, and uploads
     * the ciphertext. Nothing is sent unless the encryption reply has _errcode 0, and rsp.errcode
     * is assigned only from the upload result.
     */
    public static SPMsgRspEmpty secidPutBackup(Context context, SPSecIDUID uid, String password, List<SPSecIDBindInfo> binds) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            return rsp;
        }
        JSONObject reqjson = new JSONObject();
        SPJSONUtil.put(reqjson, "password", password);
        SPJSONUtil.put(reqjson, "backup_data", SPSecIDBindInfo.buildBackup(binds));
        byte[] rspbytes = new byte[1024 * 64];
        SPLibBridge.exeCmd("secid_encrypt_backup", reqjson.toString(), rspbytes);

        JSONObject json = SPJSONUtil.parseObject(new String(rspbytes));
        int errcode = json.optInt("_errcode", Integer.MAX_VALUE);
        if (0 == errcode) {
            GatewayReq msgreq = new GatewayReq(0);
            msgreq.msgid = GatewayBroker.SP_MSGID_SECID_BAK_UPLOAD;
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgreq.data.put("backup_data", json.optString("backup_data"));
            msgreq.data.put("dev_id", devid(context));
            GatewayRsp msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
            // The upload uses the same single refresh-and-resend rule as the other calls.
            if ((msgrsp.errcode & 0xffff) == 1028 && refreshToken(context, uid).errcode == 0) {
                msgreq.data.put("access_token", session.userinfo.access_token);
                msgreq.data.put("refresh_token", session.userinfo.refresh_token);
                msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
            }
            rsp.errcode = msgrsp.errcode;
        }
        return rsp;
    }

    /**
     * Downloads the encrypted backup and decrypts it with the password. A successful download
     * returns the decryption response itself, so a wrong password shows up as that response's
     * errcode and message rather than a gateway error.
     */
    public static SPMsgRsp<List<SPSecIDBindInfo>> secidGetBackup(Context context, SPSecIDUID uid, String password) {
        SPMsgRsp<List<SPSecIDBindInfo>> rsp = new SPMsgRsp<List<SPSecIDBindInfo>>();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            return rsp;
        }
        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSGID_SECID_BAK_DOWNLOAD;
        msgreq.data.put("access_token", session.userinfo.access_token);
        msgreq.data.put("refresh_token", session.userinfo.refresh_token);
        msgreq.data.put("dev_id", devid(context));
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
        if ((msgrsp.errcode & 0xffff) == 1028 && refreshToken(context, uid).errcode == 0) {
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
        }
        rsp.errcode = msgrsp.errcode;
        if (0 == msgrsp.errcode) {
            return secidDecryptBackup(password, msgrsp.json.optString("backup_data"));
        }
        else {
            rsp.errmsg = "获取备份数据失败";
        }
        return rsp;
    }

    /**
     * Changes the password using the cached info left by an unfinished login if there is one,
     * otherwise the committed user info. Its req_code is sent along with the old and new passwords
     * and the verify code; null or empty values are sent as empty strings.
     */
    public static SPMsgRspEmpty secidResetPassword(Context context, SPSecIDUID uid, String newPass, String oldPass, String verifyCode) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, false);
        if (null == session.cahcedUserInfo && null == session.userinfo) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSGID_SECID_RESET_PASSW;

        // Cached login info takes precedence over the committed session info.
        SPSecIDUserInfo userinfo = null != session.cahcedUserInfo ? session.cahcedUserInfo : session.userinfo;

        msgreq.data.put("access_token", userinfo.access_token);
        msgreq.data.put("refresh_token", userinfo.refresh_token);
        msgreq.data.put("req_code", String.valueOf(userinfo.req_code));
        msgreq.data.put("password_new", null != newPass ? newPass : "");
        msgreq.data.put("password_old", null != oldPass ? oldPass : "");
        msgreq.data.put("verify_code", TextUtils.isEmpty(verifyCode) ? "" : verifyCode);
        msgreq.data.put("dev_id", devid(context));

        GatewayRsp msgrsp = GatewayBroker.request(msgreq, userinfo.host, userinfo.port);
        // The refresh retry is attempted only when the info used has req_code 0. The resend then
        // takes its tokens, host and port from session.userinfo, not from the cached info.
        if ((msgrsp.errcode & 0xffff) == 1028 && userinfo.req_code == 0 && refreshToken(context, uid).errcode == 0) {
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
        }
        rsp.errcode = msgrsp.errcode;
        return rsp;
    }

    /**
     * Requests an auth code for appid. Only params keys starting with "extra_" are forwarded, and
     * on success the auth_code string from the reply becomes the data.
     */
    public static SPMsgRsp<String> secidRequestAuthCode(Context context, SPSecIDUID uid, String appid, Properties params) {
        SPMsgRsp<String> rsp = new SPMsgRsp<String>();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            return rsp;
        }
        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSGID_SECID_REQ_AUTH_CODE;
        msgreq.data.put("access_token", session.userinfo.access_token);
        msgreq.data.put("refresh_token", session.userinfo.refresh_token);
        msgreq.data.put("app_id", appid);
        msgreq.data.put("dev_id", devid(context));
        if (null != params) {
            for (Object key : params.keySet()) {
                String skey = key.toString();
                if (skey.startsWith("extra_")) {
                    msgreq.data.put(skey, params.getProperty(skey));
                }
            }
        }
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
        if ((msgrsp.errcode & 0xffff) == 1028 && refreshToken(context, uid).errcode == 0) {
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
        }
        rsp.errcode = msgrsp.errcode;
        if (rsp.errcode == 0) {
            rsp.setData(msgrsp.json.optString("auth_code"));
        }
        return rsp;
    }

    /**
     * Answers a pending push: allows is sent as "1" or "0" together with the push id, with the
     * same refresh-and-resend rule as the other calls.
     */
    public static SPMsgRspEmpty secidPushAllows(Context context, SPSecIDUID uid, String pushID, boolean allows) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
        }
        else {
            GatewayReq msgreq = new GatewayReq(0);
            msgreq.msgid = GatewayBroker.SP_MSGID_SECID_PUSH_RESPOND;
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgreq.data.put("dev_id", devid(context));
            msgreq.data.put("push_id", pushID);
            msgreq.data.put("allows", allows ? "1" : "0");
            GatewayRsp msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
            if ((msgrsp.errcode & 0xffff) == 1028 && refreshToken(context, uid).errcode == 0) {
                msgreq.data.put("access_token", session.userinfo.access_token);
                msgreq.data.put("refresh_token", session.userinfo.refresh_token);
                msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
            }
            rsp.errcode = msgrsp.errcode;
        }
        return rsp;
    }

    /**
     * Asks the server to unbind another device id from this account. dev_id identifies the calling
     * device and dev_id_target the one to remove.
     */
    public static SPMsgRspEmpty secidUnbindDevID(Context context, SPSecIDUID uid, String devid) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        devid = SPStringUtil.opt(devid);
        // An empty target id, after SPStringUtil.opt, is rejected with the same SECID_INVALID_USER
        // code as a missing session, and no request is sent.
        if (null == session || devid.length() < 1) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
        }
        else {
            GatewayReq msgreq = new GatewayReq(0);
            msgreq.msgid = GatewayBroker.SP_MSGID_SECID_UNBIND_DEVICE;
            msgreq.data.put("access_token", session.userinfo.access_token);
            msgreq.data.put("refresh_token", session.userinfo.refresh_token);
            msgreq.data.put("dev_id", devid(context));
            msgreq.data.put("dev_id_target", devid);
            GatewayRsp msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
            if ((msgrsp.errcode & 0xffff) == 1028 && refreshToken(context, uid).errcode == 0) {
                msgreq.data.put("access_token", session.userinfo.access_token);
                msgreq.data.put("refresh_token", session.userinfo.refresh_token);
                msgrsp = GatewayBroker.request(msgreq, session.userinfo.host, session.userinfo.port);
            }
            rsp.errcode = msgrsp.errcode;
        }
        return rsp;
    }

    /**
     * Launches the given package through SPIntentUtil.loadApp with the auth code in the extras
     * under SECID_KEY_AUTH_CODE; the third argument is passed as null.
     */
    public static void startApp(Context context, String pkgname, String authCode) {
        Bundle extras = new Bundle();
        extras.putString(SPSecID.SECID_KEY_AUTH_CODE, authCode);
        SPIntentUtil.loadApp(context, pkgname, null, extras);
    }
}
