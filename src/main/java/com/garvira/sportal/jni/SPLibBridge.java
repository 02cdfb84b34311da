/*
 * Bridges the Java side of the portal to a native library: commands go either directly through the
 * JNI entry points (exeCmd, nativeGetPort) or as framed JSON-RPC over a loopback TCP socket to the
 * proxy port the library opens. initLibrary starts everything once: a background thread loads the
 * native libraries, pushes device and path info, reads the debug level and installs fingerprints
 * from an assets config, then replays queued loopback commands. Loopback calls made before the
 * proxy port exists are parked in _jsonrpc_tasks and sent by performPendingTasks once a port is
 * found. Many setters switch to a new thread when called on the main thread and otherwise run
 * synchronously in the caller.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPProxyServerOption;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserPolicy;
import com.garvira.sportal.gateway.GatewayLink;
import com.garvira.sportal.sdk.vpn.SPNCService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPLibBridge {

    /**
     * Mode values passed to nativeGetPort: MODE_PROXY_PROXY asks for the shared proxy port,
     * MODE_PROXY_MAPPING asks for a per-destination mapping port; setTunnelOptions also forwards a
     * mode value to the tunnel_set_option command.
     */
    public final static int MODE_RELAY           = 0;
    public final static int MODE_PROXY_PROXY     = 0x10;
    public final static int MODE_PROXY_MAPPING   = 0x11;

    /**
     * Bit flags for setTunnelOptions: 0x10 selects two-way SSL, and the low four bits carry one of
     * the SM variant numbers 1 to 4, so they can be OR-ed together, e.g.
     * SSL_FLAG_TWOWAY|SSL_FLAG_SMX_SM2 = 0x12.
     */
    public final static int SSL_FLAG_TWOWAY     = 0x10;
    public final static int SSL_FLAG_SMX_SM1    = 1;
    public final static int SSL_FLAG_SMX_SM2    = 2;
    public final static int SSL_FLAG_SMX_SM3    = 3;
    public final static int SSL_FLAG_SMX_SM4    = 4;

    /**
     * Set by the first initLibrary call; later calls see true and skip the start-up work.
     */
    private static AtomicBoolean    _initialized = new AtomicBoolean(false);
    /**
     * Source of JSON-RPC request ids; incrementAndGet is used before each send, so the first
     * request carries id 2.
     */
    private static AtomicInteger    _jsonrpc_id   = new AtomicInteger(1);

    /**
     * One loopback command parked while no proxy port is available: the method name plus the
     * params object it will be sent with on replay.
     */
    private static class JRPCTask {
        JRPCTask(String cmd, JSONObject req_json) {
            this.cmd = cmd;
            this.req_json = req_json;
        }

        String cmd;
        JSONObject req_json;
    }

    /**
     * Loopback commands waiting for the proxy port; filled by loopbackJsonRpc and drained by
     * performPendingTasks, wrapped as a synchronized list because both the start-up thread and
     * callers' threads touch it.
     */
    private static List<JRPCTask>   _jsonrpc_tasks = Collections.synchronizedList(new ArrayList<JRPCTask>());

    /**
     * 初始化SDK。
     * 
     * @param context  上下文
     * @return 已经初始化过时返回true，本次初始化时返回false
     */
    public static boolean initLibrary(Context context)
    {
        // Returns false only on the call that performs start-up; every later call returns true at
        // once without waiting for anything.
        if (!_initialized.get()) {
            _initialized.set(true);

            // The application context is handed to the runnable as mUserObject, so the thread does
            // not hold the caller's context.
            new Thread(new SPRunnable<Context>(context.getApplicationContext()){
                @Override
                public void run() {
                    LibSecurePortal.systemLoadLibrary("xwalkcore");
                    LibSecurePortal.systemLoadLibrary("xwalkdummy");
                    // Issues an empty command with an empty object before any other library call;
                    // its response is discarded.
                    SPLibBridge.exeCmdEx("", new JSONObject());

                    // A failing storage probe is swallowed so device info and the rest of start-up
                    // still run.
                    try{SPFileUtil.probeStorage(mUserObject);}catch(Throwable ex){};

                    Map<String, String>  devinfo = SPDeviceUtil.getDeviceInfo(mUserObject);

                    JSONObject json = new JSONObject();
                    SPJSONUtil.put(json,    "os",                   "Android");
                    SPJSONUtil.put(json,    "os_version",           Build.VERSION.RELEASE);
                    SPJSONUtil.put(json,    "dev_model",            Build.MODEL);
                    SPJSONUtil.put(json,    "dev_id",               devinfo.get("devid"));
                    SPJSONUtil.put(json,    "dev_imei",             devinfo.get("imei"));
                    SPJSONUtil.put(json,    "pkgname",              LibSecurePortal.jniGetValue(mUserObject, "packagename"));
                    SPJSONUtil.put(json,    "wifi_mac",             LibSecurePortal.jniGetValue(mUserObject, "wifi_mac"));
                    SPJSONUtil.put(json,    "os_version_code",      Build.VERSION.SDK_INT);
                    SPJSONUtil.put(json,    "android_id",           LibSecurePortal.jniGetValue(mUserObject, "android_id"));
                    SPJSONUtil.put(json,    "app_priv_path",        LibSecurePortal.jniGetValue(mUserObject, "private_dir"));

                    // Log directory under the shared storage path, e.g.
                    // <sdcard>/Android/data/<package>/logs/; mkdirs creates any missing parents
                    // and its result is ignored.
                    String logfilepath = SPFileUtil.getSdCardPath() + "/Android/data/" +mUserObject.getPackageName()+"/logs/";
                    File pathfile = new File(logfilepath);
                    pathfile.mkdirs();

                    SPJSONUtil.put(json,    "log_dir",              pathfile.getAbsolutePath());
                    SPJSONUtil.put(json,    "droid_sdcard",         SPFileUtil.getSdCardPath());
                    SPJSONUtil.put(json,    "droid_extsdcard",      SPFileUtil.getExtSdCardPath(mUserObject));
                    SPJSONUtil.put(json,    "droid_native_dir",     SPSystemUtil.getNativeLibraryDir(mUserObject));

                    // Sent synchronously through JNI, so the library has device and path info
                    // before the debug query and fingerprint loading that follow.
                    exeCmd("sys_set_info", json.toString());

                    // 读取调试模式
                    SPMsgRspEmpty rsp = SPLibBridge.exeCmdEx("get_debug", new JSONObject());
                    // The response's log_level_name drives SPLog's level; a missing field gives
                    // optString's empty string.
                    boolean isDebug = (1==rsp.json.optInt("debug"));
                    SPLog.setLevelByName(rsp.json.optString("log_level_name"));

                    SPSystemUtil.sleepEx(200);

                    // 读取内置SSL证书指纹信息
                    String sslconf = SPFileUtil.readAssetsText(mUserObject, "sportal_ssl.conf");
                    // A missing or empty asset skips fingerprint loading; entries are read from
                    // the "fingerprints" array.
                    if (!TextUtils.isEmpty(sslconf)) {
                        json = SPJSONUtil.parseObject(sslconf);

                        JSONArray jfps = (JSONArray) json.opt("fingerprints");

                        // The null check in the loop condition makes a config without a
                        // "fingerprints" array load nothing.
                        for (int i = 0; null != jfps && i < jfps.length(); ++i) {
                            try {
                                // Each entry is handled in its own try, so one malformed entry is
                                // skipped and the rest are still loaded.
                                JSONObject jfp = (JSONObject) jfps.get(i);

                                String host = jfp.optString("host");
                                if (TextUtils.isEmpty(host)) {
                                    // "hostname" is accepted when "host" is absent or empty.
                                    host = jfp.optString("hostname");
                                }

                                // Port defaults to 443 when the entry gives none; because this
                                // runs off the main thread, putSSLFingerprint sends it
                                // synchronously through the loopback path.
                                putSSLFingerprint(host, jfp.optInt("port", 443), jfp.optString("fingerprint"));
                            }catch(Throwable ex) {
                            }
                        }
                    }

                    // 处理JSONRPC任务
                    performPendingTasks();
                }
            }).start();

            // 等待代理端口就绪
            SPSystemUtil.sleepEx(50);
            // Blocks the caller until the proxy port is non-zero or about a second of retries has
            // passed, after a first 50 ms pause; the result is not used here.
            getProxyPort();

            return false;
        }

        return true;
    }

    /**
     * 向动态库发送指令。
     * 
     * 动态库命令均为直接量，类型为字符串。
     */
    public static int exeCmd(String cmd, String param, byte[] rspbytes)
    {
        // A null response buffer is passed with length 0, so the library gets no room to write a
        // reply.
        int len = null!=rspbytes ? rspbytes.length : 0;
        // An empty or null param becomes "{}" so the library always receives a JSON object text;
        // the return value is the library's result code.
        return JNILibSecurePortal.nativeExeCmd(cmd, TextUtils.isEmpty(param)?"{}":param, rspbytes, len);
    }

    public static SPMsgRspEmpty exeCmdEx(String cmd, JSONObject json)
    {
        PLog.v("SPLibBridge.exeCmdEx cmd=%s, json=%s", cmd, null!=json?json.toString():"");
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();

        // The reply is limited to 10240 bytes; the whole buffer, trailing zero bytes included, is
        // handed to the JSON parser.
        byte[] rspbytes = new byte [10240];
        rsp.errcode = exeCmd(cmd, null!=json?json.toString():"{}", rspbytes);
        rsp.json = SPJSONUtil.parseObject(new String(rspbytes));
        // The native return code is replaced by the reply's "_errcode" field, so a reply without
        // that field reports 0 even if the native call returned non-zero.
        rsp.errcode = rsp.json.optInt("_errcode", 0);
        rsp.errmsg  = rsp.json.optString("_errmsg");

        return rsp;
    }

    /**
     * Shorthand for commands whose reply body is not needed; only the library's return code comes
     * back.
     */
    private static int exeCmd(String cmd, String param)
    {
        return exeCmd(cmd, TextUtils.isEmpty(param) ? "{}" : param, null);
    }

    private static int exeCmd(String cmd)
    {
        return exeCmd(cmd, "{}", null);
    }

    /**
     * 取得代理端口号。
     * 
     * @return 端口号
     */
    public static int getProxyPort()
    {
        // Asks the library for the shared proxy port; 0 means the proxy is not listening yet.
        int port = JNILibSecurePortal.nativeGetPort(MODE_PROXY_PROXY, "", 0);

        // Up to 20 retries 50 ms apart, so a proxy that never comes up costs roughly one second
        // before 0 is returned; loopbackJsonRpc treats a result below 1 as not ready.
        for (int i = 0; port==0 && i < 20; ++i) {
            SPSystemUtil.sleepEx(50);
            port = JNILibSecurePortal.nativeGetPort(MODE_PROXY_PROXY, "", 0);
        }

        return port;
    }

    /**
     * 创建传统模式的代理映射
     * @param svcid     服务ID
     * @param dst_ip    目的ip
     * @param dst_port  目的端口
     * @return 映射端口
     */
    public static int openProxyMapping(int svcid, String dst_ip, int dst_port)
    {
        // svcid is not sent; the library picks a local port that forwards to dst_ip:dst_port and
        // returns it.
        return JNILibSecurePortal.nativeGetPort(MODE_PROXY_MAPPING, dst_ip, dst_port);
    }

    /**
     * 设置VPN服务地址。
     * 
     * @param hostname  本次获取到的VPN服务地址
     * @param port      本次获取到的VPN服务端口
     * @param sni       本次获取到的VPN服务SNI
     * @param fixed     是否为固定的FIX值，如为FIX值则尽量不再变更
     */
    public static void setVpnAddress(final String hostname, final int port, final String sni, boolean fixed)
    {
        final JSONObject json = new JSONObject();

        SPJSONUtil.put(json,    "vpn_host",             hostname);
        SPJSONUtil.put(json,    "vpn_port",             port);
        SPJSONUtil.put(json,    "vpn_sni",              sni);
        // The address is marked fixed either on the caller's request or when the OEM setting
        // resolves hosts once; the library receives "1" or "0" as text.
        SPJSONUtil.put(json,    "vpn_ip_fixed",         (fixed||SPOEM.isHostResolveOnce()) ? "1" : "0");

        // The JSON text is built before any thread switch, so the command sees the values as they
        // were at the call.
        SPRunnable<String> r = new SPRunnable<String>(json.toString()){
            @Override
            public void run() {
                exeCmd("session_set_vpn", mUserObject);
            }
        };

        // Off the main thread the command runs in the caller and has finished on return; on the
        // main thread it is sent later from a new thread.
        if (SPSystemUtil.isRunInMainThread()) {
            // 主(UI)线程, 异步执行
            new Thread(r).start();
        }else{
            // 非主线程, 同步执行
            r.run();
        }
    }

    /**
     * 设置绕行的地址和应用包名
     *
     * @param addresses  绕行的地址列表
     * @param pkgnames   绕行的应用包名列表
     */
    public static void setBypass(final List<SPInetAddress> addresses, final List<String> pkgnames)
    {
        Thread executor = new Thread(){
            @Override
            public void run() {
                /**
                JsonRpc params规范：
                    {
                        "address":[
                            {"ip":"*", "port":"tcp:port1-port2"},
                            ...
                        ],
                        "pkgname":[
                            "package1",
                            ...
                        ]
                    }
                **/

                JSONObject  json_req = new JSONObject();

                // Each address becomes {"ip":..., "port":"tcp:<port1>-<port2>"}, e.g. port1 80 and
                // port2 443 give "tcp:80-443".
                JSONArray addrList = new JSONArray();
                if (null != addresses && addresses.size() > 0) {
                    for (SPInetAddress addr : addresses) {
                        JSONObject obj = new JSONObject();
                        SPJSONUtil.put(obj,     "ip",       addr.ip);
                        SPJSONUtil.put(obj,     "port",     "tcp:"+addr.port1+"-"+addr.port2);

                        addrList.put(obj);
                    }
                }

                // The array is sent even when empty, so a null or empty address list clears the
                // address part of the bypass set rather than leaving the key out.
                SPJSONUtil.put(json_req,    "address",  addrList);

                JSONArray pkgList = new JSONArray();
                if (null != pkgnames && pkgnames.size() > 0) {
                    for (String pkg : pkgnames) {
                        pkgList.put(pkg);
                    }
                }

                // Same for package names: a null or empty list is sent as [].
                SPJSONUtil.put(json_req,    "pkgname",  pkgList);

                exeCmd("session_set_bypass", json_req.toString());
            }
        };

        // start() runs the request on the new thread; calling run() directly executes it in the
        // current thread, so off the main thread setBypass returns only after the command is sent.
        if (SPSystemUtil.isRunInMainThread()) {
            executor.start();
        }else{
            executor.run();
        }
    }

    /**
     * 设置用户信息。
     */
    public static void setUserData(final int uid, final Properties usrinfo, final List<SPServiceInfo> svcList, final List<IPHost> iphosts, final SPUserPolicy policy, final List<SPLoadItem> loads, final SPProxyServerOption _proxyOption)
    {
        // The blocking loopback call below cannot run on the main thread, so the same arguments
        // are handed to a new thread whose nested call passes this check and does the work.
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread(){
                @Override
                public void run() {
                    // 由于此函数需要调用同步调用，本地调用不能在UI线程阻塞执行，递归调用以便规避
                    setUserData(uid, usrinfo, svcList, iphosts, policy, loads, _proxyOption);
                }
            }.start();
            return;
        }

        JSONObject  json_req = new JSONObject();

        // The uid is always sent as text; for uid 0 or less the request is just {"uid":"<uid>"},
        // and the other arguments are not read.
        SPJSONUtil.put(json_req, "uid",                 Integer.toString(uid));

        // 仅在uid有效时设置uid以外的数据
        if (uid > 0) {
            // From here usrinfo, policy, svcList and iphosts are dereferenced without null checks,
            // so they must be non-null whenever uid > 0; loads and _proxyOption may be null.
            SPJSONUtil.put(json_req, "oem_name",            SPApplication.oemName());
            SPJSONUtil.put(json_req, "dns_gateway",         SPNCService.DNS_GATEWAY?"1":"0");
            SPJSONUtil.put(json_req, "eid",                 usrinfo.getProperty("eid", ""));
            SPJSONUtil.put(json_req, "auth_type",           usrinfo.getProperty("auth_type", ""));
            SPJSONUtil.put(json_req, "username",            usrinfo.getProperty("username", ""));
            SPJSONUtil.put(json_req, "ticket",              usrinfo.getProperty("ticket", ""));
            SPJSONUtil.put(json_req, "proto_version",       usrinfo.getProperty("proto_version", ""));

            {
                String login_json = usrinfo.getProperty("login_json", "");
                if (!TextUtils.isEmpty(login_json)) {
                    // A value starting with '{' is taken as raw JSON and Base64-encoded (no line
                    // wrapping); any other non-empty value is passed as given.
                    if (login_json.charAt(0) == '{') {
                        // JSON对象值
                        login_json = Base64.encodeToString(login_json.getBytes(), Base64.NO_WRAP);
                    }

                    SPJSONUtil.put(json_req, "login_json",          login_json);
                }
            }

            SPJSONUtil.put(json_req, "tunnel_block_tlv",    usrinfo.getProperty("tunnel_block_tlv", "0"));

            {
                String cipher = usrinfo.getProperty("sslsmx_cipher", "");
                // The same SSL SMX version number derived from the cipher name is sent both as the
                // enable flag and as the version.
                int ssl_smx = GatewayLink.getSSLSMXVersion(cipher);

                SPJSONUtil.put(json_req, "sslsmx_enable",       String.valueOf(ssl_smx));
                SPJSONUtil.put(json_req, "sslsmx_version",      String.valueOf(ssl_smx));
                SPJSONUtil.put(json_req, "sslsmx_alg_cipher",   cipher);
            }

            // An explicit "vspace_enable" property overrides the policy flag; without it the
            // policy decides "1" or "0".
            SPJSONUtil.put(json_req, "vspace_enable",       usrinfo.getProperty("vspace_enable", policy.vspaceEnable?"1":"0"));
            SPJSONUtil.put(json_req, "vspace_algo",         policy.vspaceAlgo);
            SPJSONUtil.put(json_req, "net_hook_enable",     usrinfo.getProperty("net_hook_enable", "1"));

            // service 参数
            {
                JSONArray json_services = new JSONArray();
                for (SPServiceInfo svc : svcList)
                    json_services.put(svc.toJSON());

                SPJSONUtil.put(json_req, "service",                json_services);
            }

            // IPHost 参数
            {
                JSONArray json_iphosts = new JSONArray();
                // Each host entry is sent as a single "<ip> <host>" string, the same shape as a
                // hosts-file line.
                for (IPHost iphost : iphosts)
                    json_iphosts.put(iphost.ip + " " + iphost.host);

                SPJSONUtil.put(json_req, "hosts",                  json_iphosts);
            }

            // 黑名单 参数
            {
                SPJSONUtil.put(json_req, "inet_blocking_enable",   policy.inetBlockingEnable?"1":"0");

                JSONArray json_blacks = new JSONArray();
                for (SPIPRange iprange : policy.inetBlockingBlackList) {
                    String strBlack = SPIPUtil.longToIP(iprange.start) + "-" + SPIPUtil.longToIP(iprange.end);
                    json_blacks.put(strBlack);
                }

                SPJSONUtil.put(json_req, "inet_blocking_blacks",   json_blacks);
            }

            // 代理服务器负载
            {
                JSONArray json_loads = new JSONArray();
                if (null != loads) {
                    for (SPLoadItem item : loads) {
                        JSONObject load = new JSONObject();
                        SPJSONUtil.put(load,    "host", item.host);
                        // Port and load are sent as strings; a null loads list sends an empty
                        // array.
                        SPJSONUtil.put(load,    "port", String.valueOf(item.port));
                        SPJSONUtil.put(load,    "load", String.valueOf(item.load));
                        json_loads.put(load);
                    }
                }

                SPJSONUtil.put(json_req, "loads",   json_loads);
            }

            // 选路参数
            {
                // With no option given, a freshly initialized default option object is sent, so
                // "proxy_option" is always present.
                SPProxyServerOption proxyOption = null == _proxyOption ? (new SPProxyServerOption().initialize()) : _proxyOption;
                SPJSONUtil.put(json_req, "proxy_option",           proxyOption.toJSON());
            }

            // VSPACE 黑白名单
            {
                JSONArray json_vpwhites = new JSONArray();
                JSONArray json_vpblacks = new JSONArray();

                // Both lists stay empty unless vspace is enabled; entries are split on ';',
                // trimmed and blanks dropped, e.g. " a.com; ;b.com" gives ["a.com","b.com"].
                if (policy.vspaceEnable) {
                    if (null!=policy.vspaceWhiteList) {
                        for (String item : policy.vspaceWhiteList.split(";")) {
                            item = item.trim();
                            if (item.length() > 0) {
                                json_vpwhites.put(item);
                            }
                        }
                    }

                    if (null!=policy.vspaceBlackList) {
                        for (String item : policy.vspaceBlackList.split(";")) {
                            item = item.trim();
                            if (item.length() > 0) {
                                json_vpblacks.put(item);
                            }
                        }
                    }
                }

                SPJSONUtil.put(json_req, "vspace_whites",   json_vpwhites);
                SPJSONUtil.put(json_req, "vspace_blacks",   json_vpblacks);
            }
        }

        // 通过JSONRPC回环发送
        loopbackExeCmdEx("session_set_userdata", json_req);

        // 设备已root时清理私有空间
        if (uid > 0 && (null != policy)) {
            // Erasing happens after the user data request, and only for a valid uid whose policy
            // asks for erasure on rooted devices.
            if (policy.vspaceEraseOnRooted && SPDeviceUtil.isRooted()) {
                eraseVSpace();
            }
        }
    }

    /**
     * 设置VPN网络配置数据
     *
     * @param vpn_host     VPN协议认证地址
     * @param vpn_port     VPN协议认证端口
     * @param ipv4         客户端VPN虚拟网卡的IPv4地址 (形如: "10.233.0.3/255.255.255.0")
     * @param ipv6         客户端VPN虚拟网卡的IPv6地址
     * @param dns_gateway  是否由VPN接管DNS
     * @param svclist      服务列表
     * @param dnslist      DNS服务器列表 [ip]
     * @param routeTable   静态路由设置
     */
    public static void setNCConfig(String vpn_host, int vpn_port, String ipv4, String ipv6, boolean dns_gateway,
                                   List<SPServiceInfo> svclist, List<String> dnslist, List<String> routeTable)
    {
        // Unlike setUserData this sends synchronously through JNI in the calling thread, with no
        // thread switch and no queueing.
        JSONObject  json_req = new JSONObject();

        SPJSONUtil.put(json_req, "vpn_host",            vpn_host);
        // putStr is used where the library expects numbers as text, here the port.
        SPJSONUtil.putStr(json_req, "vpn_port",         vpn_port);
        SPJSONUtil.put(json_req, "utun_ipv4",           ipv4);
        SPJSONUtil.put(json_req, "utun_ipv6",           ipv6);
        SPJSONUtil.put(json_req, "oem_name",            SPApplication.oemName());

        SPJSONUtil.put(json_req, "dns_gateway",         (dns_gateway?"1":"0"));

        // "match_domains" 的参数
        if (dns_gateway) {
            // An empty "match_domains" array is added only when DNS is taken over; otherwise the
            // key is absent.
            JSONArray array = new JSONArray();
            SPJSONUtil.put(json_req, "match_domains",   array);
        }


        // "filter_enable" is always "1".
        SPJSONUtil.put(json_req, "filter_enable",       "1");

        // service 参数
        {
            JSONArray   json_svclist    = new JSONArray();
            JSONArray   json_dns        = new JSONArray();

            // Null service or DNS lists are sent as empty arrays rather than leaving the keys out.
            if (null != svclist) {
                for (SPServiceInfo svc : svclist)
                    json_svclist.put(svc.toJSON());
            }

            if (null != dnslist) {
                for (String ip : dnslist)
                    json_dns.put(ip);
            }

            SPJSONUtil.put(json_req, "service",    json_svclist);
            SPJSONUtil.put(json_req, "dns",        json_dns);
        }

        exeCmd("session_set_ncdata", json_req.toString());
    }

    /**
     * Sends a Base64 PFX certificate with its password and SMX version; returns the library's
     * result code.
     */
    public static int setSSLCertificate(String cert_base64, String password, int ssl_smx)
    {
        JSONObject json_req = new JSONObject();
        SPJSONUtil.put(json_req, "pfx_base64",      cert_base64);
        SPJSONUtil.put(json_req, "password",        password);
        SPJSONUtil.put(json_req, "sslsmx_version",  String.valueOf(ssl_smx));

        return exeCmd("ssl_certificate_set", json_req.toString());
    }

    public static int putSSLFingerprint(final String host, final int port, final String fingerprint)
    {
        final JSONObject json = new JSONObject();
        SPJSONUtil.put(json,    "host",         host);
        SPJSONUtil.putStr(json, "port",         port);
        SPJSONUtil.put(json,    "fingerprint",  fingerprint);

        // 主(UI)线程中异步执行
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread(){
                @Override
                public void run() {
                    loopbackExeCmdEx("ssl_fingerprint_put", json);
                }
            }.start();

            return 0;
        }

        return loopbackExeCmdEx("ssl_fingerprint_put", json).errcode;
    }

    /**
     * 检测SSL指纹
     *
     * @param host      所访问的服务器域名
     * @param port      所访问的端口号
     * @param servername    所访问的域名
     * @param fingerprint   所验证的指纹
     * @return true=指纹存在且验证通过
     */
    public static boolean checkSSLFingerprint(String host, int port, String servername, String fingerprint)
    {
        SPNetUtil.networkOnMainThreadException();

        JSONObject json = new JSONObject();
        SPJSONUtil.put(json,    "host",         host);
        SPJSONUtil.put(json,    "servername",   servername);
        SPJSONUtil.putStr(json, "port",         port);
        SPJSONUtil.put(json,    "fingerprint",  fingerprint);
        SPJSONUtil.put(json,    "msgid",        "ssl_fingerprint_check");

        // Goes through the generic "message" command with msgid "ssl_fingerprint_check"; true only
        // when the library's return code is 0.
        return 0 == exeCmd("message", json.toString());
    }

    public static SPMsgRspEmpty setSSLSMX(String cipher, String container, String app, String pin)
    {
        JSONObject  json = new JSONObject();
        SPJSONUtil.put(json, "cipher",          SPStringUtil.opt(cipher));
        SPJSONUtil.put(json, "container",       SPStringUtil.opt(container));
        SPJSONUtil.put(json, "app",             SPStringUtil.opt(app));
        SPJSONUtil.put(json, "pin",             SPStringUtil.opt(pin));

        // 入参有认证信息，不要打印日志
        return loopbackExeCmdEx("sys_set_ssl_smx", json);
    }

    /**
     * 设置隧道选项
     */
    public static int setTunnelOptions(int mode, int app_port, int flags, byte[] authdata)
    {
        JSONObject json = new JSONObject();

        SPJSONUtil.putStr(json, "mode",         mode);
        SPJSONUtil.putStr(json, "app_port",     app_port);
        // Flags split into two fields: bit 0x10 becomes two_way and the low nibble becomes
        // ssl_smx, e.g. flags 0x12 gives two_way 1 and ssl_smx 2, and 0x03 gives two_way 0 and
        // ssl_smx 3.
        SPJSONUtil.putStr(json, "two_way",      ((flags&SPLibBridge.SSL_FLAG_TWOWAY)>0?1:0));
        SPJSONUtil.putStr(json, "ssl_smx",      (flags&0x0F));
        // svcid is always sent as 0.
        SPJSONUtil.putStr(json, "svcid",        0);
        // Auth data is Base64 encoded without line breaks; null sends an empty string.
        SPJSONUtil.put(json,    "auth",         (null!=authdata?Base64.encodeToString(authdata, Base64.NO_WRAP):""));

        return exeCmd("tunnel_set_option", json.toString());
    }

    public static int getWhoami()
    {
        // Only the library's return code is returned; no reply buffer is passed.
        return exeCmd("session_get_whoami");
    }

    public static void eraseVSpace()
    {
        // On the main thread the erase is started on a new thread and this returns before it
        // finishes; otherwise it completes before returning.
        if (SPSystemUtil.isRunInMainThread()) {
            // 主(UI)线程中异步执行
            new Thread(){
                @Override
                public void run() {
                    exeCmd("vspace_erase");
                }
            }.start();
        }else{
            exeCmd("vspace_erase");
        }
    }

    public static boolean isNetHooking()
    {
        // A 128-byte buffer holds the reply; a reply that does not parse leaves "net" at 0, which
        // reads as not hooking.
        byte[] rsp = new byte [128];
        exeCmd("sys_get_hook", "{}", rsp);

        JSONObject json = SPJSONUtil.parseObject(new String(rsp));

        return json.optInt("net") > 0;
    }

    public static boolean isTunnelEnabled()
    {
        byte[] rsp = new byte [128];
        // Calls the tunnel command with "set_tunnel_state":"0" and reads "tunnel_enable" from the
        // reply; only a value above 0 counts as enabled.
        exeCmd("session_set_tunnel", "{\"set_tunnel_state\":\"0\"}", rsp);

        JSONObject json = SPJSONUtil.parseObject(new String(rsp));

        return json.optInt("tunnel_enable") > 0;
    }

    public static boolean setTunnelEnabled(boolean b)
    {
        byte[] rsp = new byte [128];

        // State 1 requests enabling and 2 disabling, e.g. false gives {"state":"2"}.
        String param = String.format(Locale.ENGLISH, "{\"state\":\"%d\"}", b?1:2);

        exeCmd("session_set_tunnel", param, rsp);

        JSONObject json = SPJSONUtil.parseObject(new String(rsp));

        // Returns the state the library reports after the change, not the value requested.
        return json.optInt("tunnel_enable") > 0;
    }

    public static boolean isDebug()
    {
        // Uses the library's return code for get_debug, whereas initLibrary reads the "debug"
        // field of the reply; any non-zero code counts as debug.
        return 0 != exeCmd("get_debug");
    }

    /**
     * 加密或解密文件
     *
     * @param enc       true=加密，false=解密
     * @param srcfile   源文件
     * @param dstfile   目的文件
     * @param passw     密码
     * @return 返回是否成功
     */
    public static boolean encryptFile(boolean enc, String srcfile, String dstfile, String passw)
    {
        boolean ret = false;

        byte[]  rsp     = new byte[128];
        // Per-file cipher tails are kept under this shared-storage directory, created on demand.
        String  dir     = SPFileUtil.getSdCardPath() + "/Android/data/.secureportal/encrypt";
        File    dirfile = new File(dir);
        dirfile.mkdirs();

        // 备份文件
        File backup = new File(srcfile + "." + System.currentTimeMillis());
        SPFileUtil.copyFile(new File(srcfile), backup);

        // 取得真实路径
        srcfile = SPFileUtil.realpath(srcfile);
        dstfile = SPFileUtil.realpath(dstfile);
        // An empty destination, or one equal to the source ignoring case, makes the operation in
        // place on the source file.
        if (TextUtils.isEmpty(dstfile) || dstfile.equalsIgnoreCase(srcfile)) {
            dstfile = srcfile;
        }

        /**
         .在目录 .secureportal/encrypt 中保存解密需要的信息 cipher_tail
         .文件名为加密时目的文件路径、解密时源文件路径的md5值
         */
        String cipher_file = "";
        String cipher = "";
        if (enc) {
            // The tail file is named by the MD5 of the encrypted file's path: the destination when
            // encrypting and the source when decrypting, so decrypting the file written by an
            // earlier encrypt finds the tail stored then.
            cipher_file = dir + "/" + SPStringUtil.md5(dstfile);
        }else{
            cipher_file = dir + "/" + SPStringUtil.md5(srcfile);
            // Decryption needs the tail saved at encryption time; it is sent as "cipher_tail", and
            // for encryption an empty tail is sent.
            cipher = new String(SPFileUtil.readFile(cipher_file));
        }

        JSONObject  json_req = new JSONObject();
        SPJSONUtil.put(json_req, "encrypt",     enc?"1":"0");
        SPJSONUtil.put(json_req, "src_file",    srcfile);
        SPJSONUtil.put(json_req, "dst_file",    dstfile);
        // The password goes to the library Base64 encoded without line breaks.
        SPJSONUtil.put(json_req, "password",    Base64.encodeToString(passw.getBytes(), Base64.NO_WRAP));
        SPJSONUtil.put(json_req, "cipher_tail", cipher);

        if (0 == exeCmd("vspace_crypt_file", json_req.toString(), rsp)) {
            JSONObject json = null;
            if (enc) {
                json    = SPJSONUtil.parseObject(new String(rsp));
                // After a successful encrypt the returned tail is saved for later decryption;
                // after a successful decrypt the tail file is deleted.
                cipher  = json.optString("cipher_tail");
                SPFileUtil.writeFile(cipher_file, cipher.getBytes());
            }else{
                (new File(cipher_file)).delete();
            }

            ret = true;
        }

        // On success the backup is removed; on failure the possibly half-written source is deleted
        // and replaced from the backup.
        if (ret) {
            backup.delete();
        }else {
            (new File(srcfile)).delete();
            // The backup goes once the source is restored from it.
            if (SPFileUtil.copyFile(backup, new File(srcfile))) {
                backup.delete();
            }
        }

        return ret;
    }

    /**
     * 加密或解密字符串.
     * 处理不成功返回的是原字符串。
     *
     * @param enc       true=加密
     * @param data      需要处理的字符串
     * @param password  密码
     * @param algo      算法，可为空
     * @return 加密时返回base64字符串，解密时返回明文
     */
    public static String encryptString(boolean enc, String data, String password, String algo)
    {
        JSONObject json_req = new JSONObject();
        SPJSONUtil.put(json_req, "encrypt",     enc?"1":"0");
        SPJSONUtil.put(json_req, "password",    password);
        if (!TextUtils.isEmpty(algo)) {
            SPJSONUtil.put(json_req, "algorithm",   algo);
        }

        if (enc) {
            // For encryption the plaintext is Base64 encoded before sending; for decryption data
            // is sent unchanged, so it must already be the Base64 text an earlier encryption
            // returned.
            SPJSONUtil.put(json_req, "base64",      Base64.encodeToString(data.getBytes(), Base64.NO_WRAP));
        }else{
            SPJSONUtil.put(json_req, "base64",      data);
        }

        // Replies are read into a 64 KiB buffer, which bounds how large a result this call can
        // return.
        byte[] rsp = new byte[65536];
        if (0 == exeCmd("vspace_crypt_buffer", json_req.toString(), rsp)) {
            JSONObject json = SPJSONUtil.parseObject(new String(rsp));
            String ret = json.optString("base64");
            // Encryption returns the library's Base64 text as is; decryption decodes it back to a
            // string, e.g. encrypting "abc" and then decrypting the result with the same password
            // and algorithm gives "abc".
            return (enc?ret:(new String(Base64.decode(ret, Base64.NO_WRAP))));
        }

        // Any non-zero library code returns the input unchanged, so callers cannot tell failure
        // from an unchanged result by the value alone.
        return data;
    }

    /**
     * 回环方式执行命令。
     * <p>
     * 主要用于某些操作有前后顺序的情况下，避免繁琐的回调函数。
     */
    public static SPMsgRspEmpty loopbackExeCmdEx(String cmd, JSONObject json)
    {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        SPNetUtil.networkOnMainThreadException();

        // A null json is sent as an empty object; the reply is the JSON-RPC "result" object, or an
        // empty object when there is none or the command was queued.
        rsp.json = loopbackJsonRpc(cmd, (null!=json?json:(new JSONObject())));
        // Missing "_errcode" gives 0, so a queued command also reports success with an empty json.
        rsp.errcode = rsp.json.optInt("_errcode", 0);
        rsp.errmsg = rsp.json.optString("_errmsg");

        return rsp;
    }

    /**
     * Tasks are copied and the copied ones removed from the list before they run, so a task
     * queued meanwhile waits for the next replay. A replayed task that still finds no port is
     * queued again instead of looping. The nested call from loopbackJsonRpc re-enters this lock
     * and sees none of the copied tasks.
     */
    private static synchronized void performPendingTasks()
    {
        // Copy and removal happen under the class lock, so two threads replaying at once cannot
        // both send the same task.
        List<JRPCTask> tasks = new ArrayList<JRPCTask>(_jsonrpc_tasks);
        _jsonrpc_tasks.removeAll(tasks);

        for (JRPCTask task : tasks) {
            PLog.v("performPendingTasks cmd=" + task.cmd);
            loopbackExeCmdEx(task.cmd, task.req_json);
        }
    }

    private static JSONObject loopbackJsonRpc(String cmd, JSONObject param)
    {
        ByteArrayOutputStream   baos = new ByteArrayOutputStream();
        Socket                  conn = null;

        try {
            // 先检测服务是否已经启动了，没启动时不能占用线程去阻塞连接
            int proxy_port = getProxyPort();
            if (proxy_port < 1) {
                // Parked for replay by performPendingTasks; the caller gets an empty result
                // immediately.
                _jsonrpc_tasks.add(new JRPCTask(cmd, param));
                return (new JSONObject());
            }

            // 代理启动，执行未完成任务
            performPendingTasks();

            conn    = new Socket();
            // Connect times out after 1 s and each read after 30 s; a timeout lands in the catch
            // and yields an empty result.
            conn.connect(new InetSocketAddress("127.0.0.1", proxy_port), 1000);
            conn.setSoTimeout(30000);

            byte[]          bytes   = new byte [256];
            ByteBuffer      buf     = ByteBuffer.wrap(bytes);

            {
                JSONObject reqjson = new JSONObject();
                SPJSONUtil.put(reqjson, "jsonrpc",  "2.0");
                // Each request gets the next id from the shared counter, sent as text.
                SPJSONUtil.putStr(reqjson, "id",    _jsonrpc_id.incrementAndGet());
                SPJSONUtil.put(reqjson, "method",   cmd);
                SPJSONUtil.put(reqjson, "params",   param);

                // 报文格式: "JRPC" + 4字节大端长度 + JSON
                byte[] reqdat = reqjson.toString().getBytes();
                // The 8-byte header is "JRPC" followed by the body length as a big-endian int,
                // e.g. a 300-byte body gives JRPC 00 00 01 2C.
                buf.order(ByteOrder.BIG_ENDIAN);
                buf.put("JRPC".getBytes(), 0, 4);
                buf.putInt(reqdat.length);
                conn.getOutputStream().write(bytes, 0, 8);
                conn.getOutputStream().write(reqdat);
                conn.getOutputStream().flush();

                // clear() rewinds the buffer to position 0 and keeps the big-endian order, so
                // getInt decodes the reply's 4-byte length prefix just read into bytes.
                buf.clear();
                if (4 == conn.getInputStream().read(bytes, 0, 4)) {
                    int remains = buf.getInt();

                    // The body is read in chunks of at most 256 bytes until the announced length
                    // is consumed or the stream ends, e.g. 600 bytes arrive as 256, 256 and 88.
                    while (remains > 0) {
                        int len = conn.getInputStream().read(bytes, 0, Math.min(remains, 256));
                        if (len <= 0) {
                            break;
                        }

                        baos.write(bytes, 0, len);

                        remains -= len;
                    }
                }
            }

        }catch(Exception ex) {
            PLog.v(ex);
        }
        // Closed on every path, a failed connect, write or read included.
        try { if (null != conn) conn.close(); } catch (Exception ex) {}

        // The reply is parsed as a JSON-RPC response and only its "result" object is returned; an
        // absent result, an error reply or unreadable data all give an empty object.
        JSONObject rspjson = SPJSONUtil.parseObject(baos.toString());
        JSONObject result = rspjson.optJSONObject("result");

        if (null != result) {
            return result;
        }

        PLog.v("loopbackJsonRpc parse response JSON failed: ", baos.toString());
        return (new JSONObject());
    }

    @SuppressWarnings("unused")
    private static String loopbackHttpExeCmd(String cmd, String param)
    {
        try {
            byte []         updata  = param.getBytes();
            URL             url     = new URL("http://127.0.0.1:"+getProxyPort()+"/_inner/control/"+cmd);
            HttpURLConnection conn  = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(1000);
            conn.setReadTimeout(2000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(updata.length));
            conn.connect();

            conn.getOutputStream().write(updata);
            conn.getOutputStream().flush();
            try{conn.getOutputStream().close();}catch(Exception ex) {}

            byte[]  bytes       = new byte [conn.getContentLength()];
            int     read_len    = bytes.length;
            int     read_pos    = 0;

            while (read_len > 0) {
                int rlen = conn.getInputStream().read(bytes, read_pos, read_len);
                if (rlen < 1) {
                    break;
                }

                read_len -= rlen;
                read_pos += rlen;
            }

            try{
                conn.getInputStream().close();
                conn.disconnect();
            }catch(Exception ex) {}

            return (new String(bytes));
        }catch(Exception ex) {
            PLog.v(ex);
            return "{}";
        }
    }
}
