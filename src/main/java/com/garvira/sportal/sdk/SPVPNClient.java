/*
 * Acts as the static entry point of an SDK that logs in to a VPN gateway, keeps that login in
 * PortalSession, and exposes the local proxy and the NC tunnel to the host app. When host and port
 * are given, login cleans them up, picks the OEM name, loads the proxy options and starts a new
 * SPAuthSDKTask kept in mAuthTask. Without them, login sends a verification code to that same task
 * instead. logout aborts the task, stops the tunnel and sends a gateway logout if the session is
 * logged in. The session-based methods read the context that login stores through
 * SPApplication.setAppContext, while the proxy, bypass and command methods go to SPLibBridge or
 * PortalSession's static lists.
 */
package com.garvira.sportal.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.garvira.PLog;
import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPUriUtil;
import com.garvira.comm.utils.SPWebViewUtil;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPOnlineInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.LibSecurePortal;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.auth.SPAuthSDKTask;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class SPVPNClient {

    //onVPNLoginMessage扩展消息回调
    static public final int MSGID_LOGIN_SUCC                = 0;
    static public final int MSGID_LOGIN_NEED_PHONE_NUM      = 0x11;//请求重新拿短信口令方式登录
    static public final int MSGID_LOGIN_NEED_EMAIL_ADDR     = 0x12;//请求重新拿邮件口令方式登录
    static public final int MSGID_LOGIN_NEED_VCCODE_SMS     = 0x21;//请输入短信验证码
    static public final int MSGID_LOGIN_NEED_VCCODE_EMAIL   = 0x22;//请输入邮件验证码
    static public final int MSGID_LOGIN_NEED_VCCODE_TOKEN   = 0x23;//请输入厂商动态口令
    static public final int MSGID_LOGIN_NEED_SECID_TOKEN    = 0x24;//请输入一证通动态口令
    /**
     * Code that login itself reports, both for a second login attempt made while one is pending
     * and for a verification-code step that has no earlier login task.
     */
    static public final int MSGID_LOGIN_FAIL                = 256;

    //
    // @brief: SDK使用方可以用本接口回调VPN登录步骤消息，以及登录错误消息
    //
    public interface OnVPNLoginCallback {
        /**
         * errcode is not always one of the MSGID_* values: changePassword and heartbeat forward
         * the gateway's own error codes unchanged, and report 0x02000404 when there is no login.
         */
        public void onVPNLoginMessage(int errcode, String errmsg);
    }

    //
    // @brief: 预加载so库
    // @note:  loadNativeLibrary通过LibSecurePortal.systemLoadLibrary加载。
    // @param:
    //        jsonParam: 传给systemLoadLibrary的库名
    //
    static public void loadNativeLibrary(final String jsonParam) {
        LibSecurePortal.systemLoadLibrary(jsonParam);
    }

    //
    // @brief: 登录VPN
    // @param:
    //         context: Activity
    //         parameters: 参数集合 key->value
    //         callback：SDK处理结果回调函数
    //
    static public final String PARAM_OEM_NAME = "oem_name";
    static public final String PARAM_VPN_HOST = "vpn_host";
    static public final String PARAM_VPN_PORT = "vpn_port";
    static public final String PARAM_AUTH_SERVER = "auth_server";
    static public final String PARAM_AUTH_USERNAME = "auth_username";
    static public final String PARAM_AUTH_PASSWORD = "auth_password";
    static public final String PARAM_VCODE_TARGET = "vcode_target";
    static public final String PARAM_VERIFY_CODE = "verify_code";
    static public final String PARAM_SDCARD_PIN = "sdcard_pin";
    static public final String PARAM_PROXY_AUTHEN_ENABLE = "proxy_authen_enable";
    static public final String PARAM_PROXY_AUTHEN_USER = "proxy_authen_user";
    static public final String PARAM_PROXY_AUTHEN_PASS = "proxy_authen_pass";
    static public final String PARAM_PROXY_NO_BYPASS = "proxy_no_bypass";
    static public final String PARAM_PROXY_NO_HTTP = "proxy_no_http";
    static public final String PARAM_PROXY_NO_SOCKS4 = "proxy_no_socks4";
    static public final String PARAM_PROXY_NO_SOCKS5 = "proxy_no_socks5";
    /**
     * Serves two steps: a full login when vpn_host and a positive port are present, or a later
     * verification-code step sent to the task that an earlier call created.
     */
    static public void login(final Context context, final Properties param, final OnVPNLoginCallback callback) {
        PLog.i("SPVPNClient.login()");
        // A call made while the current task reports isPending gets MSGID_LOGIN_FAIL and leaves
        // the running task untouched; with no callback it just returns.
        if (null != mAuthTask.get() && mAuthTask.get().isPending()) {
            if(null != callback)
            {
                PLog.i("SPVPNClient.login() repeated");
                callback.onVPNLoginMessage(MSGID_LOGIN_FAIL, "[0F000009]另一个登录流程正在进行中");
            }
            return;
        }
        // Stored first because logout and every PortalSession lookup below get the context back
        // through SPApplication.appContext().
        SPApplication.setAppContext(context);

        //注册日志flush回调
        if(null == SPAppLifecycleHandler.activedHook){
            // Installed only when no hook is set yet, so later logins keep the first Runnable; it
            // flushes the native log whenever SPAppLifecycleHandler runs it.
            SPAppLifecycleHandler.activedHook = new Runnable() {
                @Override
                public void run() {
                    SPVPNTool.setLogFlush();
                }
            };
        }

        //初始化
        String vpn_host = param.getProperty(PARAM_VPN_HOST, "");
        int vpn_port = SPStringUtil.propOptInt(param, PARAM_VPN_PORT, 443);

        //从URL模式获取vpn_host，vpn_port
        URL url = SPUriUtil.parseURL(vpn_host);
        if(null != url){
            if(!TextUtils.isEmpty(url.getHost())){
                vpn_host = url.getHost();
            }
            if(vpn_port < 1 && url.getPort() > 0){
                vpn_port = url.getPort();
            }
        }
        vpn_host = SPStringUtil.opt(vpn_host);

        //OEM名设置：显式指定，自动推断
        String oem_name = SPStringUtil.opt(param.getProperty(PARAM_OEM_NAME, ""));
        // An explicit oem_name wins. Otherwise two fixed host patterns choose a built-in OEM name,
        // and any other host leaves SPOEM as it is.
        if(oem_name.length() > 0){
            SPOEM.setOEMName(oem_name);
        }else if(vpn_host.endsWith(".bank-a.example")){
            SPOEM.setOEMName("bankcomm");
        }else if(vpn_host.indexOf(".energy-b.example") != -1){
            SPOEM.setOEMName("sinopec");
        }

        // 单次进程有效的模式
        PortalSession.disablePersist = true;

        //登录认证
        if(vpn_host.length() > 0 && vpn_port > 0) {//登录认证
            // Accepts "true" or "yes" in any case. It only ever sets the flag, so a later login
            // without hook_disable does not clear it.
            boolean hookDisabled = "true".equalsIgnoreCase(param.getProperty("hook_disable", ""));
            hookDisabled = hookDisabled ||"yes".equalsIgnoreCase(param.getProperty("hook_disable", ""));
            if(hookDisabled){
                PortalSession.hookDisabled.set(true);
            }
            // Resetting before loading keeps proxy_* keys from an earlier login from carrying over
            // when this Properties omits them.
            PortalSession.proxyServerOption.initialize();
            PortalSession.proxyServerOption.fromProperties(param);
            String access_token = param.getProperty("extra_access_token", "");
            // With a non-empty extra_access_token, the current session and tunnel stay in place;
            // otherwise logout tears them down before the new attempt.
            if(TextUtils.isEmpty(access_token)){
                logout();
            }
            // The old task is aborted before it is replaced, so no task left over from an earlier
            // login keeps reporting to its callback.
            if(null != mAuthTask.get()){
                mAuthTask.get().abort();
            }
            mAuthTask.set(new SPAuthSDKTask(context, callback));
            mAuthTask.get().vpnAuth(vpn_host, vpn_port, param);
        }else if(null == mAuthTask.get()) {//验证码
            callback.onVPNLoginMessage(MSGID_LOGIN_FAIL, "[02000404]无效的登录会话");
        }else{
            // The callback is replaced first, so messages from this step reach the caller of this
            // step rather than the one that started the login.
            mAuthTask.get().setCallback(callback);
            mAuthTask.get().vpnVerifyCode(param.getProperty(PARAM_AUTH_USERNAME), param.getProperty(PARAM_VCODE_TARGET), param.getProperty(PARAM_VERIFY_CODE));
        }
    }

    /**
     * Works in order: abort any login in progress, stop the tunnel, send the gateway logout with
     * the ticket (no callback is waited for), then clear the session. If login never set a
     * context, only the first two steps run.
     */
    static public void logout() {
        if(null != mAuthTask.get()){
            //中止进行中的登录
            PLog.i("SPVPNClient.logout()");
            mAuthTask.get().abort();
        }

        //停止隧道
        SPNCServiceManagement.stopNC(null);

        //网关退出
        if(null != SPApplication.appContext()){
            PortalSession session = PortalSession.instance(SPApplication.appContext());
            if(session.isLogin()){
                //网关退出
                PLog.i("SPVPNClient.logout()");
                GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_LOGOUT);
                req.ticket_str = SPStringUtil.opt(session.me().ticketstr);
                GatewayBroker.request(req, PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(), null);
            }
            session.setLogin(null, null);
        }
    }

    /**
     * Needs a logged-in session for the ticket, user name and auth server id; the gateway's result
     * goes to the callback unchanged.
     */
    static public void changePassword(String oldPassword, String newPassword, final OnVPNLoginCallback callback) {
        PortalSession session = PortalSession.instance(SPApplication.appContext());
        if(!session.isLogin()){
            if(null != callback){
                callback.onVPNLoginMessage(0x02000404, "[02000404]请在登录成功后再修改密码");
            }
            return;
        }
        GatewayBrokerSAC.changePasword(session.me().ticketstr, session.me().username, oldPassword, newPassword, session.authsvr.id, "",
                new SPMessageCallback() {
                    @Override
                    public void onMessageCallback(int errcode, String errmsg) {
                        if (null != callback) {
                            callback.onVPNLoginMessage(errcode, errmsg);
                        }
                    }
                });
    }

    // @brief: 网关会话续约 接口直接使用供Proxy内部
    static public GatewayRsp sessionRenew(){
        GatewayReq req = new GatewayReq("sp_vpn_session_renew");
        return GatewayBroker.request(req, "", 0);
    }

    //
    // @brief: 从SDK获取在线信息，未设置应用上下文时返回null
    //
    static public SPOnlineInfo getOnlineInfo() {
        if(null != SPApplication.appContext()){
            return PortalSession.instance(SPApplication.appContext()).onlineInfo();
        }
        return null;
    }

    //
    // @brief: 心跳探测：结果通过callback返回
    //
    static public void heartbeat(final OnVPNLoginCallback callback) {
        PortalSession session = PortalSession.instance(null);
        if(session.isLogin()){
            GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_HEARTBEAT);
            req.ticket_str = SPStringUtil.opt(session.me().ticketstr);
            GatewayBroker.request(req, PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(), new GatewayBroker.BrokerCallback() {
                @Override
                public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
                    callback.onVPNLoginMessage(msgrsp.errcode, msgrsp.errmsg);
                }
            });
        }else{
            callback.onVPNLoginMessage(0x02000404, "无效会话");
        }
    }

    //
    // @brief: 用于判断是否需要启动VPN Tunnel：已登录且存在NC服务
    //
    static public boolean needsVPNTunnel(){
        PortalSession session = PortalSession.instance(null);
        // True only when logged in and the user data lists at least one NC service.
        return session.isLogin() && session.userdata().ncSvcList.size() > 0;
    }

    //
    // @brief: 启动VPN隧道模式
    // @param:
    //         context   : Activity
    //         showToast : 是否显示提示
    //         tryTimes  : 尝试次数
    //
    static public void startVPNTunnel(final Context context, final boolean showToast, final int tryTimes) {
        SPNCServiceManagement.startOrStopNC(context, true, showToast, true, tryTimes);
    }
    //
    // @brief: VPN隧道状态接收器
    //
    static public final String ACTION_SESSION_NOTIFY         = "com.garvira.sdk.session.notification";
    static public final String ACTION_NC_TUNNEL_STATE        = "com.garvira.sportal.sdk.vpn.MSG_ACTION";
    static public final String EXTRA_KEY_NC_TUNNEL_STATE     = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE";
    static public final String EXTRA_KEY_NC_TUNNEL_ERRCODE   = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE";
    static public final String EXTRA_KEY_NC_TUNNEL_IP        = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP";

    static public final int NC_TUNNEL_STATE_STOPED       = 0;
    static public final int NC_TUNNEL_STATE_CONNECTING   = 1;
    static public final int NC_TUNNEL_STATE_CONNECTED    = 2;
    static public final int NC_TUNNEL_STATE_ERROR        = 3;

    static public void registVPNTunnelStateReceiver(final Context context, final BroadcastReceiver receiver){
        // unregistBroadcastReceiver takes only the receiver, so the same call undoes a
        // registration from either register method.
        SPIntentUtil.registLocalReceiver(context, ACTION_NC_TUNNEL_STATE, receiver);
    }
    static public void registSessionStateReceiver(final Context context, final BroadcastReceiver receiver){
        SPIntentUtil.registLocalReceiver(context, ACTION_SESSION_NOTIFY, receiver);
    }
    static public void unregistBroadcastReceiver(final Context context, final BroadcastReceiver receiver){
        SPIntentUtil.unregistLocalReceiver(context, receiver);
    }

    //
    // @brief: 判断Proxy是否已经劫持网络
    // @return:
    //         劫持状态
    //
    static public boolean isNetHooking(){
        return SPLibBridge.isNetHooking();
    }

    //
    // @brief: 获取本地Proxy实例
    // @return:
    //         Proxy实例
    static public Proxy getHttpProxy(){
        // A new Proxy is built on each call, pointing at the loopback port that SPLibBridge
        // reports at that moment.
        SocketAddress sa = new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort());
        return new Proxy(Proxy.Type.HTTP, sa);
    }
    static public int getProxyPort(){
        return SPLibBridge.getProxyPort();
    }

    //
    // @brief: 设置SSL连接超时和读写超时
    // @param:
    //        conn_timeout: 连接超时
    //        so_timeout：读写超时
    //
    static public void setSSLTimeout(final int conn_timeout, final int so_timeout){
        // Locale.ENGLISH keeps the digits ASCII. For example, (5000, 30000) sends
        // {"vpn_timeout_connect":"5000", "vpn_timeout_io":"30000"}, with both values as JSON
        // strings.
        String param = String.format(Locale.ENGLISH, "{\"vpn_timeout_connect\":\"%d\", \"vpn_timeout_io\":\"%d\"}", conn_timeout, so_timeout);
        SPLibBridge.exeCmd("sys_set_ssl_timeout", param, null);
    }
    //
    // @brief: 通过包名添加来自应用的网络访问直接通过，不进Proxy。
    // @notes: addBypassPackageName(null)会清空列表
    // @param:
    //         包名
    // @return:
    //         无返回
    static public void addBypassPackageName(final String pkgName){
        // An empty string clears the list just as null does; a name already in the list is not
        // added again.
        if(TextUtils.isEmpty(pkgName))
        {
            PortalSession.bypassPkgNames.clear();
        }
        else if(!PortalSession.bypassPkgNames.contains(pkgName))
        {
            PortalSession.bypassPkgNames.add(pkgName);
        }
    }

    //
    // @brief: 将请求地址及端口范围加入免Proxy列表。
    // @param：
    //         ip：IPv4地址字符串，或解析前的主机名。ip为空时清空列表
    //         port1, port2：端口范围，取两者之间的区间；较小值需大于1且较大值需小于65536，否则忽略
    // @return:
    //         无返回
    static public void addBypassAddress(final String ip, final int port1, final int port2){
        // The ports are ordered before checking, so (8080, 80) becomes 80..8080. The range is kept
        // only if the lower end is above 1 and the upper end below 65536. The first entry with the
        // same IP whose mergePort accepts the range takes it in; if none does, a new entry is
        // added. getByName may do a DNS lookup and block. A name that fails to resolve leaves the
        // list unchanged.
        if (!TextUtils.isEmpty(ip)) {
            try {
                SPInetAddress sa = new SPInetAddress();
                sa.ip = InetAddress.getByName(ip).getHostAddress();
                sa.port1 = Math.min(port1, port2);
                sa.port2 = Math.max(port1, port2);
                if(sa.port1 > 1 && sa.port2 < 65536){
                    for (int i = 0; i < PortalSession.bypassAddresses.size(); ++i) {
                        SPInetAddress ax = PortalSession.bypassAddresses.get(i);
                        if (ax.ip.equals(sa.ip) && ax.mergePort(sa.port1, sa.port2)) {
                            return;
                        }
                    }
                    PortalSession.bypassAddresses.add(sa);
                }
            }
            catch (Exception e) {
            }
        }else{
            PortalSession.bypassAddresses.clear();
        }
    }
    static public void setWebViewProxy(final WebView webview)
    {
        // Reads the proxy port once, at call time.
        SPWebViewUtil.setProxy(webview, "127.0.0.1", getProxyPort());
    }

    //
    // @brief: 获取当前注册的全部服务（Proxy服务和NC服务）
    //
    static public List<SPServiceInfo> getServiceList()
    {
        // Returns a new list with proxy services first and then NC services, so adding to it does
        // not change the session's own lists.
        ArrayList<SPServiceInfo> svcList = new ArrayList<SPServiceInfo>();
        svcList.addAll(PortalSession.instance(SPApplication.appContext()).userdata().proxySvcList);
        svcList.addAll(PortalSession.instance(SPApplication.appContext()).userdata().ncSvcList);
        return svcList;
    }

    //
    // @brief: HTTP代理类TCP连接建立
    //
    static public Socket sconnect(final String host, final int port, final int timeout, final int sotimeout, final String proxy_auth_user, final String proxy_auth_pass) throws IOException {
        //连接
        Socket conn = new Socket();
        // Connects to the local HTTP proxy, not to host; host and port only appear in the CONNECT
        // line sent next.
        conn.connect(getHttpProxy().address(), timeout);
        if(sotimeout > 0){
            conn.setSoTimeout(sotimeout);
        }

        //发送请求
        StringBuilder request = new StringBuilder();
        request.append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1\r\n");
        // The Proxy-Authorization header is sent on every call, built from whatever user and
        // password were passed.
        request.append("Proxy-Authorization: Basic ");
        String userpass = proxy_auth_user+":"+proxy_auth_pass;
        // NO_WRAP keeps the Base64 value on one line, because a line break would end the header
        // early.
        request.append(Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP)).append("\r\n\r\n");
        conn.getOutputStream().write(request.toString().getBytes());

        //接收响应
        byte[] bytes = new byte[128];
        InputStream input = conn.getInputStream();
        int len = 0;
        for (; len < bytes.length; ) {
            bytes[len++] = (byte) input.read();
            if (len > 4 && bytes[len - 4] == '\r' && bytes[len - 3] == '\n' && bytes[len - 2] == '\r' && bytes[len - 1] == '\n') {
                break;
            }
        }
        String response = new String(bytes, 0, Math.min(len, bytes.length), "UTF-8");

        //检查
        if(response.startsWith("HTTP/1.1 200 ")){
            return conn;
        }
        try{
            conn.close();
        }catch (Exception e){ }
        throw new IOException("Connect failed");
    }
    static public Socket sconnect(final String host, final int port, final int timeout) throws IOException {
        // sotimeout 0 skips setSoTimeout. The four-argument overload below fixes the connect
        // timeout at 6000 ms.
        return sconnect(host, port, timeout, 0, null, null);
    }
    static public Socket sconnect(final String host, final int port, final int timeout, final String proxy_auth_user, final String proxy_auth_pass) throws IOException {
        return sconnect(host, port, timeout, 0, proxy_auth_user, proxy_auth_pass);
    }
    static public Socket sconnect(final String host, final int port, final String proxy_auth_user, final String proxy_auth_pass) throws IOException {
        return sconnect(host, port, 6000, proxy_auth_user, proxy_auth_pass);
    }

    //
    // @brief: 端口映射方式优化本地套接字连接
    // @param
    //        host：拟映射的主机
    //        port：拟映射的端口号
    // @return
    //        SPLibBridge.openProxyMapping返回的端口号
    //
    public static int mapToLoopback(final String host, int port){
        // Returns the port from SPLibBridge.openProxyMapping unchanged.
        return SPLibBridge.openProxyMapping(0, host, port);
    }

    //
    // @brief: 动态更新认证扩展信息
    // @param
    //        个性化键值对(key -> value), {extraKey_0 -> extraValue_0, extraKey_1 -> extraValue_1, })
    //
    static public void updateAuthExtras(final Properties extras){
        if(null != extras){
            // A null extras is ignored; otherwise the key-value pairs are sent to the native side
            // as one JSON object.
            SPLibBridge.exeCmdEx("session_set_auth_extra", SPJSONUtil.propertiesToObject(extras));
        }
    }

    //
    // @brief: 获取VPN隧道状态
    // @return：返回隧道状态结构副本
    //
    static public SPTunStatus getTunnelStatus(){
        // Returns a clone, so callers do not hold SPNCService's shared status object.
        return SPNCService.tunnelStatus.clone();
    }

    //
    // @brief: SDK诊断回调
    // @param:
    //         context: Activity
    //         silent: false时直接显示在程序界面上,true时通过返回结果串给SDK使用方处理
    // @return
    //         SDK诊断信息，用于SDK内部问题排查
    //
    static public String diagnose(final Context context, final boolean silent){
        // Gathers four keys: online (user@host:port, or "" without session info), tunnel,
        // proxy_port and the native debug JSON.
        JSONObject info = new JSONObject();
        SPOnlineInfo online = getOnlineInfo();
        SPJSONUtil.put(info, "online", null != online ? online.username + "@" + online.vpn_host + ":" + online.vpn_port : "");
        SPJSONUtil.put(info, "tunnel", getTunnelStatus().toJSON());
        SPJSONUtil.put(info, "proxy_port", SPLibBridge.getProxyPort());
        SPJSONUtil.put(info, "native", SPLibBridge.exeCmdEx("get_debug", new JSONObject()).json);
        String sdkInfo = info.toString();

        //显示
        if(!silent){
            SPPopupMsgBox.popup(context, "SDK 信息", sdkInfo);
        }else{
            return sdkInfo;
        }

        return "";
    }

    static public String getAccessToken(Context context)
    {
        // Uses the application context, so any Context works. Returns "" when the session has no
        // current user.
        PortalSession session = PortalSession.instance(context.getApplicationContext());
        if (session.me() != null)
        {
            return session.me().access_token;
        }
        return "";
    }

    //
    // @brief: 当前登录认证任务
    //
    static private AtomicReference<SPAuthSDKTask> mAuthTask = new AtomicReference<SPAuthSDKTask>(null);
}
