package stubs.gateway;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.gateway.GatewayServer.data;
import static stubs.gateway.GatewayServer.envelope;
import static stubs.gateway.GatewayServer.find;
import static stubs.gateway.GatewayServer.randomHex;

/**
 * The gateway stand-in's SecID messages: login with SMS or e-mail steps, tokens, user data with
 * the OTP seed, apps and their authorisation (which also confirms a VPN QR login), auth codes,
 * backups, password reset, push answers, device unbinding and unique-device registration. Users
 * and apps come from the data file's "secid".
 */
public class SecId {
    static final int ERR_TOKEN = 0x02000404;
    // access token -> user name; refresh token -> user name; step token -> {username, code}
    static final Map<String, String> access = new ConcurrentHashMap<>();
    static final Map<String, String> refresh = new ConcurrentHashMap<>();
    static final Map<String, JSONObject> steps = new ConcurrentHashMap<>();
    static final Map<String, String> backups = new ConcurrentHashMap<>();
    static String pubkey;

    // ends every access token, as their expiry would; refresh tokens stay good
    public static void expireAccessTokens() {
        access.clear();
    }

    static JSONObject user(String name) {
        return find(data.optJSONObject("secid").optJSONArray("users"), "username", name);
    }

    static synchronized String pubkey() throws Exception {
        if (null == pubkey) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            pubkey = Base64.getEncoder().encodeToString(gen.generateKeyPair().getPublic().getEncoded());
        }
        return pubkey;
    }

    static JSONObject userinfo(JSONObject u) throws Exception {
        String at = randomHex(16), rt = randomHex(16);
        access.put(at, u.optString("username"));
        refresh.put(rt, u.optString("username"));
        JSONObject info = new JSONObject().put("req_code", "0").put("username", u.optString("username")).put("access_token", at)
                .put("refresh_token", rt).put("token_timeout", "3600").put("secid_uname", u.optString("username"))
                .put("otp_key", u.optString("otp_key")).put("otp_mask", "").put("otp_offset", "0").put("otp_step", "30")
                .put("otp_digits", "6").put("otp_algo", "sha1").put("otp_offline", "1").put("otp_expires", "0")
                .put("secid_pubkey", pubkey()).put("secid_backup", "1").put("password_resetable", "1")
                .put("push_list", new JSONArray()).put("bind_dev_list", u.optJSONArray("devices"))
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
            String guid = req.optString("dev_guid");
            return envelope(0, "", new JSONObject().put("dev_guid", guid.isEmpty() ? randomHex(16) : guid).put("access_token", randomHex(16))
                    .put("encrypt_key", randomHex(16)).put("expires", System.currentTimeMillis() / 1000 + 3600).put("time_offset", 0)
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
                return envelope(0, "", new JSONObject(app.toString()).put("sid", code).put("type", "1").put("bind_uname", 0).put("bind_passw", 0));
            }
            case "secid_auth_app": {
                if ("1".equals(req.optString("refuse"))) {
                    return envelope(0, "", new JSONObject().put("status", 403).put("message", "已拒绝"));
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
                return envelope(0, "", null);
            case "secid_unbind_device": {
                JSONArray devices = u.optJSONArray("devices");
                for (int i = 0; null != devices && i < devices.length(); i++) {
                    if (req.optString("dev_id_target").equals(devices.optJSONObject(i).optString("dev_id"))) {
                        devices.remove(i);
                        return envelope(0, "", null);
                    }
                }
                return envelope(0x11000400, "设备未绑定", null);
            }
            default:
                return envelope(0x0FFFFFF1, "未知消息 " + msgid, null);
        }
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
