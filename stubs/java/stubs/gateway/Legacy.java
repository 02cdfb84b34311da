package stubs.gateway;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import stubs.nativelib.Engine;

import static stubs.gateway.GatewayServer.data;

/**
 * The gateway stand-in's legacy TLV messages (tag | length | body; JSON bodies are
 * length | JSON | padding), answered as tag|0x80000000 | length | errcode | payload with the
 * legacy JSON keys. Sessions are the broker's.
 */
class Legacy {

    static void serve(int tag, DataInputStream in, OutputStream out) throws Exception {
        while (true) {
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            ByteBuffer buf = ByteBuffer.wrap(body);
            int errcode = 0;
            byte[] payload = new byte[0];
            if (0x01000002 == tag) {
                byte[] ticket = new byte[32];
                buf.get(ticket);
                errcode = null != session(Engine.hex(ticket)) ? 0 : Broker.ERR_SESSION;
                payload = 0 == errcode ? ncConfig() : payload;
            } else {
                byte[] json = new byte[buf.getInt()];
                buf.get(json);
                JSONObject rsp = handle(tag, new JSONObject(new String(json, "UTF-8")));
                errcode = rsp.optInt("errcode");
                payload = 0 == errcode ? bytes(str(ByteBuffer.allocate(65536), rsp.optJSONObject("json").toString())) : payload;
            }
            out.write(ByteBuffer.allocate(12 + payload.length).putInt(tag | 0x80000000).putInt(4 + payload.length)
                    .putInt(errcode).put(payload).array());
            out.flush();
            byte[] next = new byte[4];
            in.readFully(next);
            tag = ByteBuffer.wrap(next).getInt();
        }
    }

    static JSONObject session(String ticket) {
        JSONObject s = Broker.sessions.get(ticket);
        return null != s && !s.optBoolean("pending") ? s : null;
    }

    static ByteBuffer str(ByteBuffer buf, String text) throws Exception {
        byte[] b = text.getBytes("UTF-8");
        return buf.putInt(b.length).put(b).put(new byte[(4 - b.length % 4) % 4]);
    }

    static byte[] bytes(ByteBuffer buf) {
        byte[] out = new byte[buf.position()];
        buf.flip();
        buf.get(out);
        return out;
    }

    static JSONObject ok(JSONObject json) throws Exception {
        return new JSONObject().put("errcode", 0).put("json", json);
    }

    static JSONObject fail(int errcode) throws Exception {
        return new JSONObject().put("errcode", errcode);
    }

