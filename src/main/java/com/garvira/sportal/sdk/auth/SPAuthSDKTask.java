/*
 * Drives a VPN login for SDK callers as a state machine over SPAuthModel. vpnAuth opens the
 * connection, and the model then reports stages to onAuthModelStageChanged. That method submits
 * the credentials from the stored properties, starts or requests a second-factor step, and reports
 * success when the model finishes. The caller answers second-factor prompts through vpnVerifyCode,
 * whose action depends on mState. Every outcome reaches the caller's OnVPNLoginCallback through
 * fireLoginMessage, posted to the main thread after a short delay; gateway and model errors both
 * pass through fireErrorMessage.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;

import java.util.Locale;
import java.util.Properties;

/**
 * 封装完整的认证逻辑, 使用SDK登录VPN； 认证对话被封装在SPAuthModel内部
 */
public class SPAuthSDKTask implements GatewayBroker.BrokerCallback, SPAuthModel.OnAuthModelCallback {
    /**
     * mState starts at 0 and becomes CONNECTED on the username stage, AUTHEN_ONE on the
     * second-factor stage, SENT_CODE once a code is expected, FINISHED on success and ERROR on
     * most failures. vpnVerifyCode branches on it.
     */
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_AUTHEN_ONE = 2;
    private static final int STATE_SENT_CODE = 3;
    private static final int STATE_FINISHED = 4;
    private static final int STATE_ERROR = 10;

    private Context mContext;
    private SPVPNClient.OnVPNLoginCallback mCallback = null;
    private int mState = 0;
    /**
     * The outstanding code-send request, cleared when its response arrives or on abort.
     */
    private GatewayBroker mPendingTask = null;
    private SPAuthModel mModel = null;
    private Properties mParams = null;

    public SPAuthSDKTask(Context context, SPVPNClient.OnVPNLoginCallback callback) {
        // Keeps the application context rather than the context the caller passed.
        mContext = (null != context ? context.getApplicationContext() : null);
        setCallback(callback);
        mPendingTask = null;
        mModel = new SPAuthModel(mContext, this, false);
        mState = 0;
    }

    public void setCallback(SPVPNClient.OnVPNLoginCallback callback) {
        // A null callback is ignored, so the previous callback stays in place.
        if (null != callback)
            mCallback = callback;
    }

