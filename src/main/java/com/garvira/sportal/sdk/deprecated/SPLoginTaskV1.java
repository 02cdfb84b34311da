/*
 * Runs a gateway login as an Android AsyncTask and reports an error string, plus an optional app
 * update, to a listener. login() works in order: it fetches portal info if none was given, rejects
 * disallowed network types, chooses an auth server, prepares certificate credentials, logs in,
 * loads and binds user data, applies the local app policy, then queries the app store. It returns
 * the empty string on success or an error message otherwise, and that string passes unchanged from
 * doInBackground to onPostExecute. The shared PortalSession receives credentials, login state and
 * user data as each step succeeds.
 */
package com.garvira.sportal.sdk.deprecated;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayAgentAppstore;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.util.List;

import org.json.JSONObject;

public class SPLoginTaskV1 extends AsyncTask<String, String, String> {
    private Context mContext;

    private SPPortalInfo mPortalInfo;
    private String mEMark = "";
    private String mAuthSvrName = "";
    /**
     * Username and password may be replaced inside login() by the PEM and signature from the TF
     * card signing step, and the final values are what the session stores.
     */
    private String mUsername = "";
    private String mPassword = "";
    private String mSdcardPin = "";
    /**
     * Never null after construction; login() adds auth_cert_type here and passes the bundle to
     * both the gateway login and the session.
     */
    private SPLiteBundle mExtras = null;

    /**
     * Set only when the app store lists a build of this package whose mtime differs from the
     * installed one, and then handed to onLoginFinish.
     */
    private SPAppInfo mAppInfo = null;

    /**
     * Bits are tested from 0x1 up to 0x8 and the first set bit names the network, so netinfo 0x6
     * names bit 0x2's network; with none of these bits set, the unknown-network label is used.
     */
    static public String disallowedNetworkMsg(int netinfo) {
        StringBuilder sb = new StringBuilder("[0F000011]您所使用的网络『");
        if ((netinfo & 1) > 0)
            sb.append("WIFI");
        else if ((netinfo & 2) > 0)
            sb.append("中国移动");
        else if ((netinfo & 4) > 0)
            sb.append("中国电信");
        else if ((netinfo & 8) > 0)
            sb.append("中国联通");
        else
            sb.append("未知网络");
        sb.append("』不被允许登录。");
        return sb.toString();
    }

    public interface OnLoginListener {
        public void onLoginBusy(boolean isBusy);

        public void onLoginFinish(String errmsg, SPAppInfo appInfo);
    }

    private OnLoginListener mListener;

    public SPLoginTaskV1(Context context, SPPortalInfo portalInfo,
                         String eMark, String authsvrName, String username, String password, String sdcardPin,
                         SPLiteBundle extras, OnLoginListener onLoginListener) {
        // Keeps only the application context, so the background task holds no caller-specific
        // context.
        mContext = context.getApplicationContext();
        mPortalInfo = portalInfo;
        mEMark = eMark;
        mAuthSvrName = authsvrName;
        mUsername = username;
        mPassword = password;
        mSdcardPin = sdcardPin;
        mExtras = (null != extras) ? extras : new SPLiteBundle();
        // A null listener becomes a no-op, so the lifecycle callbacks can call it without checks.
        mListener = (null != onLoginListener) ? onLoginListener : new OnLoginListener() {

            @Override
            public void onLoginFinish(String errmsg, SPAppInfo appInfo) {
            }

            @Override
            public void onLoginBusy(boolean isBusy) {
            }
        };
    }

