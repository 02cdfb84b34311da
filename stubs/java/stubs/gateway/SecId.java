package stubs.gateway;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import static stubs.gateway.GatewayServer.data;
import static stubs.gateway.GatewayServer.envelope;
import static stubs.gateway.GatewayServer.find;
import static stubs.gateway.GatewayServer.randomHex;

/**
 * The gateway stand-in's SecID messages: login with SMS or e-mail steps, tokens, user data with
 * the OTP seed, apps and their authorisation (which also confirms a VPN QR login), auth codes,
 * backups, password reset, push answers, device unbinding and unique-device registration. Users
 * (with their OTP settings and pending pushes) and apps (with what they bind) come from the data
 * file's "secid"; a registered device keeps its key.
 */
public class SecId {
    static final int ERR_TOKEN = 0x02000404;
    // access token -> user name; refresh token -> user name; step token -> {username, code}
    static final Map<String, String> access = new ConcurrentHashMap<>();
    static final Map<String, String> refresh = new ConcurrentHashMap<>();
    static final Map<String, JSONObject> steps = new ConcurrentHashMap<>();
    static final Map<String, String> backups = new ConcurrentHashMap<>();
    // dev_guid -> encrypt_key
    static final Map<String, String> deviceKeys = new ConcurrentHashMap<>();
    static KeyPair keys;

    // ends every access token, as their expiry would; refresh tokens stay good
    public static void expireAccessTokens() {
        access.clear();
    }

    static JSONObject user(String name) {
        return find(data.optJSONObject("secid").optJSONArray("users"), "username", name);
    }

    static JSONObject app(String appid) {
        return find(data.optJSONObject("secid").optJSONArray("apps"), "app_id", appid);
    }

