/*
 * Gives apps a static entry point to a portal session. login fills in the configuration, starts
 * the native library, session and tunnel service, then runs a login task and reports the result to
 * a single listener. After a successful login, a main-looper handler polls the native layer every
 * ten seconds and sends a local broadcast for one error code. The other methods are thin wrappers
 * that route sockets, WebViews, file encryption and certificate checks through the native bridge
 * and its local HTTP proxy port. A static compare-and-set flag allows only one login at a time,
 * and the login thread clears it when it finishes.
 */
package com.garvira.sportal.sdk.deprecated;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.utils.SPUriUtil;
import com.garvira.comm.utils.SPWebViewUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPTunnelService;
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
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class SPSDKClientV1 {
    public static final int MSGID_LOGIN_SUCC = 0;
    public static final int MSGID_LOGIN_FAIL = 256;
    public static final int MSGID_LOGIN_SECOND_SMS = 33;
    public static final int MSGID_LOGIN_SECOND_EMAIL = 34;
    public static final int MSGID_LOGIN_SECOND_TOKEN = 35;
    /**
     * Delay in milliseconds between heartbeat polls, so 10 seconds.
     */
    protected static final long HEARTBEAT_TIMEOUT = 10000L;
    /**
     * Used only as the what-code of the heartbeat loop on mainHandler; listeners never receive it.
     */
    protected static final int MSGID_RUNTIME_ERROR = 272;

    public static final String ACTION_RUNTIME_ERROR = "com.garvira.sdk.runtime_error";
    public static final String ACTION_SESSION_NOTIFY = "com.garvira.sdk.session.notification";
    public static final String KEY_ERR_MSG = "KEY_error.message";
    public static final String KEY_ERR_CODE = "KEY_error.code";

    /**
     * login sets this with compare-and-set and LoginThread.run clears it, so a second login call
     * made while one is running gets MSGID_LOGIN_FAIL at once.
     */
    private static AtomicBoolean mLoginLock = new AtomicBoolean(false);
    /**
     * Holds the start time, in milliseconds, of the latest login; loginSecond compares its sid
     * argument against this value.
     */
    private static AtomicLong mLoginSessionID = new AtomicLong(0);

    /**
     * Adapter that forwards each two-argument listener message to the three-argument callback with
     * an empty data string.
     */
    public abstract class OnLoginCallback implements OnSPortalListener {
        public abstract void OnSDKClientLoginMessage(int msgid, String msg, String data);
        @Override
        public void onSPortalMessage(int msgid, String msg) {
            OnSDKClientLoginMessage(msgid, msg, "");
        }
    }

    public static void login2(Context context, Properties param, OnLoginCallback onLoginCallback) {
        login(context, param, onLoginCallback);
    }

    /**
     * 启动登录流程
     */
    public static void login(Context context, Properties param, OnSPortalListener listener) {
        // Passes sync as false, so the login runs on a new thread and fireMsg posts results to the
        // main looper through the handler that login creates.
        login(context, SPortalConf.parse(param), listener, false);
    }

    /**
     * 启动登录流程
     * @param sync 用于确定登录接口调用方式为同步调用还是异步调用, 如果为异步调用, 则回调函数都运行在MainLooper线程中
     */
    public static void login(Context context, SPortalConf conf, OnSPortalListener l, boolean sync) {
        // A rejected call returns before touching the listener, the handler or the configuration.
        if (!mLoginLock.compareAndSet(false, true)) {
            if (null != l) {
                l.onSPortalMessage(MSGID_LOGIN_FAIL, "[0F000009]另一个登录流程正在进行中");
            }
            return;
        }
        // A null configuration falls back to sportal.conf.
        if (null == conf) conf = SPortalConf.load(context);

        URL vpnurl = SPUriUtil.parseURL(conf.vpn_host);
        if (null != vpnurl) {
            if (!TextUtils.isEmpty(vpnurl.getHost())) conf.vpn_host = vpnurl.getHost();
            if (conf.vpn_port < 1 && vpnurl.getPort() > 0) conf.vpn_port = vpnurl.getPort();
        }
        // A start timestamp serves as the session ID for this login.
        mLoginSessionID.set(System.currentTimeMillis());
        // From here on isSDK returns true; nothing in this class sets it back to false.
        _ISSDK.set(true);

        PLog.i("LOGIN");
        try {
            PLog.v("pid:%d, name:%s", android.os.Process.myPid(), SPApplication.getPkgName(context));
        } catch (Exception e) {
        }

        // These setup steps run on the calling thread, before the login thread starts.
        SPApplication.setAppContext(context.getApplicationContext());
        SPLibBridge.initLibrary(context);
        PortalSession.instance(context);
        SPTunnelService.spStart(context);

        // The handler is created once and reused by every later login.
        if (null == mainHandler) {
            mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == MSGID_RUNTIME_ERROR) {
                        // The pending copy is removed and exactly one is queued again after the
                        // heartbeat, so the loop keeps a single message and repeats every
                        // HEARTBEAT_TIMEOUT ms once LoginThread sends the first one.
                        mainHandler.removeMessages(msg.what);

                        heartBeat();

                        mainHandler.sendEmptyMessageDelayed(MSGID_RUNTIME_ERROR, HEARTBEAT_TIMEOUT);
                    }
                    return false;
                }
            });
        }
        // Cancels the heartbeat loop and any undelivered MsgTask of an earlier login before the
        // listener is replaced.
        mainHandler.removeCallbacksAndMessages(null);
        sdkListener = l;

        final SPortalConf pconfig = conf;
        // pconfig is the same object as conf, so the caller's configuration is changed in place;
        // "secm" is always forced to "0", even when the caller set it.
        if (null == conf.extras) {
            pconfig.extras = new SPLiteBundle();
        }
        pconfig.extras.put("secm", "0");
        SPLoginTaskV1 task = new SPLoginTaskV1(context,
                null,
                pconfig.auth_emark, pconfig.auth_server, pconfig.auth_username, pconfig.auth_password, pconfig.sdcard_pin,
                pconfig.extras, null);
        // Only a synchronous call from a thread other than the main thread blocks until the login
        // completes; a synchronous call from the main thread still gets its own thread, and
        // fireMsg then calls the listener directly on that thread.
        Thread t = new LoginThread(pconfig, sync, task);
        if (sync && !SPSystemUtil.isRunInMainThread()) {
            t.run();
        } else {
            t.start();
        }
    }

    /**
     * @param sid   二步认证流程的SessionID
     * @param type  二步认证流程的认证类型
     * @param token 二步认证流程的认证串
     */
    public static void loginSecond(long sid, int type, String token) {
        if (sid != mLoginSessionID.get()) {
            return;
        }
        return;
    }

    /**
     * 是否已通过SDK方式启动登录
     */
    public static boolean isSDK() {
        return _ISSDK.get();
    }

    /**
     * 注销
     * 调用该函数, SDK将彻底退出登录状态, 释放资源, 所有的网络流程都将被切断
     */
    public static void logout() {
        // Stops the heartbeat and drops pending callbacks before the tunnel service and session
        // are shut down.
        if (null != mainHandler) mainHandler.removeCallbacksAndMessages(null);

        SPNCServiceManagement.stopNC(null);
        SPLogoutTaskV1.logout(null);
    }

    /**
     * 判断是否处于流代理模式
     */
    public static boolean isNetHooking() {
        return SPLibBridge.isNetHooking();
    }

    /**
     * HTTP代理本地端口
     */
    public static Proxy getHttpProxy() {
        // The proxy is always on loopback, at whatever port the native bridge reports.
        SocketAddress sa = new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort());
        return new Proxy(Proxy.Type.HTTP, sa);
    }

    public static int getProxyPort() {
        return SPLibBridge.getProxyPort();
    }

    public static void setSSLTimeout(int conn_timeout, int so_timeout) {
        // Both values are sent as JSON strings; setSSLTimeout(5000, 30000) sends
        // {"vpn_timeout_connect":"5000", "vpn_timeout_io":"30000"}.
        String param = String.format(Locale.ENGLISH, "{\"vpn_timeout_connect\":\"%d\", \"vpn_timeout_io\":\"%d\"}", conn_timeout, so_timeout);
        SPLibBridge.exeCmd("sys_set_timeout", param, null);
    }

    public static void addBypassPackageName(String pkgName) {
        // A null or empty name clears the whole bypass list instead of adding to it.
        if (TextUtils.isEmpty(pkgName)) {
            PortalSession.bypassPkgNames.clear();
        } else {
            PortalSession.bypassPkgNames.add(pkgName);
        }
    }

    /**
     * An empty host clears the list; otherwise the host is resolved on the calling thread, and a
     * resolution failure drops the entry without any report.
     */
    public static void addBypassAddress(String host, int fromPort, int toPort) {
        if (TextUtils.isEmpty(host)) {
            PortalSession.bypassAddresses.clear();
        } else {
            try {
                SPInetAddress addr = new SPInetAddress();
                addr.ip = InetAddress.getByName(host).getHostAddress();
                addr.port1 = fromPort;
                // A toPort below fromPort collapses to one port, so (host, 443, 0) is stored as
                // 443 to 443.
                addr.port2 = toPort < fromPort ? fromPort : toPort;
                PortalSession.bypassAddresses.add(addr);
            } catch (Exception e) {

            }
        }
    }

    public static void setWebViewProxy(WebView webview) {
        SPWebViewUtil.setProxy(webview, "127.0.0.1", getProxyPort());
    }

    /**
     * 获取虚拟主机代理服务列表
     */
    public static List<SPServiceInfo> getServiceList() {
        // Returns a new list with the proxy services first and the NC services after them.
        List<SPServiceInfo> svcList = new ArrayList<SPServiceInfo>();
        svcList.addAll(PortalSession.instance(SPApplication.appContext()).userdata().proxySvcList);
        svcList.addAll(PortalSession.instance(SPApplication.appContext()).userdata().ncSvcList);
        return svcList;
    }

    /**
     * 获取虚拟主机代理服务通道
     */
    public static Socket getServiceSocket(int svcid) throws IOException {
        // The first service whose id matches wins, and it is tunnelled through the three-argument
        // sconnect with its 6000 ms connect timeout.
        for (SPServiceInfo svc : getServiceList()) {
            if (svc.id == svcid) return sconnect(svc.hostname, svc.port);
        }
        throw new IOException("Service not fund");
    }

    /**
     * 建立代理通道
     */
    public static Socket sconnect(String host, int port, int timeout, int sotimeout) throws IOException {
        // Opens a TCP connection to the local HTTP proxy and asks it to tunnel to host:port; the
        // returned socket then carries the tunnelled stream.
        Socket conn = new Socket();
        conn.connect(getHttpProxy().address(), timeout);
        // A sotimeout of 0 or below leaves the socket's default read timeout in place.
        if (sotimeout > 0) conn.setSoTimeout(sotimeout);

        String request = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n\r\n";
        conn.getOutputStream().write(request.getBytes());

        byte[] bytes = new byte[128];
        int len = 0;
        InputStream input = conn.getInputStream();
        // Reads one byte at a time, so no bytes after the response header are taken from the
        // stream and the tunnelled data stays for the caller; it stops at the first blank line or
        // after 128 bytes.
        while (len < bytes.length) {
            bytes[len++] = (byte) input.read();
            if (len > 4 && 0x0d == bytes[len - 4] && 0x0a == bytes[len - 3] && 0x0d == bytes[len - 2] && 0x0a == bytes[len - 1]) {
                break;
            }
        }
        String response = new String(bytes, 0, Math.min(len, bytes.length), "UTF-8");
        // Only a status line starting with "HTTP/1.1 200 " counts as success; any other reply
        // closes the socket.
        if (response.startsWith("HTTP/1.1 200 ")) {
            return conn;
        } else {
            // A failure while closing is ignored, so the caller always sees "Connect failed".
            try {
                conn.close();
            } catch (Exception e) {

            }
            throw new IOException("Connect failed");
        }
    }

    public static Socket sconnect(String host, int port, int timeout) throws IOException {
        return SPSDKClientV1.sconnect(host, port, timeout, 0);
    }

    public static Socket sconnect(String host, int port) throws IOException {
        // Uses a 6000 ms connect timeout and no explicit read timeout.
        return SPSDKClientV1.sconnect(host, port, 6000);
    }

    /**
     * 获取目标主机映射回路口
     */
    public static int getServiceLoopbackPort(String host, int port) {
        return SPLibBridge.openProxyMapping(0, host, port);
    }

    /**
     * 加密文件
     */
    public static boolean encryptFile(String srcFile, String dstFile, String password) {
        // The same native call encrypts when its first argument is true and decrypts when it is
        // false.
        return SPLibBridge.encryptFile(true, srcFile, dstFile, password);
    }

    /**
     * 解密文件
     */
    public static boolean decryptFile(String srcFile, String dstFile, String password) {
        return SPLibBridge.encryptFile(false, srcFile, dstFile, password);
    }

    /**
     * 放置公钥指纹
     */
    public static boolean putSSLFingerprint(String host, int port, String fingerprint) {
        if (TextUtils.isEmpty(host)) return false;
        // The native call returns 0 on success; an empty host is rejected before the bridge is
        // called.
        return 0 == SPLibBridge.putSSLFingerprint(host, port, fingerprint);
    }

    public static void clearSSLFingerprint() {
        // Calls the bridge directly with a null host, which skips the empty-host check in
        // putSSLFingerprint.
        SPLibBridge.putSSLFingerprint(null, 0, "");
    }

    /**
     * 检验目标服务SSL证书的数字签名是否符合指纹fingerprint
     */
    public static boolean checkSSLFingerprint(String host, int port, String servername, String fingerprint) {
        return SPLibBridge.checkSSLFingerprint(host, port, servername, fingerprint);
    }

    public static void updateAuthExtras(Properties extras) {
        if (null != extras) {
            // Each property name, defaults included, becomes a string field of one JSON object,
            // which is sent as a single native command; null extras send nothing.
            JSONObject json = new JSONObject();
            for (Enumeration<?> e = extras.propertyNames(); e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                SPJSONUtil.put(json, name, extras.getProperty(name));

            }
            SPLibBridge.exeCmd("session_set_auth_extra", json.toString(), null);
        }
    }

    public interface OnSPortalListener {
        void onSPortalMessage(int msgid, String msg);
    }

    /**
     * Read when a message is delivered rather than when it is posted, so delivery goes to
     * whichever listener login last stored.
     */
    private static OnSPortalListener sdkListener = null;
    private static Handler mainHandler = null;
    private static AtomicBoolean _ISSDK = new AtomicBoolean(false);

    private static void heartBeat() {
        // The low 16 bits select the error, and only 0x410 triggers the broadcast; for errno
        // 0x80010410 the id is 0x410 and the text lookup uses 0x00010410, with the sign bit
        // cleared.
        int errno = SPLibBridge.exeCmd("sys_get_error", "{}", null);
        int msgid = errno & 0x0000FFFF;

        if (0x00000410 == msgid && null != SPApplication.appContext()) {
            Bundle extras = new Bundle();
            extras.putInt(KEY_ERR_CODE, msgid);
            extras.putString(KEY_ERR_MSG, GatewayErrorText.getErrMsg(errno & 0x7FFFFFFF));
            SPIntentUtil.sendLocalBroadcast(SPApplication.appContext(), ACTION_RUNTIME_ERROR, extras);
        }
    }

    /**
     * Carries one login result to the main looper in asynchronous mode.
     */
    private static class MsgTask implements Runnable {
        private int msgid;
        private String msgtext;

        public MsgTask(int msgid, String msgtext) {
            this.msgid = msgid;
            this.msgtext = msgtext;
        }

        @Override
        public void run() {
            if (null != sdkListener) sdkListener.onSPortalMessage(msgid, msgtext);
        }
    }

    private static class LoginThread extends Thread {
        private boolean sync;
        private SPLoginTaskV1 task;
        private SPortalConf conf;

        public LoginThread(SPortalConf conf, boolean sync, SPLoginTaskV1 task) {
            this.conf = conf;
            this.sync = sync;
            this.task = task;
        }

        @Override
        public void run() {
            // The VPN address is set on the login thread, just before the login task runs.
            PortalSession.setVpnAddress(conf.vpn_host, conf.vpn_port, conf.vpn_sni, true);
            String result = task.login();
            // A null or empty result means success; any other text is passed to the listener as
            // the failure message.
            if (TextUtils.isEmpty(result)) {
                fireMsg(MSGID_LOGIN_SUCC, "");
                // The heartbeat starts only after a successful login, and its first poll runs
                // HEARTBEAT_TIMEOUT ms later.
                if (null != mainHandler)
                    mainHandler.sendEmptyMessageDelayed(MSGID_RUNTIME_ERROR, HEARTBEAT_TIMEOUT);
            } else {
                fireMsg(MSGID_LOGIN_FAIL, result);
            }

            // The lock is released only after the result has been delivered or posted, so in sync
            // mode a login called from inside the listener is rejected.
            mLoginLock.set(false);
        }

        private void fireMsg(int msgid, String msgtext) {
            PLog.i("LOGIN RSP[%d, %s]", msgid, msgtext);
            if (null != sdkListener) {
                // In sync mode the listener runs on the login thread; otherwise the result is
                // posted to the main looper.
                if (sync || null == mainHandler) {
                    sdkListener.onSPortalMessage(msgid, msgtext);
                } else {
                    mainHandler.post(new MsgTask(msgid, msgtext));
                }
            }
        }
    }
}