    @Override
    public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
        mPendingTask = null;
        // A zero errcode means the code request succeeded, and nothing is reported for it.
        if (0 != msgrsp.errcode) {
            fireErrorMessage(msgrsp.errcode, msgrsp.errmsg);
        }
    }

    public boolean isPending() {
        // True while either this task's own gateway request or the model has work outstanding.
        return (null != mPendingTask || mModel.hasPendingTask());
    }

    public void abort() {
        if (null != mPendingTask) {
            mPendingTask.abort();
            mPendingTask = null;
        }
        mModel.vpnAbort();
    }

    public void vpnAuth(String vpn_host, int vpn_port, Properties param) {
        // Resets the state and stores the parameters that onAuthModelStageChanged reads once the
        // model reaches the username stage.
        mState = 0;
        mParams = param;
        mModel.vpnConnect(vpn_host, vpn_port);
    }

    public void vpnVerifyCode(String username, String target, String code) {
        username = SPStringUtil.opt(username);
        target = SPStringUtil.opt(target);
        code = SPStringUtil.opt(code);
        // For a SecID server the code is submitted at once, whatever the state. An empty username
        // falls back to the model's username.
        if (mModel.currentAuthServer().sub_type == SPAuthServerInfo.AUTH_TYPE_SECID) {
            String qrcode_username = username.length() > 0 ? username : mModel.getUsername();
            mModel.vpnAuth(qrcode_username, "", code, null);
        }
        // 重新发送验证码
        else if (target.length() > 0 && mState == STATE_AUTHEN_ONE) {
            GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_CODE_SEND);
            if (mModel.currentAuthServer().sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_SMS) {
                req.data.put("code_type", "sms");
            } else if (mModel.currentAuthServer().sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_MAIL) {
                req.data.put("code_type", "email");
            } else {
                // A resend for any other server type returns without telling the caller.
                return;
            }
            // Storing the target on the server info keeps it for later prompts.
            mModel.currentAuthServer().vcode_target = target;
            req.data.put("code_target", target);
            mPendingTask = mModel.vpnRequest(req, this);
            // From here a non-empty code in the next call is submitted. Example: with an SMS
            // server in AUTHEN_ONE, vpnVerifyCode("", target, "") sends the code and fires
            // NEED_VCCODE_SMS; a following vpnVerifyCode("", "", "123456") calls vpnAuth with the
            // model's username.
            mState = STATE_SENT_CODE;
            fireLoginMessage(mModel.currentAuthServer().sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_SMS
                    ? SPVPNClient.MSGID_LOGIN_NEED_VCCODE_SMS : SPVPNClient.MSGID_LOGIN_NEED_VCCODE_EMAIL, target, 10L);
        } else if (code.length() > 0 && mState == STATE_SENT_CODE) {
            // The second step sends an empty password, and the model's stored username identifies
            // the user.
            mModel.vpnAuth(mModel.getUsername(), "", code, null);
        } else {
            // Any other combination reports MSGID_LOGIN_FAIL after 10 ms.
            fireLoginMessage(SPVPNClient.MSGID_LOGIN_FAIL, "[02000404]无效的认证会话", 10L);
        }
    }

    private void fireLoginMessage(final int msgid, final String msgtext, long delay) {
        if (null != mCallback) {
            // Runs on the main thread after delay ms; an exception thrown by the callback is
            // caught and dropped. Nothing is sent when no callback is set.
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCallback.onVPNLoginMessage(msgid, msgtext);
                    } catch (Exception e) {
                    }
                }
            }, delay);
        }
    }

    /**
     * Example: errcode 255 with text "x" becomes "[000000FF]x" when withErrorCode is set. An empty
     * text is replaced by the message GatewayErrorText gives for the code.
     */
    private void fireErrorMessage(int errcode, String errmsg) {
        if (TextUtils.isEmpty(errmsg)) {
            fireLoginMessage(SPVPNClient.MSGID_LOGIN_FAIL, GatewayErrorText.getErrMsg(errcode), 10L);
        } else if (GatewayErrorText.withErrorCode) {
            fireLoginMessage(SPVPNClient.MSGID_LOGIN_FAIL, String.format(Locale.getDefault(), "[%08X]%s", errcode, errmsg), 10L);
        } else {
            fireLoginMessage(SPVPNClient.MSGID_LOGIN_FAIL, errmsg, 10L);
        }
    }

    @Override
    public void onAuthModelBusy(SPAuthModel model, boolean busy, String notice) {
    }

    @Override
    public void onAuthModelError(SPAuthModel model, int errcode, String errmsg) {
        // a refused code leaves the second step open for another code
        if (mState != STATE_SENT_CODE) {
            mState = STATE_ERROR;
        }
        fireErrorMessage(errcode, errmsg);
    }

    @Override
    public void onAuthModelStageChanged(SPAuthModel model, int stage) {
        if (stage == SPAuthModel.STAGE_AUTH_UNAME) {
            // mParams comes from vpnAuth, so vpnAuth must run before this stage is reached.
            mModel.setAuthServer(mParams.getProperty("auth_server"));
            SPAuthServerInfo authsvr = mModel.currentAuthServer();
            // setSSLSMX below is called for SMX certificates. When this point is reached on the
            // main thread, the whole stage is rerun on a new thread, where this check fails and
            // the work goes on.
            if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT && mModel.portalInfo.smxCertEnable && SPSystemUtil.isRunInMainThread()) {
                new Thread() {
                    @Override
                    public void run() {
                        onAuthModelStageChanged(model, stage);
                    }
                }.start();
                return;
            }

            mState = STATE_CONNECTED;
            String username = mParams.getProperty("auth_username");
            String password = mParams.getProperty("auth_password");
            String sdcardpin = mParams.getProperty("sdcard_pin");

            if (SPOEM.isOEM_MPolicyZJ() && TextUtils.isEmpty(sdcardpin)) {
                // For this OEM build, an empty PIN is replaced by a fixed value.
                sdcardpin = "1111111";
            }

            String vcode = "";
            SPLiteBundle extras = new SPLiteBundle();
            // Every property whose name starts with extra_ is passed on under the same name with
            // its value trimmed; for example, extra_dept=" a " becomes extra_dept=a.
            for (Object key : mParams.keySet()) {
                String name = key.toString();
                if (name.startsWith("extra_")) {
                    extras.put(name, mParams.getProperty(name, "").trim());
                }
            }

            if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT && mModel.portalInfo.smxCertEnable) {
                // The card must initialise with the PIN. On failure the login stops through
                // onAuthModelError, which sets mState to ERROR unless a code is expected.
                if (0 != SPLibBridge.setSSLSMX(mModel.portalInfo.smxAlgCipher, mModel.portalInfo.smxContainer, mModel.portalInfo.smxApp, sdcardpin).errcode) {
                    onAuthModelError(null, 251658481, "初始化国密TF卡失败");
                    return;
                }
                // With the card set up, the username is sent empty and the PIN goes as the
                // password.
                username = "";
                password = sdcardpin;
            } else if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT_SIGN) {
                // For a certificate-signing server the PIN is sent as the verification code.
                vcode = sdcardpin;
            }
            mModel.vpnAuth(username, password, vcode, extras);
        } else if (stage == SPAuthModel.STAGE_AUTH_VCODE) {
            // AUTHEN_ONE is the state in which vpnVerifyCode accepts a target to send a code to;
            // the branches below move to SENT_CODE when a code can be typed at once.
            mState = STATE_AUTHEN_ONE;
            SPAuthServerInfo authsvr = mModel.currentAuthServer();
            if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_SECID) {
                fireLoginMessage(SPVPNClient.MSGID_LOGIN_NEED_SECID_TOKEN, "", 10L);
            } else if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_TOKEN_OTP || authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_TOKEN_OTP2) {
                // Token codes need no sending, so the next code given to vpnVerifyCode is
                // submitted directly.
                mState = STATE_SENT_CODE;
                fireLoginMessage(SPVPNClient.MSGID_LOGIN_NEED_VCCODE_TOKEN, "", 10L);
            } else {
                int msgid = 0;
                String msgtxt = SPStringUtil.opt(authsvr.vcode_target);
                String codeType = "";
                if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_SMS) {
                    // NEED_PHONE_NUM/NEED_EMAIL_ADDR means the user must give a target. NEED_VCCODE_*
                    // means a code is being sent to the known target.
                    msgid = (TextUtils.isEmpty(authsvr.vcode_target) ? SPVPNClient.MSGID_LOGIN_NEED_PHONE_NUM : SPVPNClient.MSGID_LOGIN_NEED_VCCODE_SMS);
                    codeType = "sms";
                } else if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_MAIL) {
                    msgid = (TextUtils.isEmpty(authsvr.vcode_target) ? SPVPNClient.MSGID_LOGIN_NEED_EMAIL_ADDR : SPVPNClient.MSGID_LOGIN_NEED_VCCODE_EMAIL);
                    codeType = "email";
                } else {
                    onAuthModelError(null, 251658464, "不支持的多步认证");
                    return;
                }

                // With a known target the code is requested now; without one, mState stays
                // AUTHEN_ONE until vpnVerifyCode supplies a target.
                if (!TextUtils.isEmpty(authsvr.vcode_target)) {
                    GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_CODE_SEND);
                    req.data.put("code_target", authsvr.vcode_target);
                    req.data.put("code_type", codeType);
                    mPendingTask = mModel.vpnRequest(req, this);
                    mState = STATE_SENT_CODE;
                }
                fireLoginMessage(msgid, msgtxt, 10L);
            }
        } else if (stage == SPAuthModel.STAGE_AUTH_OVER) {
            mState = STATE_FINISHED;
            // Success is reported after 200 ms, rather than the 10 ms used for other messages.
            fireLoginMessage(SPVPNClient.MSGID_LOGIN_SUCC, "", 200L);
        }
    }

    @Override
    public void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo authsvr) {
    }
}
