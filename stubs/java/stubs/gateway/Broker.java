package stubs.gateway;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.nativelib.Totp;

import static stubs.gateway.GatewayServer.data;
import static stubs.gateway.GatewayServer.envelope;
import static stubs.gateway.GatewayServer.find;

/**
 * The gateway stand-in's broker (PMSG) messages: portal, logins with their second step, user
 * data, host binding, app list, QR login, SSO URL, heartbeat, logout, renewal and password change.
 * A ticket is issued at login; it is accepted while its session lives and refused (0x02000404)
 * after logout or renewal.
 */
public class Broker {
    static final int ERR_PASSWORD = 0x01000406;
    static final int ERR_SESSION = 0x02000404;
    static final int ERR_CODE = 0x0100040C;

    // ticket -> session {username, pending (second step outstanding)}
    static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    // QR token -> {auth_sub_id, uid (once confirmed through the SecID side)}
    static final Map<String, JSONObject> qrcodes = new ConcurrentHashMap<>();

    static JSONObject account(String username) {
        return find(data.optJSONArray("accounts"), "username", username);
    }

    // the live session of the request's ticket; an expired one only renews
    static JSONObject session(JSONObject req, boolean complete) {
        JSONObject s = sessions.get(req.optString("ticket"));
        return null != s && !s.optBoolean("expired") && (!complete || !s.optBoolean("pending")) ? s : null;
    }

    // lets every session expire, as its lifetime ending would
    public static void expireSessions() throws Exception {
        for (JSONObject s : sessions.values()) {
            s.put("expired", true);
        }
    }

    static JSONObject handle(String msgid, JSONObject req) throws Exception {
        switch (msgid) {
            case "sac_get_portal":
                return envelope(0, "", new JSONObject(data.optJSONObject("portal").toString()).put("authsvrs", data.optJSONArray("authsvrs")));
            case "sac_auth":
                return auth(req);
            case "sac_auth_sub":
                return authSub(req);
            case "sac_code_send": {
                JSONObject s = session(req, false);
                if (null == s) {
                    return envelope(ERR_SESSION, "会话已过期，请重新登录", null);
                }
                String target = req.optString("code_target");
                s.put("code", GatewayServer.sendCode(target.isEmpty() ? s.optString("username") : target));
                return envelope(0, "", null);
            }
            case "sac_qrcode_get": {
                String token = GatewayServer.randomHex(16);
                qrcodes.put(token, new JSONObject().put("auth_sub_id", req.optString("auth_sub_id")));
                String code = "http://127.0.0.1:" + GatewayServer.port + "/qr?d=" + token;
                return envelope(0, "", new JSONObject().put("status", 200).put("message", "").put("sid", token)
                        .put("qrcode_data", code).put("qrcode_url", code).put("token", token).put("uid", ""));
            }
            case "sac_qrcode_check": {
                JSONObject qr = qrcodes.get(req.optString("token"));
                if (null == qr) {
                    return envelope(0, "", new JSONObject().put("status", 404).put("message", "二维码已失效"));
                }
                return envelope(0, "", qr.has("uid") ? new JSONObject().put("status", 200).put("message", "").put("uid", qr.optString("uid"))
                        : new JSONObject().put("status", 405).put("message", "等待确认"));
            }
            case "sp_vpn_session_renew": {
                JSONObject s = sessions.get(req.optString("ticket"));
                if (null == s || s.optBoolean("pending")) {
                    return envelope(ERR_SESSION, "会话已过期，请重新登录", null);
                }
                sessions.remove(req.optString("ticket"));
                String ticket = GatewayServer.randomHex(32);
                sessions.put(ticket, s.put("expired", false));
                return envelope(0, "", new JSONObject().put("ticket", ticket));
            }
            case "sac_logout":
                sessions.remove(req.optString("ticket"));
                return envelope(0, "", null);
        }
        JSONObject s = session(req, true);
        if (null == s) {
            return envelope(ERR_SESSION, "会话已过期，请重新登录", null);
        }
        JSONObject acc = account(s.optString("username"));
        switch (msgid) {
            case "sac_heartbeat":
                return envelope(0, "", null);
            case "sac_get_userdata":
                return envelope(0, "", userdata(acc, req.optString("hostbinds")));
            case "sac_bind_host":
                acc.put("bound", req.optString("hostbinds"));
                return envelope(0, "", null);
            case "sac_app_list":
                return envelope(0, "", new JSONObject().put("applist", appList("app_file")));
            case "sac_websso_url":
                return envelope(0, "", new JSONObject().put("web_sso_url", "http://127.0.0.1:" + GatewayServer.port
                        + "/sso?service=" + req.optInt("service_id") + "&user=" + s.optString("username")));
            case "sac_password_set":
                if (!acc.optString("password").equals(req.optString("password_old"))) {
                    return envelope(ERR_PASSWORD, "原密码错误", null);
                }
                acc.put("password", req.optString("password_new"));
                return envelope(0, "", null);
            default:
                return envelope(0x0FFFFFF1, "未知消息 " + msgid, null);
        }
    }