    static synchronized String pubkey() throws Exception {
        if (null == keys) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            keys = gen.generateKeyPair();
        }
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    // bind data sealed with the public key above, opened; "" when it does not open
    static String unseal(String sealed) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(sealed)), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    static JSONObject userinfo(JSONObject u) throws Exception {
        String at = randomHex(16), rt = randomHex(16);
        access.put(at, u.optString("username"));
        refresh.put(rt, u.optString("username"));
        // The reply gives a token_timeout of 3600, but this stub never ends a token by time: an
        // access token stays good until expireAccessTokens or secid_logout removes it. A real
        // gateway would end it when that time runs out.
        JSONObject info = new JSONObject().put("req_code", "0").put("username", u.optString("username")).put("access_token", at)
                .put("refresh_token", rt).put("token_timeout", "3600").put("secid_uname", u.optString("username"))
                .put("otp_key", u.optString("otp_key")).put("otp_mask", "").put("otp_offset", u.optString("otp_offset", "0"))
                .put("otp_step", u.optString("otp_step", "30")).put("otp_digits", u.optString("otp_digits", "6"))
                .put("otp_algo", u.optString("otp_algo", "sha1")).put("otp_offline", u.optString("otp_offline", "1")).put("otp_expires", "0")
                .put("secid_pubkey", pubkey()).put("secid_backup", "1").put("password_resetable", "1")
                .put("push_list", u.optJSONArray("pushes")).put("bind_dev_list", u.optJSONArray("devices"))
                .put("app_list", data.optJSONObject("secid").optJSONArray("apps"));
        return info;
    }

    static JSONObject handle(String msgid, JSONObject req) throws Exception {
        if ("secid_login".equals(msgid)) {
            return login(req);
        }
        if ("secid_refresh_token".equals(msgid)) {
            String name = refresh.remove(req.optString("refresh_token"));
            if (null == name) {
                return envelope(ERR_TOKEN, "会话已过期，请重新登录", null);
            }
            JSONObject info = userinfo(user(name));
            return envelope(0, "", new JSONObject().put("access_token", info.optString("access_token")).put("refresh_token", info.optString("refresh_token")));
        }
        String name = access.get(req.optString("access_token"));
        if ("secid_uniq_regist".equals(msgid)) {
            String guid = req.optString("dev_guid").isEmpty() ? randomHex(16) : req.optString("dev_guid");
            deviceKeys.putIfAbsent(guid, randomHex(16));
            return envelope(0, "", new JSONObject().put("dev_guid", guid).put("access_token", randomHex(16))
                    .put("encrypt_key", deviceKeys.get(guid)).put("expires", System.currentTimeMillis() / 1000 + 3600).put("time_offset", 0)
                    .put("hint_text", "设备已登记"));
        }
        if (null == name) {
            return envelope(ERR_TOKEN, "会话已过期，请重新登录", null);
        }
        JSONObject u = user(name);
        switch (msgid) {
            case "secid_get_userdata":
                return envelope(0, "", userinfo(u));
            case "secid_logout":
                access.remove(req.optString("access_token"));
                refresh.remove(req.optString("refresh_token"));
                return envelope(0, "", null);
            case "secid_get_appinfo": {
                String code = req.optString("app_code");
                JSONObject app = find(data.optJSONObject("secid").optJSONArray("apps"), "app_code", code);
                if (null == app && Broker.qrcodes.containsKey(code)) {
                    app = new JSONObject().put("app_id", "vpn").put("name", "VPN登录");
                }
                if (null == app) {
                    return envelope(0x11000400, "无效的二维码", null);
                }
                return envelope(0, "", new JSONObject(app.toString()).put("sid", code).put("type", "1"));
            }
            case "secid_auth_app": {
                if ("1".equals(req.optString("refuse"))) {
                    return envelope(0, "", new JSONObject().put("status", 403).put("message", "已拒绝"));
                }
                // an app that binds the SecID password gets it sealed
                JSONObject bound = app(req.optString("app_id"));
                if (null != bound && 1 == bound.optInt("bind_passw") && !u.optString("password").equals(unseal(req.optString("password")))) {
                    return envelope(0x01000406, "用户名或密码错误", null);
                }
                JSONObject qr = Broker.qrcodes.get(req.optString("sid"));
                JSONObject acc = Broker.account(u.optString("vpn_account"));
                if (null != qr && null != acc) {
                    qr.put("uid", acc.optString("uid"));
                }
                return envelope(0, "", new JSONObject().put("status", 200).put("message", "").put("app_id", req.optString("app_id"))
                        .put("sid", req.optString("sid")).put("uid", u.optString("username")).put("verify_token", randomHex(16)));
            }
            case "secid_request_auth_code":
                if (null == app(req.optString("app_id"))) {
                    return envelope(0x11000400, "应用不存在", null);
                }
                return envelope(0, "", new JSONObject().put("auth_code", randomHex(8)));
            case "secid_backup_upload":
                backups.put(name, req.optString("backup_data"));
                return envelope(0, "", null);
            case "secid_backup_download":
                return backups.containsKey(name) ? envelope(0, "", new JSONObject().put("backup_data", backups.get(name)))
                        : envelope(0x11000416, "没有备份", null);
            case "secid_reset_password":
                if (!u.optString("password").equals(req.optString("password_old"))) {
                    return envelope(0x01000406, "原密码错误", null);
                }
                u.put("password", req.optString("password_new"));
                return envelope(0, "", null);
            case "secid_push_respond":
                return takeOut(u.optJSONArray("pushes"), "push_id", req.optString("push_id")) ? envelope(0, "", null)
                        : envelope(0x11000400, "推送不存在或已处理", null);
            case "secid_unbind_device":
                return takeOut(u.optJSONArray("devices"), "dev_id", req.optString("dev_id_target")) ? envelope(0, "", null)
                        : envelope(0x11000400, "设备未绑定", null);
            default:
                return envelope(0x0FFFFFF1, "未知消息 " + msgid, null);
        }
    }

    // takes the item whose key is value out of list; false when there is none
    static synchronized boolean takeOut(JSONArray list, String key, String value) {
        for (int i = 0; null != list && i < list.length(); i++) {
            if (value.equals(list.optJSONObject(i).optString(key))) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    // req_code 1 checks the password; a user with a second step then gets req_code 3 (SMS) or 4
    // (e-mail) and a step token, and the step's code completes the login
    static JSONObject login(JSONObject req) throws Exception {
        int reqCode = req.optInt("req_code", 1);
        JSONObject u;
        if (1 == reqCode) {
            u = user(req.optString("username"));
            if (null == u || !u.optString("password").equals(req.optString("password"))) {
                return envelope(0x01000406, "用户名或密码错误", null);
            }
            String second = u.optString("second");
            if (!second.isEmpty()) {
                String target = u.optString("sms".equals(second) ? "phone" : "email");
                String step = randomHex(16);
                steps.put(step, new JSONObject().put("username", u.optString("username")).put("code", GatewayServer.sendCode(target)));
                return envelope(0, "", new JSONObject().put("req_code", "sms".equals(second) ? "3" : "4").put("access_token", step)
                        .put("username", u.optString("username")).put("sms".equals(second) ? "vcode_phone" : "vcode_email", target)
                        .put("vcode_timeout", 60));
            }
        } else {
            JSONObject step = steps.get(req.optString("access_token"));
            String code = req.optString(3 == reqCode ? "check_code_sms" : "check_code_mail");
            if (null == step || !step.optString("code").equals(code)) {
                return envelope(0x0100040C, "验证码错误或失效", null);
            }
            steps.remove(req.optString("access_token"));
            u = user(step.optString("username"));
        }
        return envelope(0, "", userinfo(u));
    }
}
