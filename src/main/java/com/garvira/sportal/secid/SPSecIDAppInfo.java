/*
 * Describes one SecID application: parse builds it from a JSON object and toJSON writes it back.
 * Both methods cover the same ten keys. The icon bitmap, db_json, save_time, the stored account
 * credentials and the icon update flag are not part of that JSON. The numeric fields type,
 * bind_uname and bind_passw are written as strings.
 */
package com.garvira.sportal.secid;

import android.graphics.Bitmap;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPPasswordPolicy;

import java.io.Serializable;

import org.json.JSONObject;

public class SPSecIDAppInfo implements Serializable {
    private static final long serialVersionUID = 45671234L;

    public static final int SECID_APP_TYPE_AUTH = 0;
    public static final int SECID_APP_TYPE_BIND = 1;

    public static final int SECID_APP_BIND_NONE = 0;
    public static final int SECID_APP_BIND_MASTER = 1;
    public static final int SECID_APP_BIND_CUSTOM = 2;

    //应用ID
    public String appid;
    //应用名称
    public String name;
    //SecID账号ID
    public String sid;
    //应用图标
    public String icon;

    //0-扫码认证，1-绑定应用
    public int type;
    //认证提示文字
    public String auth_hint;
    //绑定提示文字
    public String bind_hint;

    //绑定用户名模式
    public int bind_uname;

    //绑定密码模式
    public int bind_passw;

    //绑定密码策略
    public SPPasswordPolicy bind_passw_policy = new SPPasswordPolicy();

    //应用图标对应的bitmap
    public transient Bitmap app_bitmap = null;

    public String db_json;
    public String save_time;

    //应用账号密码
    public String account_name = "";
    public String account_pass = "";
    //标识本地图标存储的是否是最新图标
    public boolean icon_need_update = true;

    public SPSecIDAppInfo() {
    }

    public static SPSecIDAppInfo parse(JSONObject json) {
        SPSecIDAppInfo info   = new SPSecIDAppInfo();
        info.appid            = json.optString("app_id");
        info.name             = json.optString("name");
        info.sid              = json.optString("sid");
        info.icon             = json.optString("icon");

        // type arrives as a string and goes through SPStringUtil.parseInt. bind_uname and
        // bind_passw use optInt, which in org.json also accepts numeric strings, so the string
        // values toJSON writes still read back.
        info.type             = SPStringUtil.parseInt(json.optString("type"));
        info.auth_hint        = json.optString("auth_hint");
        info.bind_hint        = json.optString("bind_hint");

        info.bind_uname       = json.optInt("bind_uname");
        info.bind_passw       = json.optInt("bind_passw");
        // The nested policy is rebuilt from the bind_passw_policy object; optJSONObject yields
        // null when the key is missing or is not an object.
        info.bind_passw_policy= SPPasswordPolicy.fromBrokerRsp(json.optJSONObject("bind_passw_policy"));

        return info;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "app_id", appid);
        SPJSONUtil.put(json, "name", name);
        SPJSONUtil.put(json, "sid", sid);
        SPJSONUtil.put(json, "icon", icon);

        // Written as a string to match the string form that parse reads, e.g. type 1 becomes "1".
        SPJSONUtil.put(json, "type", String.valueOf(type));
        SPJSONUtil.put(json, "auth_hint", auth_hint);
        SPJSONUtil.put(json, "bind_hint", bind_hint);

        SPJSONUtil.put(json, "bind_uname", String.valueOf(bind_uname));
        SPJSONUtil.put(json, "bind_passw", String.valueOf(bind_passw));
        SPJSONUtil.put(json, "bind_passw_policy", bind_passw_policy.toJSON());

        return json;
    }

}
