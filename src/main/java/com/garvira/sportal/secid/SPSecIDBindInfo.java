/*
 * Backup record of one application binding, converted to and from a JSON array of such records.
 * parseBackup and buildBackup work in opposite directions over the same sixteen keys. The type and
 * bind mode fields are written through putStr and read back through SPStringUtil.parseInt. The
 * stored account name and password are part of each record.
 */
package com.garvira.sportal.secid;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPSecIDBindInfo {

    /*
     * 应用绑定信息，用于备份与恢复
     * svr_host/svr_port 应用所属SecID认证服务
     * uid 用户帐号
     * account_name/account_pass 该应用登陆账号和密码
     */
    public String svr_host;
    public int svr_port;
    public String uid;
    public String appid;
    public String app_name;
    public String icon_name;
    public int type;
    public String auth_hint;
    public String bind_hint;
    public int bind_uname;
    public int bind_passw;
    public String bind_data;
    public String bind_policy; //应用登陆密码规则

    public String account_name = "";
    public String account_pass = "";
    public String save_time = "";

    /**
     * Builds one record per array element in array order; an empty array gives an empty list.
     * Missing string keys read as "" because that is org.json optString's default.
     */
    public static List<SPSecIDBindInfo> parseBackup(String data) {
        List<SPSecIDBindInfo> lst = new ArrayList<>();
        JSONArray arr = SPJSONUtil.parseArray(data);
        for (int i = 0; i < arr.length(); ++i) {
            JSONObject json = arr.optJSONObject(i);
            SPSecIDBindInfo info = new SPSecIDBindInfo();
            info.svr_host   = json.optString("svr_host");
            // Unlike the other numeric fields, the port goes through SPJSONUtil.optInt with 443, 1
            // and 65535 as extra arguments instead of string parsing.
            info.svr_port   = SPJSONUtil.optInt(json,"svr_port", 443, 1, 65535);
            info.uid        = json.optString("uid");
            info.appid      = json.optString("appid");
            info.app_name   = json.optString("app_name");
            info.icon_name  = json.optString("icon_name");
            info.type       = SPStringUtil.parseInt(json.optString("type"));
            info.auth_hint  = json.optString("auth_hint");
            info.bind_hint  = json.optString("bind_hint");
            info.bind_uname = SPStringUtil.parseInt(json.optString("bind_uname"));
            info.bind_passw = SPStringUtil.parseInt(json.optString("bind_passw"));
            info.bind_data  = json.optString("bind_data");
            info.bind_policy= json.optString("bind_policy");
            info.account_name = json.optString("account_name");
            info.account_pass = json.optString("account_pass");
            info.save_time = json.optString("save_time");
            lst.add(info);
        }
        return lst;
    }

    /**
     * Writes the records in list order through toJSON; an empty list gives an empty array.
     */
    public static JSONArray buildBackup(List<SPSecIDBindInfo> lst) {
        JSONArray arr = new JSONArray();
        for (SPSecIDBindInfo bind : lst) {
            arr.put(bind.toJSON());
        }
        return arr;
    }

    /**
     * Private, so records reach JSON only through buildBackup.
     */
    private JSONObject toJSON() {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "svr_host", this.svr_host);
        // Numeric fields go through putStr, the counterpart of the string-based reads in
        // parseBackup.
        SPJSONUtil.putStr(json, "svr_port", this.svr_port);
        SPJSONUtil.put(json, "uid", this.uid);
        SPJSONUtil.put(json,"appid", this.appid);
        SPJSONUtil.put(json, "app_name", this.app_name);
        SPJSONUtil.put(json, "icon_name", this.icon_name);
        SPJSONUtil.putStr(json, "type", this.type);
        SPJSONUtil.put(json, "auth_hint", this.auth_hint);
        SPJSONUtil.put(json, "bind_hint", this.bind_hint);
        SPJSONUtil.putStr(json, "bind_uname", this.bind_uname);
        SPJSONUtil.putStr(json, "bind_passw", this.bind_passw);
        SPJSONUtil.put(json, "bind_data", this.bind_data);
        SPJSONUtil.put(json, "bind_policy", this.bind_policy);
        SPJSONUtil.put(json, "account_name", this.account_name);
        SPJSONUtil.put(json, "account_pass", this.account_pass);
        SPJSONUtil.put(json, "save_time", this.save_time);
        return json;
    }
}
