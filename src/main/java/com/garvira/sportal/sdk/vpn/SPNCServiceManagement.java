/*
 * Static entry point that starts and stops the VPN tunnel service SPNCService. startOrStopNC
 * copies the ticket, host, port, service list, blocking policy and bypass lists from PortalSession
 * into a new SPNCDataInfo and hands it to startNC. startNC applies package- and OEM-specific
 * overrides, sets the service's static DNS_GATEWAY flag and starts the service with an Intent.
 * startNC keeps the parameters and the application context in static fields, and stopNC falls back
 * on that context when it is given none.
 */
package com.garvira.sportal.sdk.vpn;

import android.content.Context;
import android.content.Intent;

import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.sportal.service.PortalSession;

import java.util.List;

public class SPNCServiceManagement {

    private static SPLog mLog = SPLog.getLogp("[NC]");

    //VPN请求Request
    public static final int REQUEST_CODE = 36010;

    //VPN隧道状态
    public static final int STATE_STOPED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_ERROR = 3;

    //VPN错误码
    public static final int ERR_NC_CONNECT = 0x0f020001;
    public static final int ERR_NC_HANDSHAKE = 0x0f020002;
    public static final int ERR_NC_TUN = 0x0f020003;

    public static final String ACTION_NC_STATE = "com.garvira.sportal.sdk.vpn.MSG_ACTION";
    public static final String MSG_EXTRA_STATE = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE";
    public static final String MSG_EXTRA_ERRCODE = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE";
    public static final String MSG_EXTRA_TUN_IP = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP";

    //VPN连接参数
    public static SPNCDataInfo mNCData = null;
    /**
     * Application context saved by startNC and used by stopNC when its argument is null.
     */
    private static Context mContext = null;

    /*
    * 获取VPN隧道状态
    *
    * @return VPN隧道状态
    */
    public static int getNCState() {
        return SPNCService.getTunState();
    }

    /*
    * 启动或停止VPN隧道
    *
    * @param context 上下文
    * @param bStart VPN隧道是否启动
    * @param bToastMsg 是否显示提示
    * @param bAutoLogin 是否自动登录
    */
    public static void startOrStopNC(Context context, boolean bStart, boolean bToastMsg, boolean bAutoLogin) {
        // Shorthand with errorTimes 0 and no extra allowed packages.
        startOrStopNC(context, bStart, bToastMsg, bAutoLogin, 0);
    }

    /*
    * 启动或停止VPN隧道
    *
    * @param context 上下文
    * @param bStart VPN隧道是否启动
    * @param bToastMsg 是否显示提示
    * @param bAutoLogin 是否自动登录
    * @param errorTimes VPN错误次数
    */
    public static void startOrStopNC(Context context, boolean bStart, boolean bToastMsg, boolean bAutoLogin, int errorTimes) {
        startOrStopNC(context, bStart, bToastMsg, bAutoLogin, errorTimes, null);
    }

    /*
    * 启动或停止VPN隧道
    *
    * @param context 上下文
    * @param bStart VPN隧道是否启动
    * @param bToastMsg 是否显示提示
    * @param bAutoLogin 是否自动登录
    * @param errorTimes VPN错误次数
    * @param allowedPkgNames 其他允许走VPN的包名
    */
    public static void startOrStopNC(Context context, boolean bStart, boolean bToastMsg, boolean bAutoLogin, int errorTimes, List<String> allowedPkgNames) {
        // A new SPNCDataInfo is built on every start, so its lists begin empty and the addAll
        // calls below never pile up entries from earlier starts.
        if (bStart) {
            final PortalSession session = PortalSession.instance(context);
            SPNCDataInfo ncData = new SPNCDataInfo();
            ncData.toastMsg = bToastMsg;
            ncData.autoLogin = bAutoLogin;
            ncData.errorTimes = errorTimes;

            ncData.ticket = session.me().ticket;
            ncData.username = session.me().username;
            ncData.vpn_host = PortalSession.vpnHost();
            ncData.vpn_port = PortalSession.vpnPort();
            ncData.smxEncryptAlgorithm = session.userdata().smxAlgCipher;

            ncData.svcList.addAll(session.userdata().ncSvcList);

            ncData.inetBlockingEnable = session.userdata().policy.inetBlockingEnable;
            ncData.inetBlockingBlackList.addAll(session.userdata().policy.inetBlockingBlackList);

            ncData.bypassPkgNames.addAll(PortalSession.bypassPkgNames);

            // clear does nothing on the fresh object. A null or empty argument leaves
            // allowedPkgNames empty.
            ncData.allowedPkgNames.clear();
            if (null != allowedPkgNames && allowedPkgNames.size() > 0) {
                ncData.allowedPkgNames.addAll(allowedPkgNames);
            }

            // Only the ip string of each bypass address is kept.
            if (null != PortalSession.bypassAddresses) {
                for (SPInetAddress addr : PortalSession.bypassAddresses) {
                    ncData.bypassIPs.add(addr.ip);
                }
            }

            startNC(context, ncData);
        } else {
            stopNC(context);
        }
    }

    /*
    * 启动VPN隧道
    *
    * @param context 上下文
    * @param ncdata VPN连接参数
    */
    public static void startNC(Context context, SPNCDataInfo ncdata) {
        // When either argument is null or the service list is empty, nothing is started and
        // mNCData is left as it was.
        if (null == ncdata || ncdata.svcList.size() <= 0 || null == context) {
            return;
        }

        mContext = context.getApplicationContext();

        // After this step mNCData and ncdata are the same object, so the overrides below also
        // change the caller's instance.
        if (mNCData != ncdata && null != ncdata) {
            mNCData = ncdata;
        }

        // For two package-name prefixes and one OEM check, the error count is reset to 0 and
        // toasts are forced on, whatever the caller passed.
        if (mContext.getPackageName().startsWith("com.esg360")
                || mContext.getPackageName().startsWith("com.legendsec.")
                || SPOEM.isOEM_MPolicyZJ()) {
            mNCData.errorTimes = 0;
            mNCData.toastMsg = true;
        }

        mLog.v("NCServiceManagement.startNC: %s", ncdata.toString());

        // Reset first because DNS_GATEWAY is static; without this, a true left by an earlier start
        // would carry over. It becomes true when the data asks for it, when the host has a given
        // suffix, or when an OEM or package-name check matches.
        SPNCService.DNS_GATEWAY = false;
        if (ncdata.dnsGateway
                || ncdata.vpn_host.endsWith(".gatewaybank.example")
                || SPOEM.isOEM_Bankcomm()
                || mContext.getPackageName().startsWith("com.bankcomm.")) {
            SPNCService.DNS_GATEWAY = true;
        }

        // The service receives the parameters under the extra key NC_DATA with the action
        // START_SERVICE.
        Intent intent = new Intent(mContext, SPNCService.class);
        intent.putExtra(SPNCService.NC_DATA, mNCData);
        intent.setAction(SPNCService.START_SERVICE);
        context.startService(intent);
    }

    /*
    * 停止VPN隧道
    *
    * @param context 上下文
    */
    public static void stopNC(Context context) {
        // Falls back from the argument to the saved context, then to the application context. If
        // all of them are null, nothing is stopped.
        context = (null == context) ? mContext : context;
        context = (null == context) ? SPApplication.appContext() : context;
        // The service's running flag is cleared before stopService is requested.
        if (null != context) { SPNCService.setRunning(false);
            context.stopService(new Intent(context, SPNCService.class));
        }
    }
}
