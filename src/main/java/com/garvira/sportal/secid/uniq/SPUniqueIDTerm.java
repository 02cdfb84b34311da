/*
 * Holds one device's unique-ID state: server settings, device id and protection modes, plus a
 * short-lived access credential. Only the server/device part is persisted. storeCache serialises
 * it to JSON, encrypts it through encryptCache and writes it; loadCache reverses those steps. The
 * credential part is filled only by fromBrokerJSON, checked by isValidated and reset by cleanup.
 */
package com.garvira.sportal.secid.uniq;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPUniqueIDTerm {
    public static final String PROTECTION_GESTURE = "gesture";
    public static final String PROTECTION_FACE = "face";
    public static final String PROTECTION_VOICEPRINT = "voidprint";

    /**
     * Builds a path under the SD card root and creates its parent directories as a side effect on
     * every call.
     */
    private static String cacheFilepath() {
        String filepath = SPFileUtil.getSdCardPath() + "/Android/data/com.garvira.secid.unique/.cache";
        new File(filepath).getParentFile().mkdirs();
        return filepath;
    }

    /**
     * The key string includes the reported Wi-Fi MAC, so a cache written under one MAC value is
     * read back with a different key under another.
     */
    private static String encryptCache(String data, boolean enc) {
        return SPLibBridge.encryptString(enc, data, "SPUniqueID_" + SPNetUtil.getWifiMac(null), "sm4");
    }

    public String svr_host = ""; //服务器连接IP地址或者域名
    public int svr_port = 443; //服务器连接端口
    public String dev_guid = ""; //设备唯一标识码
    public List<String> protection = new ArrayList<>(); //当前支持的保护模式列表(手势，人脸，声纹等)

    public long ctime = 0; //当前凭证创建的本地时间
    public long expires = 0; //当前凭证过期时间，单位毫秒
    public String access_token = ""; //本地凭证信息，用于以该身份访问应用服务器
    public String key = ""; //当前凭证关联的密钥信息
    public String hint_text = "";

    public SPUniqueIDTerm() {
        cleanup(true);
    }

    /**
     * All three must hold: ctime above the fixed threshold (the reset value 0 never is), expires
     * still in the future in epoch milliseconds, and a non-empty token.
     */
    public boolean isValidated() {
        return ctime > 1500000000000L && expires > System.currentTimeMillis() && !TextUtils.isEmpty(access_token);
    }

    /**
     * total=false clears only the credential and keeps the server settings and device id;
     * hint_text is left as is either way.
     */
    public void cleanup(boolean total) {
        if (total) {
            svr_host = "";
            svr_port = 443;
            dev_guid = "";
            protection = new ArrayList<>();
        }
        ctime = 0;
        expires = 0;
        access_token = "";
        key = "";
    }

    public void loadCache(Context context) {
        String jstr = (String)SPFileUtil.readObject(context, "spuniqid.cache");
        jstr = encryptCache(jstr, false);
        JSONObject json = SPJSONUtil.parseObject(jstr);
        svr_host = json.optString("svr_host");
        svr_port = json.optInt("svr_port", 443);
        dev_guid = json.optString("dev_guid");

        // Starts from a fresh list so cached entries replace, rather than add to, the current
        // modes; empty entries are skipped.
        protection = new ArrayList<>();
        JSONArray plist = json.optJSONArray("protection");
        for (int i = 0; null != plist && i < plist.length(); ++i) {
            String p = plist.optString(i);
            if (!TextUtils.isEmpty(p)) protection.add(p);
        }
    }

    /**
     * Writes only the four fields that loadCache reads back; the credential fields are never
     * cached.
     */
    public void storeCache(Context context) {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "svr_host", svr_host);
        SPJSONUtil.put(json, "svr_port", svr_port);
        SPJSONUtil.put(json, "dev_guid", dev_guid);
        JSONArray plist = new JSONArray();
        for (String p : protection) { plist.put(p); }
        SPJSONUtil.put(json, "protection", plist);
        String jstr = json.toString();
        jstr = encryptCache(jstr, true);
        SPFileUtil.writeObject(context, "spuniqid.cache", jstr);
    }

    public void fromBrokerJSON(JSONObject json) {
        dev_guid = json.optString("dev_guid");
        access_token = json.optString("access_token");
        key = json.optString("encrypt_key");
        // The credential's creation time is the local clock at parse time, not a server value.
        ctime = System.currentTimeMillis();
        // Seconds are turned into milliseconds and the server time offset is taken off, e.g.
        // expires 1000 and time_offset 10 give 990000. Missing keys read as 0, which leaves
        // isValidated false.
        expires = json.optLong("expires") * 1000;
        expires -= json.optLong("time_offset") * 1000;
        hint_text = json.optString("hint_text");
    }
}