    public String login() {
        PortalSession session = PortalSession.instance(mContext);
        GatewayRsp msgRsp;

        String vpn_host = PortalSession.vpnHost();
        int vpn_port = PortalSession.vpnPort();
        String vpn_sni = PortalSession.vpnSNI();

        PLog.i("LOGIN vpn=[%s/%s]:%d, username='%s'",
                vpn_host, vpn_sni, vpn_port, SPStringUtil.ellipsize(mUsername, 32));

        // Step 0: 获取门户信息
        if (null == mPortalInfo) {
            // If this fetch fails, an eMark lets login continue with mPortalInfo still null;
            // without an eMark the gateway error is returned.
            msgRsp = GatewayAgentAuth.getPortal(vpn_host, vpn_port, vpn_sni);
            if (0 == msgRsp.errcode) {
                mPortalInfo = msgRsp.getData();
            } else if (TextUtils.isEmpty(mEMark)) {
                return msgRsp.errmsg;
            }
        }

        // 检查网络类型
        if (null != mPortalInfo && 0 < mPortalInfo.carrierTypes) {
            int netinfo = SPNetUtil.getActiveNetInfo(mContext);
            int mask = SPPortalInfo.terminalMask(mPortalInfo.carrierTypes);
            PLog.v("term_limit=0x%08x, term_mask=0x%08X, netinfo=0x%08X",
                    mPortalInfo.carrierTypes, mask, netinfo);
            // Rejects unless the active network matches an allowed bit or carries 0x100; for
            // example, mask 0x1 with netinfo 0x2 fails, while netinfo 0x102 passes.
            if (0 == (netinfo & mask)) {
                if (0 != (netinfo & 0x100))
                    ; // 0x100 置位时不限制网络类型
                else
                    return disallowedNetworkMsg(netinfo);
            }
        }

        SPAuthServerInfo authsvr = new SPAuthServerInfo();
        // Defaults to the first listed server and switches to a name match if there is one; with
        // an eMark or an empty list, the blank SPAuthServerInfo is kept.
        if (TextUtils.isEmpty(mEMark) && !mPortalInfo.authList.isEmpty()) {
            authsvr = mPortalInfo.authList.get(0);
            for (SPAuthServerInfo authtmp : mPortalInfo.authList) {
                if (authtmp.name.equals(mAuthSvrName)) {
                    authsvr = authtmp;
                    break;
                }
            }
        }

        // 登录数字证书初始化
        if (SPAuthServerInfo.AUTH_TYPE_CERT == authsvr.sub_type
                && mPortalInfo.smxCertEnable) {
            if (null == SPFileUtil.getExtSdCardPath(mContext)) {
                return ("没有发现国密TF卡");
            } else if (0 != SPLibBridge.setSSLSMX(
                    mPortalInfo.smxAlgCipher,
                    mPortalInfo.smxContainer,
                    mPortalInfo.smxApp,
                    mSdcardPin).errcode) {
                return ("初始化国密TF卡失败");
            }
        } else if (SPAuthServerInfo.AUTH_TYPE_CERT_SIGN == authsvr.sub_type) {
            // Without typed credentials, the card signs a certificate, and its PEM and signature
            // become the username and password; with typed credentials, only the certificate type
            // is tagged.
            if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
                if (null == SPFileUtil.getExtSdCardPath(mContext)) {
                    return ("没有发现国密TF卡");
                }

                JSONObject jReq = new JSONObject();
                SPJSONUtil.put(jReq, "container", authsvr.sub_key_container);
                SPJSONUtil.put(jReq, "app", authsvr.sub_key_app);
                SPJSONUtil.put(jReq, "pin", mSdcardPin);

                SPMsgRspEmpty cmdrsp = SPLibBridge.exeCmdEx("sys_ssl_sign_cert", jReq);
                if (0 != cmdrsp.errcode) {
                    return TextUtils.isEmpty(cmdrsp.errmsg) ? "签名证书失败" : cmdrsp.errmsg;
                }

                mUsername = cmdrsp.json.optString("pem");
                mPassword = cmdrsp.json.optString("signature");
                mExtras.put("auth_cert_type", "SM2_SM3_SM2_SKF");
            } else {
                mExtras.put("auth_cert_type", "SM2_SM3_SM2_OPENSSL");
            }
        }

        // Step 1: 登录
        msgRsp = GatewayAgentAuth.login(
                vpn_host, vpn_port, vpn_sni,
                mEMark, mPortalInfo, authsvr, mUsername, mPassword,
                0, mExtras);
        // Any gateway error here ends login before the session is changed.
        if (0 != msgRsp.errcode) {
            return msgRsp.errmsg;
        }