    // the login reply; a new ticket unless the second step completes the first one's
    static JSONObject login(JSONObject acc, boolean pending, String ticket) throws Exception {
        if (null == ticket) {
            ticket = GatewayServer.randomHex(32);
            sessions.put(ticket, new JSONObject().put("username", acc.optString("username")).put("pending", pending));
        }
        return new JSONObject().put("uid", acc.optInt("uid")).put("eid", acc.optInt("eid", 1)).put("username", acc.optString("username"))
                .put("ticket", ticket).put("extra", acc.has("extra") ? acc.optJSONObject("extra") : new JSONObject())
                .put("login_json", "").put("pass_resetable", 1).put("access_token", GatewayServer.randomHex(16))
                .put("next_auth", pending ? acc.optJSONObject("second") : new JSONObject().put("auth_sub_id", 0));
    }

    static JSONObject auth(JSONObject req) throws Exception {
        JSONObject svr = find(data.optJSONArray("authsvrs"), "auth_sub_id", req.optString("auth_sub_id"));
        if (null == svr) {
            return envelope(0x02000402, "无效认证服务器", null);
        }
        JSONObject acc;
        if ("1".equals(req.optString("qrcode_flag"))) {
            JSONObject qr = qrcodes.remove(req.optString("qrcode_token"));
            acc = null != qr && qr.has("uid") ? find(data.optJSONArray("accounts"), "uid", qr.optString("uid")) : null;
        } else if (5 == svr.optInt("auth_sub_type")) {
            // the certificate file sent, or the TF card's certificate of the two-way TLS
            acc = account(req.optString("username").isEmpty() ? certName(req.optString("ssl_client_cert"), null)
                    : certName(req.optString("username"), req.optString("password")));
        } else if (19 == svr.optInt("auth_sub_type")) {
            acc = account(certName(req.optString("auth_cert_base64"), null));
        } else {
            acc = account(req.optString("username"));
            acc = null != acc && acc.optString("password").equals(req.optString("password")) ? acc : null;
        }
        if (null == acc || !acc.optString("authsvr", svr.optString("auth_id")).equals(svr.optString("auth_id"))) {
            return envelope(ERR_PASSWORD, "用户名或密码错误", null);
        }
        return envelope(0, "", login(acc, acc.has("second"), null));
    }

    // the CN of a PKCS#12 (opened with password) or of a Base64 PEM certificate
    static String certName(String base64, String password) {
        try {
            X509Certificate cert;
            byte[] der = Base64.getMimeDecoder().decode(base64);
            if (null != password) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(der), password.toCharArray());
                cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
            } else {
                cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            }
            return cert.getSubjectX500Principal().getName().replaceAll(".*CN=([^,]+).*", "$1");
        } catch (Exception ex) {
            return "";
        }
    }

    static JSONObject authSub(JSONObject req) throws Exception {
        JSONObject s = session(req, false);
        if (null == s || !s.optBoolean("pending")) {
            return envelope(ERR_SESSION, "会话已过期，请重新登录", null);
        }
        JSONObject acc = account(s.optString("username"));
        int type = acc.optJSONObject("second").optInt("auth_sub_type");
        String code = req.optString("verify_code");
        long step = System.currentTimeMillis() / 30000;
        byte[] key = Totp.base32(acc.optString("otp_key"));
        // a one-time password of this 30 s step or the one before
        boolean right = (12 == type || 16 == type || 20 == type) ? code.equals(Totp.hotp(key, step, 6, "SHA1")) || code.equals(Totp.hotp(key, step - 1, 6, "SHA1"))
                : !code.isEmpty() && code.equals(s.optString("code"));
        if (!right) {
            return envelope(ERR_CODE, "验证码错误或失效", null);
        }
        s.put("pending", false);
        return envelope(0, "", login(acc, false, req.optString("ticket")));
    }

    static JSONArray appList(String fileKey) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray apps = data.optJSONArray("applist");
        for (int i = 0; null != apps && i < apps.length(); i++) {
            JSONObject app = new JSONObject(apps.optJSONObject(i).toString());
            app.put(fileKey, "http://127.0.0.1:" + GatewayServer.port + "/apps/" + app.remove("file"));
            list.put(app);
        }
        return list;
    }

    static JSONObject userdata(JSONObject acc, String hostbinds) throws Exception {
        JSONObject ud = new JSONObject().put("uid", acc.optInt("uid")).put("eid", acc.optInt("eid", 1))
                .put("username", acc.optString("username")).put("domain", "local").put("gateway_version", "stub-1")
                .put("proto_version", "2").put("compress", 0).put("rdp_optimize", 0)
                .put("hostbind_needs", acc.optBoolean("hostbind") && !hostbinds.equals(acc.optString("bound")) ? 1 : 0)
                .put("policy", data.optJSONObject("policies").optJSONObject(acc.optString("policy", "default")))
                .put("iphosts", data.optJSONArray("iphosts"));
        JSONArray services = new JSONArray();
        JSONArray ids = acc.optJSONArray("services");
        for (int i = 0; null != ids && i < ids.length(); i++) {
            services.put(find(data.optJSONArray("services"), "id", ids.optInt(i)));
        }
        return ud.put("services", services);
    }
}
