/*
 * Describes one authentication server configured for the portal, built from a broker JSON object.
 * fromBrokerJSON maps each auth_* and verify_code_* key to a field. A null object returns an
 * instance with every field at its default. The AUTH_TYPE_* constants are numeric type codes
 * running from 0 to 20.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 用于描述Portal配置的认证服务器信息
 * 
 *
 */
public class SPAuthServerInfo implements Serializable {
    private static final long serialVersionUID = -8670277152761796986L;

    //认证服务器类型
    public static final int AUTH_TYPE_LOCAL         = 0;
    public static final int AUTH_TYPE_RADIUS        = 1;
    public static final int AUTH_TYPE_LDAP          = 2;
    public static final int AUTH_TYPE_AD            = 3;
    public static final int AUTH_TYPE_OCSP          = 4;
    public static final int AUTH_TYPE_CERT          = 5;
    public static final int AUTH_TYPE_FINGER        = 6;
    public static final int AUTH_TYPE_POP3          = 7;
    public static final int AUTH_TYPE_SMTP          = 8;
    public static final int AUTH_TYPE_VCODE_SMS     = 9;
    public static final int AUTH_TYPE_HTTP          = 10;
    public static final int AUTH_TYPE_DB            = 11;
    public static final int AUTH_TYPE_TOKEN_OTP     = 12;
    public static final int AUTH_TYPE_CERTPASSW     = 13;
    public static final int AUTH_TYPE_VCODE_MAIL    = 14;
    public static final int AUTH_TYPE_LANXIN        = 15;
    public static final int AUTH_TYPE_SECID         = 16;
    public static final int AUTH_TYPE_IMAP          = 17;
    public static final int AUTH_TYPE_QRCODE        = 18;
    public static final int AUTH_TYPE_CERT_SIGN     = 19;
    public static final int AUTH_TYPE_TOKEN_OTP2    = 20;
    
    public int id = 0;
    public String name = "";
    public int sub_id = 0;
    public String sub_name = "";
    public int sub_type = 0;
    public String sub_uname = "";
    public int sub_qrcode = 0; // 用于标识认证服务器是否支持二维码
    public int sub_token = 0; // 用于标识认证服务器是否支持Token认证
    public String sub_key_container = ""; // 硬件加密设备容器名
    public String sub_key_app = ""; // 硬件加密设备应用名
    public String sub_cert_type = ""; // 硬件加密设备证书类型
    public int carry = 0;
    public String carry_uname = "";
    public String carry_passw = "";
    
    public int vcode_option = 0; // 验证码选项
    public String vcode_target = ""; // 验证码接收者
    
    /**
     * Missing keys fall back to optInt's 0 and optString's empty string, so an absent value looks
     * the same as a default. sub_key_container, sub_key_app and sub_cert_type are never read here
     * and keep their empty initial values.
     */
    public static SPAuthServerInfo fromBrokerJSON(JSONObject json) {
        SPAuthServerInfo authsvr = new SPAuthServerInfo();
        if (null == json) {
            return authsvr;
        }
        authsvr.id = json.optInt("auth_id");
        authsvr.name = json.optString("auth_name");
        authsvr.sub_id = json.optInt("auth_sub_id");
        authsvr.sub_name = json.optString("auth_sub_name");
        authsvr.sub_type = json.optInt("auth_sub_type");
        authsvr.sub_uname = json.optString("auth_sub_uname");
        authsvr.sub_qrcode = json.optInt("auth_qrcode_flag");
        authsvr.sub_token = json.optInt("auth_token_flag");
        authsvr.carry = json.optInt("auth_carry");
        authsvr.carry_uname = json.optString("auth_carry_uname");
        authsvr.carry_passw = json.optString("auth_carry_passw");
        authsvr.vcode_option = json.optInt("verify_code_option");
        // Only this value is trimmed: a target such as " x " is stored as "x".
        authsvr.vcode_target = json.optString("verify_code_target").trim();
        return authsvr;
    }
}
