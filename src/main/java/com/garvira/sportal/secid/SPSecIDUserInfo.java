/*
 * Holds one SecID user record read from a server JSON response and written back as JSON for
 * storage. fromJSON copies the flat keys, collects every key starting with "extra_" into extras,
 * builds apps from "app_list", and, when an "__otp_offline__" string is present, decrypts it with
 * a key derived from the device id so that its OTP values replace the plain ones. toJSON writes a
 * smaller set of keys and puts the OTP values only inside that encrypted block. The same devid
 * must therefore be passed to toJSON and to the later fromJSON, or the block cannot be read back.
 */
package com.garvira.sportal.secid;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPPasswordPolicy;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPSecIDUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String host;
    public int port;
    public String username;
    public String password;
    public String access_token;
    public String refresh_token;
    /**
     * fromJSON always assigns token_timeout and every OTP field, so these defaults only hold for
     * an object that was never filled from JSON.
     */
    public int    token_timeout = 2 * 60 * 60;
    public String secid_uname;
    public boolean gesture;
    public int  req_code = 0;
    public String otp_key = "";
    public String otp_mask = "";
    public long otp_expires = 0;
    public long otp_offset = 0;
    public long otp_step = 30;
    public long otp_digits = 6;
    public String otp_algo = "sha1";
    public String sid_pubkey = "";
    public int sid_backup = 0;
    public String vcode_phone = "";
    public String vcode_email = "";
    public int vcode_timeout = 0;
    public boolean otp_offline = false;
    public boolean pass_resetable = false;
    public SPPasswordPolicy pass_policy;
    public String notice_msg = "";
    public int net_type = 0;
    public boolean gather_dev_feature = false;
    public String its_id = "";
    public String push_list = "";
    /**
     * Stays null until fromJSON runs; from then on it holds the array's JSON text, or "[]" when
     * the key is missing or is not an array.
     */
    public String bind_dev_list = null;
    public SPLiteBundle extras = new SPLiteBundle();
    public List<SPSecIDExtAppInfo> apps = new ArrayList<SPSecIDExtAppInfo>();
    
    /**
     * Convenience factory: a new object filled by fromJSON with the same json and devid.
     */
    public static SPSecIDUserInfo parse(JSONObject json, String devid) {
        SPSecIDUserInfo usrinfo = new SPSecIDUserInfo();
        usrinfo.fromJSON(json, devid);
        return usrinfo;
    }
    
    public void fromJSON(JSONObject json, String devid) {
        this.host = json.optString("svr_host");
        this.port = SPJSONUtil.optInt(json, "svr_port", 443, 1, 65535);
        this.username = json.optString("username");
        this.access_token = json.optString("access_token");
        this.refresh_token = json.optString("refresh_token");
        // Numeric values are read with optString and then parsed, so the server may send either
        // JSON numbers or numeric strings; org.json turns numbers into their text form.
        this.token_timeout = SPStringUtil.parseInt(json.optString("token_timeout"));
        this.secid_uname = json.optString("secid_uname");
        // gesture is true for any parsed value above zero, whereas gather_dev_feature below is
        // true only for exactly 1.
        this.gesture = SPStringUtil.parseInt(json.optString("gesture")) > 0;
        this.req_code = SPStringUtil.parseInt(json.optString("req_code"));
        this.vcode_phone = json.optString("vcode_phone");
        this.vcode_email = json.optString("vcode_email");
        this.vcode_timeout = json.optInt("vcode_timeout", 0);
        this.otp_key = json.optString("otp_key");
        this.otp_mask = json.optString("otp_mask");
        this.otp_expires = SPStringUtil.parseInt(json.optString("otp_expires"));
        this.otp_offset = SPStringUtil.parseLong(json.optString("otp_offset"));
        this.otp_step = SPStringUtil.parseLong(json.optString("otp_step"));
        this.otp_digits = SPStringUtil.parseInt(json.optString("otp_digits"));
        this.otp_algo = json.optString("otp_algo");
        this.otp_offline = SPStringUtil.parseInt(json.optString("otp_offline")) != 0;
        this.sid_pubkey = json.optString("secid_pubkey");
        this.sid_backup = SPStringUtil.parseInt(json.optString("secid_backup"));
        this.net_type = SPStringUtil.parseInt(json.optString("net_type"));
        this.gather_dev_feature = 1 == json.optInt("gather_dev_feature");
        this.its_id = json.optString("its_id");
        
        JSONArray pushes = json.optJSONArray("push_list");
        // Both lists are kept as raw JSON text rather than parsed objects.
        this.push_list = null != pushes ? pushes.toString() : "[]";
        
        JSONArray devs = json.optJSONArray("bind_dev_list");
        this.bind_dev_list = null != devs ? devs.toString() : "[]";
        
        // Cleared first so that calling fromJSON again on the same object leaves no keys from an
        // earlier response. Keys keep their "extra_" prefix, which lets toJSON write them back
        // under the same names.
        this.extras.clear();
        Iterator<String> key;
        for (key = json.keys(); key.hasNext(); ) {
            String name = key.next();
            if (name.startsWith("extra_")) {
                this.extras.put(name, json.optString(name));
            }
        }
        
        // getJSONArray throws when "app_list" is missing or is not an array, and the catch then
        // leaves apps empty. An error part-way through keeps the entries already added, and
        // entries for which SPSecIDExtAppInfo.fromJSON returns null are skipped.
        this.apps.clear();
        try {
            JSONArray applist = json.getJSONArray("app_list");
            for (int i = 0; i < applist.length(); ++i) {
                SPSecIDExtAppInfo app = SPSecIDExtAppInfo.fromJSON(applist.getJSONObject(i));
                if (null != app) {
                    this.apps.add(app);
                }
            }
        } catch (Exception e) {}
        
        this.pass_resetable = SPStringUtil.parseInt(json.optString("password_resetable")) > 0;
        this.pass_policy = SPPasswordPolicy.fromBrokerRsp(json.optJSONObject("password_policy"));
        this.notice_msg = json.optString("notice_msg");
        
        // Only strings longer than 32 characters are treated as an encrypted block. The decrypted
        // values override gesture and all OTP fields read above, and they force otp_offline on.
        String offline = json.optString("__otp_offline__");
        if (!TextUtils.isEmpty(offline) && offline.length() > 32) {
            // The key is the MD5 text of devid, cut to its first 16 characters when longer. toJSON
            // derives its key the same way.
            String pass = SPStringUtil.md5(devid);
            if (null != pass && pass.length() > 16) {
                pass = pass.substring(0, 16);
            }
            // The false flag is the reverse of the true that toJSON passes when it creates this
            // block.
            offline = SPLibBridge.encryptString(false, offline, pass, "sm4");
            
            JSONObject otp = SPJSONUtil.parseObject(offline);
            this.gesture = SPStringUtil.parseInt(otp.optString("gesture")) > 0;
            this.otp_key = otp.optString("otp_key");
            this.otp_mask = otp.optString("otp_mask");
            this.otp_expires = SPStringUtil.parseInt(otp.optString("otp_expires"));
            this.otp_offset = SPStringUtil.parseLong(otp.optString("otp_offset"));
            this.otp_step = SPStringUtil.parseLong(otp.optString("otp_step"));
            this.otp_digits = SPStringUtil.parseInt(otp.optString("otp_digits"));
            this.otp_algo = otp.optString("otp_algo");
            this.otp_offline = true;
        }
    }

    /**
     * Every value is written as a string, matching fromJSON's optString-then-parse reading.
     * password, req_code, the vcode and pubkey fields, push_list, bind_dev_list, pass_policy and
     * notice_msg are not written, and the OTP fields appear only inside the encrypted block.
     */
    public JSONObject toJSON(String devid) {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "svr_host", this.host);
        SPJSONUtil.put(json, "svr_port", String.valueOf(this.port));
        SPJSONUtil.put(json, "username", this.username);
        SPJSONUtil.put(json, "access_token", this.access_token);
        SPJSONUtil.put(json, "refresh_token", this.refresh_token);
        SPJSONUtil.put(json, "token_timeout", String.valueOf(this.token_timeout));
        SPJSONUtil.put(json, "gesture", this.gesture ? "1" : "0");
        // A null secid_uname is written as "", while the other string fields are handed to
        // SPJSONUtil.put as they are.
        SPJSONUtil.put(json, "secid_uname", null != this.secid_uname ?
                this.secid_uname : "");
        SPJSONUtil.put(json, "gather_dev_feature", this.gather_dev_feature ? "1": "0");
        SPJSONUtil.put(json, "its_id", this.its_id);
        
        try {
            Iterator<String> key;
            for (key = this.extras.keySet().iterator(); key.hasNext(); ) {
                String name = key.next();
                SPJSONUtil.put(json, name, this.extras.getStr(name));
            }
        } catch (Exception e) {}
        
        try {
            JSONArray applist = new JSONArray();
            for (Iterator<SPSecIDExtAppInfo> itr = this.apps.iterator(); itr.hasNext(); ) {
                applist.put(itr.next().toJSON());
            }
            json.put("app_list", applist);
        } catch (Exception e) {}
        
        // When otp_offline is false, no OTP data is written at all.
        if (this.otp_offline) {
            JSONObject otp = new JSONObject();
            SPJSONUtil.put(otp, "gesture", this.gesture ? "1" : "0");
            SPJSONUtil.put(otp, "otp_key", this.otp_key);
            SPJSONUtil.put(otp, "otp_mask", this.otp_mask);
            SPJSONUtil.put(otp, "otp_expires", String.valueOf(this.otp_expires));
            SPJSONUtil.put(otp, "otp_offset", String.valueOf(this.otp_offset));
            SPJSONUtil.put(otp, "otp_step", String.valueOf(this.otp_step));
            SPJSONUtil.put(otp, "otp_digits", String.valueOf(this.otp_digits));
            SPJSONUtil.put(otp, "otp_algo", this.otp_algo);
            SPJSONUtil.put(otp, "otp_offline", "1");
            
            String pass = SPStringUtil.md5(devid);
            if (null != pass && pass.length() > 16) {
                pass = pass.substring(0, 16);
            }
            // The block is encrypted with the same 16-character key that fromJSON derives to
            // decrypt it.
            SPJSONUtil.put(json, "__otp_offline__", SPLibBridge.encryptString(true, otp.toString(), pass, "sm4"));
        }
        return json;
    }
}
