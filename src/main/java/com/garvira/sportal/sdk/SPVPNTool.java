/*
 * Wraps the native bridge SPLibBridge as static helpers for log level and flushing, file
 * encryption, the SSL fingerprint cache, reading PEMs from PKCS#12 data, reading and signing with
 * a TF card certificate, VPN address lookup and connectivity probes. Most methods build a small
 * JSON request, send it through SPLibBridge, and treat errcode 0 as success. The only state is
 * mX509Info, which caches the first card certificate read that has a non-empty CN. Both card
 * methods flush the native log right after their native call.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.comm.SPLog;
import com.garvira.comm.entry.SPMessageCallbackEx;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.vpn.SPToolConnectTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SPVPNTool {

    //
    // @brief: 设置日志输出级别
    // @param:
    //        level: 0/2:TRACE, 3:DEBUG, 4/5:INFO, 6/8:ERROR，其他值忽略
    //
    public static void setLogcatLevel(final int level) {
        // Every listed level overwrites cmdid. Unknown levels return before anything changes, so
        // neither SPLog.level nor the native level moves.
        String cmdid = "log_set_info";
        switch (level) {
            case SPLog.LEVEL_ALL:
            case SPLog.LEVEL_VERBOSE:
                SPLog.level = level;
                cmdid = "log_set_trace";
                break;
            case SPLog.LEVEL_DEBUG:
                SPLog.level = level;
                cmdid = "log_set_debug";
                break;
            case SPLog.LEVEL_INFO:
            case SPLog.LEVEL_WARN:
                SPLog.level = level;
                cmdid = "log_set_info";
                break;
            case SPLog.LEVEL_ERROR:
            case SPLog.LEVEL_OFF:
                SPLog.level = level;
                cmdid = "log_set_error";
                break;
            default:
                return;
        }
        // Each native level covers a pair of SPLog levels, and it is set only after the Java-side
        // level has been updated.
        SPLibBridge.exeCmd(cmdid, "{}", null);
    }
    //
    // @brief: 日志flush
    // @return:
    //        日志文件路径，失败时返回空串
    //
    public static String setLogFlush() {
        JSONObject reqjson = new JSONObject();
        SPJSONUtil.put(reqjson, "action", "flush");
        SPMsgRspEmpty rsp = SPLibBridge.exeCmdEx("sys_log_perform", reqjson);
        // Returns "" on a non-zero errcode, when there is no JSON, or when filepath is missing,
        // since optString then gives "".
        return 0 == rsp.errcode && null != rsp.json ? rsp.json.optString("filepath") : "";
    }

    //
    // @brief: 文件加密
    // @param：
    //         src_file: 源文件路径
    //         des_file：目标文件路径
    //         passwd：密码
    //
    public static boolean encryptFile(final String src_file, final String des_file, final String passwd) {
        // The same native call serves both directions; true encrypts here and false decrypts in
        // decryptFile.
        return SPLibBridge.encryptFile(true, src_file, des_file, passwd);
    }

    //
    // @brief: 文件解密
    // @param：
    //         src_file: 源文件路径
    //         des_file：目标文件路径
    //         passwd：密码
    //
    public static boolean decryptFile(final String src_file, final String des_file, final String passwd) {
        return SPLibBridge.encryptFile(false, src_file, des_file, passwd);
    }


    //
    // @brief: 将服务证书指纹放入证书验证缓存
    // @param
    //         host：服务器主机
    //         port: 服务端口
    //         fingerprint: 证书指纹
    // @return:
    //         成功返回true；host为空或失败返回false
    //
    public static boolean putSSLFingerprint(final String host, final int port, final String fingerprint){
        // clearSSLFingerprint reaches the cache through a null host, so empty hosts are turned
        // away here. Native result 0 means stored.
        if(TextUtils.isEmpty(host)){
            return false;
        }else{
            return 0 == SPLibBridge.putSSLFingerprint(host, port, fingerprint);
        }
    }
    //
    // @brief: 清空SSL证书指纹列表
    //
    public static void clearSSLFingerprint(){
        SPLibBridge.putSSLFingerprint(null, 0, "");
    }

    //
    // @brief: 检查指定服务证书指纹
    // @param
    //         host：服务器主机
    //         port：服务端口
    //         servername：服务器签名的主机名
    //         fingerprint: 证书指纹ascii
    //
    public static boolean checkSSLFingerprint(final String host, final int port, final String servername, final String fingerprint){
        return SPLibBridge.checkSSLFingerprint(host, port, servername, fingerprint);
    }

    /**
     * 从证书文件p12获取用户当前证书PEM列表
     */
    public static String[] extractPEMs(final Context context, final byte[] certFilePem, final String certFilePassword) {
        //初始化
        SPLibBridge.initLibrary(context);

        JSONObject json = new JSONObject();
        // The PKCS#12 bytes travel as one Base64 string without line breaks inside the JSON
        // request.
        SPJSONUtil.put(json, "pfx_base64", Base64.encodeToString(certFilePem, Base64.NO_WRAP));
        SPJSONUtil.put(json, "password", certFilePassword);
        SPMsgRspEmpty rsp = SPLibBridge.loopbackExeCmdEx("sys_ssl_extract_pfx", json);

        List<String> pems = new ArrayList<>();
        if (0 == rsp.errcode) {
            // Each array entry is Base64 that decodes to one PEM text. A non-zero errcode gives an
            // empty array, not null.
            JSONArray pemList = rsp.json.optJSONArray("pem_base64");
            for (int i = 0; null != pemList && i < pemList.length(); ++i) {
                pems.add(new String(Base64.decode(pemList.optString(i), Base64.NO_WRAP)));
            }
        }
        return pems.toArray(new String[pems.size()]);
    }

    //
    // @brief: 获取tf证书信息
    // @param
    //         pin：sdcard卡pin码密码
    //         app：卡内应用名
    //         container：卡内容器名
    //
    private static AtomicReference<SPX509Info> mX509Info = new AtomicReference<SPX509Info>(null);

    /**
     * Once a certificate is cached, every later call returns that same object, whatever pin, app
     * or container it is given.
     */
    public static SPX509Info getTFCertInfo(final String pin, final String app, final String container) {
        if (null != mX509Info.get()) {
            return mX509Info.get();
        }

        //证书内容
        SPX509Info xinfo = new SPX509Info();
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "pin", pin);
        SPJSONUtil.put(json, "app", app);
        SPJSONUtil.put(json, "container", container);
        SPMsgRspEmpty rsp = SPLibBridge.loopbackExeCmdEx("sys_ssl_read_key", json);
        setLogFlush();

        //解析
        if (0 == rsp.errcode) {
            xinfo.key_serial = rsp.json.optString("key_serial");
            String pemb64 = rsp.json.optString("pem");
            xinfo.pem = new String(Base64.decode(pemb64.getBytes(), Base64.NO_WRAP));
            xinfo.version = rsp.json.optInt("version");
            // The native times are seconds and are turned into milliseconds; for example, 1000
            // becomes 1000000.
            xinfo.notBefore = rsp.json.optLong("not_before") * 1000;
            xinfo.notAfter = rsp.json.optLong("not_after") * 1000;
            xinfo.subject = rsp.json.optString("subject_name");
            xinfo.subject = SPStringUtil.decodeHexMixed(xinfo.subject);
            xinfo.issuer = rsp.json.optString("issuer_name");
            xinfo.issuer = SPStringUtil.decodeHexMixed(xinfo.issuer);

            xinfo.sn = rsp.json.optString("sn");
            xinfo.signature = rsp.json.optString("signature");

            //用户CN
            int pos = xinfo.subject.indexOf("CN=");
            if (pos > 0) {
                xinfo.subject_cn = xinfo.subject.substring(pos + 3);
                pos = xinfo.subject_cn.indexOf("/");
                if (pos > 0) {
                    xinfo.subject_cn = xinfo.subject_cn.substring(0, pos);
                }
            }else{
                xinfo.subject_cn = xinfo.subject;
            }

            // Only a result with a non-empty CN is cached, so a failed read, or one whose CN comes
            // out empty, is tried again on the next call.
            if(!TextUtils.isEmpty(xinfo.subject_cn)){
                mX509Info.set(xinfo);
            }
        }else{
            // On failure, the native error message comes back in subject and every other field
            // keeps its default.
            xinfo.subject = rsp.errmsg;
        }

        return xinfo;
    }

    //
    // @brief: 获取用户证书签名串
    // @param
    //        pin：sdcard卡pin码密码
    //        app：卡内应用名
    //        container：卡内容器名
    //        pembase64:PEM证书的base64编码, 选择编码
    //
    public static boolean getTFKeyCertSign(final String pin, final String app, final String container, final String pembase64, final JSONObject output) {
        // output gets the certificate, the signature and a fixed type name only on success; on
        // failure it is left untouched and false is returned.
        SPMsgRspEmpty cmdrsp = getTFKeyCertSignImpl(pin, app, container, pembase64);
        setLogFlush();
        if (0 == cmdrsp.errcode) {
            SPJSONUtil.put(output, "auth_cert_base64", cmdrsp.json.optString("pem"));
            SPJSONUtil.put(output, "auth_cert_sign", cmdrsp.json.optString("signature"));
            SPJSONUtil.put(output, "auth_cert_type", "SM2_SM3_SM2_SKF");
            return true;
        } else {
            return false;
        }
    }

    public static SPMsgRspEmpty getTFKeyCertSignImpl(final String password, final String app, final String container, String pem) {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "container", container);
        SPJSONUtil.put(json, "app", app);
        SPJSONUtil.put(json, "pin", password);
        pem = SPStringUtil.opt(pem);
        // A zero-length pem is left out of the request entirely instead of being sent as an empty
        // field.
        if (pem.length() > 0) {
            SPJSONUtil.put(json, "pem", pem);
        }
        return SPLibBridge.loopbackExeCmdEx("sys_ssl_sign_cert", json);
    }

    //
    // @brief: 厂商模式设置，当前不支持，总是返回false
    // @param
    //         vendor：厂商名
    //
    public static boolean specifyTFVendor(final String vendor) {
        // Returns false for every vendor.
        return false;
    }

    //
    // @brief: 获取当前VPN隧道的IP和PORT
    // @return：出错时返回空串
    //
    public static String getVpnAddress(){
        SPMsgRspEmpty rsp = SPLibBridge.exeCmdEx("session_get_vpn", new JSONObject());
        if(0 == rsp.errcode){
            // Gives "ip:port" from the native session record.
            return rsp.json.optString("vpn_ip") + ":" + rsp.json.optString("vpn_port");
        }
        return "";
    }

    //
    // @brief: 连接性检测（传入URL地址）
    // @param
    //        urls:地址列表，每个地址在单独线程中检测
    //        callback：检测结果回调，可被多个线程调用到
    //
    public static void probeConnectivity(List<String> urls, SPMessageCallbackEx callback)
    {
        // All tasks share one counter that starts at the number of URLs, and each URL gets its own
        // thread. The callback may therefore run on several threads at once, and an empty list
        // starts no thread and never calls it.
        AtomicInteger counter = new AtomicInteger(urls.size());
        for(String url : urls){
            new Thread(new SPToolConnectTask(counter, url, callback)).start();
        }
    }

    /**
     * 设置国密通信SM4算法模式
     * @param mode true:cbc模式，false:ecb模式
     */
    public static void setSSLSM4CBCMode(boolean mode) {
        JSONObject json = new JSONObject();
        // true selects "cbc" and false selects "ecb".
        SPJSONUtil.put(json, "sm4_mode", mode ? "cbc" : "ecb");
        SPLibBridge.loopbackExeCmdEx("sys_set_ssl_smx", json);
    }
}