    static JSONObject handle(int tag, JSONObject req) throws Exception {
        if (0x02000202 == tag) {
            JSONArray list = new JSONArray();
            JSONArray svrs = data.optJSONArray("authsvrs");
            for (int i = 0; i < svrs.length(); i++) {
                JSONObject a = svrs.optJSONObject(i);
                list.put(new JSONObject().put("AuthID", a.optInt("auth_id")).put("AuthName", a.optString("auth_name"))
                        .put("SubAuthID", a.optInt("auth_sub_id")).put("SubAuthName", a.optString("auth_sub_name"))
                        .put("SubAuthType", a.optInt("auth_sub_type")).put("QrFlag", 0).put("IamFlag", 0));
            }
            JSONObject portal = data.optJSONObject("portal");
            return ok(new JSONObject().put("terminal_line_type", portal.optInt("terminal_line_type")).put("show_authen", portal.optInt("show_authen", 1))
                    .put("cert_flag", 0).put("antivirus", 0).put("sm_enc_algo_id", 0).put("AuthList", list));
        }
        if (0x02000203 == tag) {
            JSONObject broker = new JSONObject().put("auth_id", req.optString("AuthID")).put("auth_sub_id", req.optString("SubAuthID"))
                    .put("username", req.optString("UserName")).put("password", req.optString("Password"))
                    .put("auth_cert_base64", req.optString("auth_cert_base64")).put("ssl_client_cert", req.optString("ssl_client_cert"));
            JSONObject rsp = Broker.auth(broker);
            if (0 != rsp.optInt("errcode")) {
                return fail(rsp.optInt("errcode"));
            }
            JSONObject me = rsp.optJSONObject("data");
            Broker.sessions.get(me.optString("ticket")).put("pending", false);
            return ok(new JSONObject().put("Ticket", me.optString("ticket")).put("ThisUserName", me.optString("username"))
                    .put("ThisUserID", me.optInt("uid")).put("eid", me.optInt("eid")).put("extra", me.optJSONObject("extra")));
        }
        JSONObject s = session(req.optString("ticket", req.optString("Ticket")));
        if (null == s) {
            return fail(Broker.ERR_SESSION);
        }
        JSONObject acc = Broker.account(s.optString("username"));
        String hostbind = null != req.optJSONArray("hb_list") ? req.optJSONArray("hb_list").optString(0) : "";
        switch (tag) {
            case 0x02000205: {
                JSONObject ud = Broker.userdata(acc, hostbind);
                if (ud.optInt("hostbind_needs") > 0) {
                    return ok(new JSONObject().put("need_bind", 1));
                }
                JSONArray services = new JSONArray();
                JSONArray iphosts = new JSONArray();
                JSONArray svcs = ud.optJSONArray("services");
                for (int i = 0; i < svcs.length(); i++) {
                    JSONObject v = svcs.optJSONObject(i);
                    services.put(new JSONObject().put("id", v.optInt("id")).put("name", v.optString("name"))
                            .put("accesstype", v.optInt("access")).put("agent_type", 0).put("servicetype", v.optInt("type", 1))
                            .put("servername", v.optString("hostname")).put("serverip", v.optString("ipv4_start"))
                            .put("typeport", "T:" + v.optInt("port_start")).put("path", v.optString("path"))
                            .put("port", String.valueOf(v.optInt("port_start"))));
                }
                for (int i = 0; i < ud.optJSONArray("iphosts").length(); i++) {
                    String[] ih = ud.optJSONArray("iphosts").optString(i).split(" ");
                    iphosts.put(new JSONObject().put("realip", ih[0]).put("hostname", ih[1]));
                }
                // The machine id, gateway version and domain are fixed values in this stub, where
                // a real gateway would report its own.
                return ok(new JSONObject().put("need_bind", 0).put("userpass", "").put("machineid", "stub").put("gateway_version", "stub-1")
                        .put("username", acc.optString("username")).put("domain", "local").put("devtime", System.currentTimeMillis() / 1000)
                        .put("servicelist", services).put("iphost_list", iphosts).put("mpolicy", data.optJSONObject("legacy_policy")));
            }
            case 0x02000206:
                acc.put("bound", hostbind);
                return ok(new JSONObject());
            case 0x02000207:
                Broker.sessions.remove(req.optString("ticket"));
                return ok(new JSONObject());
            case 0x0200020A:
                return ok(new JSONObject());
            case 0x0200020F: {
                JSONArray apps = Broker.appList("app_name");
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.optJSONObject(i);
                    app.put("name", app.remove("title")).put("remark", app.remove("comment")).put("app_size", app.remove("file_size"));
                }
                return ok(new JSONObject().put("applist", apps));
            }
            case 0x02000210:
                return ok(new JSONObject().put("content", req.optString("content")).put("sid", req.optInt("sid"))
                        .put("username", acc.optString("username")).put("time", req.optInt("time")).put("star", req.optInt("star")));
            default:
                return fail(0x0FFFFFF1);
        }
    }

    // the NC_ACCESS reply: ipv4, dns, wins, routes, route options, DNS suffix
    static byte[] ncConfig() throws Exception {
        JSONObject t = data.optJSONObject("tunnel");
        ByteBuffer buf = ByteBuffer.allocate(16384);
        str(buf, t.optString("ipv4"));
        for (String key : new String[]{"dns", "wins"}) {
            JSONArray list = t.optJSONArray(key);
            buf.putInt(list.length());
            for (int i = 0; i < list.length(); i++) {
                str(buf, list.optString(i));
            }
        }
        JSONArray routes = t.optJSONArray("route_includes4");
        buf.putInt(routes.length());
        for (int i = 0; i < routes.length(); i++) {
            String[] r = routes.optString(i).split("/");
            str(buf, r[0]);
            str(buf, r[1]);
        }
        buf.putInt(t.optInt("route_opt")).putInt(t.optInt("route_auto"));
        return bytes(str(buf, t.optString("dns_suffix")));
    }
}
