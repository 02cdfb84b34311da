/*
 * Holds the saved VPN login settings and persists them as one JSON string, encrypted by
 * SPTripleDes, under auth_data in the private preferences file sportal. fromConfig fills the
 * record from a portal configuration, store writes it, and load reads it back into the same
 * fields.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPTripleDes;
import com.garvira.sportal.entry.SPortalConf;

import org.json.JSONObject;

public class SPAuthRecord {
    public String   vpn_host = "";
    /**
     * 443 is also the port load uses when none is stored.
     */
    public int      vpn_port = 443;
    public String   auth_server = "";
    public boolean  auto_login = false;
    public int      qrcode_flag = 0;
    public String   username = "";
    public String   password = "";

    public String   second_authname = "";
    public String   second_uname = "";

    /**
     * Copies only the connection and credential fields and resets qrcode_flag to 0;
     * second_authname and second_uname keep their values. Returns this for chaining.
     */
    public SPAuthRecord fromConfig(SPortalConf conf)
    {
        vpn_host = conf.vpn_host;
        vpn_port = conf.vpn_port;
        auto_login = conf.auth_autologin;
        auth_server = conf.auth_server;
        username = conf.auth_username;
        password = conf.auth_password;
        qrcode_flag = 0;
        return this;
    }

    public void store(Context context) {
        JSONObject obj = new JSONObject();
        SPJSONUtil.put(obj, "vpn_host", vpn_host);
        SPJSONUtil.put(obj, "vpn_port", vpn_port);
        // auto_login is stored as the string "1" or "0", which load's optInt parses back, so true
        // round-trips as 1.
        SPJSONUtil.put(obj, "auto_login", auto_login ? "1" : "0");
        SPJSONUtil.put(obj, "qrcode_flag", qrcode_flag);
        SPJSONUtil.put(obj, "auth_server", auth_server);
        SPJSONUtil.put(obj, "username", username);
        SPJSONUtil.put(obj, "password", password);
        SPJSONUtil.put(obj, "second_authname", second_authname);
        SPJSONUtil.put(obj, "second_uname", second_uname);
        String text = SPTripleDes.encrypt(obj.toString());

        SharedPreferences sp = context.getSharedPreferences("sportal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("auth_data", text);
        // apply writes to disk asynchronously, while the in-memory preferences change at once.
        editor.apply();
    }

    public void load(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("sportal", Context.MODE_PRIVATE);
        String text = SPTripleDes.decrypt(sp.getString("auth_data", ""));
        JSONObject obj = SPJSONUtil.parseObject(text);
        vpn_host = obj.optString("vpn_host");
        vpn_port = obj.optInt("vpn_port", 443);
        auth_server = obj.optString("auth_server");
        username = obj.optString("username");
        password = obj.optString("password");
        // Only a stored value of 1 counts as true; a missing or unparseable value gives 0 and so
        // false.
        auto_login = (obj.optInt("auto_login") == 1);
        qrcode_flag = obj.optInt("qrcode_flag");

        second_uname = obj.optString("second_uname");
        second_authname = obj.optString("second_authname");
    }
}