        SPUserInfo me = msgRsp.getData();
        // The session is marked logged in before user data loads, so a later user data failure has
        // to undo this at the end.
        session.username = mUsername;
        session.password = mPassword;
        session.authsvr = authsvr;
        session.setLogin(me, mExtras);

        // A uid below 1 ends the login as a success, skipping user data, policy and the update
        // check.
        if (1 > me.uid) {
            return "";
        }

        // Step 2: 获取用户信息
        SPLiteBundle extUserdata = new SPLiteBundle();
        extUserdata.put("app_identify", session.app_identify);
        msgRsp = GatewayAgentAuth.getUserdata(vpn_host, vpn_port, vpn_sni, extUserdata);
        // When the gateway asks for a host binding, the binding is made once and user data is
        // fetched again; a failed bind reports a network error.
        if (0 == msgRsp.errcode
                && null != msgRsp.getData()
                && 0 != ((SPUserDataInfo) (msgRsp.getData())).needsBind) {
            if (!GatewayAgentAuth.putHostbind(vpn_host, vpn_port, vpn_sni)) {
                return GatewayErrorText.getErrMsg(GatewayBroker.SP_ERR_NETWORK);
            }
            msgRsp = GatewayAgentAuth.getUserdata(vpn_host, vpn_port, vpn_sni, extUserdata);
        }

        if (0 == msgRsp.errcode) {
            SPUserDataInfo userdata = msgRsp.getData();
            // With an eMark the portal fetch may have failed; the gateway's cipher then stays.
            if (null != mPortalInfo) userdata.smxAlgCipher = mPortalInfo.smxAlgCipher;

            // Step 3: 修正策略（本地配置）
            SPortalConf config = SPortalConf.load(mContext);
            userdata.policy.pkgappNCEnable = false;
            userdata.policy.pkgappNotifyEnable = false;
            userdata.policy.pkgappUpgrade = 0;
            // The local config overrides these three policy fields; a missing key reads as 0, so
            // an absent entry turns off NC, notifications and upgrade checks.
            JSONObject jPolicy = SPJSONUtil.parseObject(config.app_policy);
            userdata.policy.pkgappNCEnable = (0 != jPolicy.optInt("nc_enable", 0));
            userdata.policy.pkgappNotifyEnable = (0 != jPolicy.optInt("notify_enable", 0));
            userdata.policy.pkgappUpgrade = jPolicy.optInt("upgrade_policy", 0);
            session.setUserdata(userdata);

            // Cleared so that a rerun with no update reports no stale app.
            mAppInfo = null;

            // Step 4: 检查应用版本
            if (0 != userdata.policy.pkgappUpgrade) {
                String pkgname = SPApplication.getPkgName(mContext);
                msgRsp = GatewayAgentAppstore.queryAppList(vpn_host, vpn_port, vpn_sni, me.ticketstr, pkgname, session.app_identify);
                if (0 == msgRsp.errcode) {
                    List<SPAppInfo> lApps = msgRsp.getData();
                    SPAppInfo xapp = null;
                    // Keeps the matching entry with the largest mtime; on a tie, the first entry
                    // seen stays.
                    for (SPAppInfo app : lApps) {
                        if (pkgname.equals(app.pkgname)) {
                            if (null != xapp && app.mtime <= xapp.mtime)
                                ;
                            else
                                xapp = app;
                        }
                    }

                    // Any mismatch with the installed pack time divided by 1000 counts as an
                    // update, not only a larger mtime.
                    if (null != xapp && xapp.mtime != (SPSystemUtil.getAppPackTime(mContext) / 1000L)) {
                        mAppInfo = xapp;
                    }
                }
            }

            return "";
        }

        // User data failed, so the login recorded above is cleared before the gateway message is
        // returned.
        session.setLogin(null, mExtras);
        return msgRsp.errmsg;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the busy flag is raised before any
        // network work starts.
        mListener.onLoginBusy(true);
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // params is ignored; every input comes from the constructor.
        return login();
    }

    @Override
    protected void onPostExecute(String result) {
        // Busy is cleared before the finish callback, which gets the empty string on success.
        mListener.onLoginBusy(false);
        mListener.onLoginFinish(result, mAppInfo);
        super.onPostExecute(result);
    }

}
