/*
 * Builds app-store requests, sends them through GatewayAgent's synchronous request and converts
 * the JSON reply into entry objects attached with setData. Both methods pass host, port and SNI
 * straight through, and queryAppList also uses host and port to turn relative paths from the reply
 * into absolute https URLs.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;
import android.util.Base64;

import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.sportal.entry.SPAppCommentInfo;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayAgentAppstore {

    public static GatewayRsp queryAppList(String host, int port, String sni, String ticket, String pkgname) {
        return queryAppList(host, port, sni, ticket, pkgname, "");
    }

    public static GatewayRsp queryAppList(String host, int port, String sni, String ticket, String pkgname, String app_identify) {
        GatewayReq req = new GatewayReq(GatewayAgent.VPN_QUERY_APP_LIST);
        req.ticket_str = ticket;
        // Null or empty filters are sent as empty strings, so the keys are always present.
        req.data.put("package_name", TextUtils.isEmpty(pkgname) ? "" : pkgname);
        req.data.put("app_identify", TextUtils.isEmpty(app_identify) ? "" : app_identify);
        req.data.put("os", "Android");
        GatewayRsp rsp = GatewayAgent.request(req, host, port, sni);
        // An error reply or a missing applist array leaves this list empty, and the empty list is
        // still set as data.
        List<SPAppInfo> list = new ArrayList<>();
        if (0 == rsp.errcode && null != rsp.json) {
            SPAppInfo si;
            JSONObject apitem;
            JSONArray appsary = rsp.json.optJSONArray("applist");
            for (int i = 0; null != appsary && i < appsary.length(); i++) {
                si = new SPAppInfo();
                apitem = appsary.optJSONObject(i);
                si.appid = apitem.optInt("id", 0);
                si.pkgname = apitem.optString("package_name", "");
                si.title = apitem.optString("name", "");
                si.version = apitem.optString("version", "");
                si.mtime = apitem.optInt("mtime", 0);
                si.filesize = apitem.optLong("app_size", 0);
                si.comment = apitem.optString("remark", "");
                si.iconfile = apitem.optString("icon_path", "");
                si.downloads = apitem.optInt("download_count", 0);
                si.pubtime = apitem.optString("time", "");
                si.app_identify = apitem.optString("app_identify", "");
                if (!TextUtils.isEmpty(si.iconfile))
                    si.iconfile = String.format(Locale.ENGLISH, "https://%s:%d%s", host, port, si.iconfile);

                si.appfile = apitem.optString("app_name", "");
                if (!TextUtils.isEmpty(si.appfile))
                    si.appfile = String.format(Locale.ENGLISH, "https://%s:%d/fw/down.php?id=%d", host, port, si.appid);

                String launchers = apitem.optString("launchers");
                if (!TextUtils.isEmpty(launchers)) {
                    // launchers is Base64 text holding a JSON array of label and class objects; a
                    // parse error is swallowed, and any launchers added before it are kept.
                    launchers = new String(Base64.decode(launchers, Base64.NO_WRAP));
                    try {
                        JSONArray launchary = new JSONArray(launchers);
                        for (int j = 0; j < launchary.length(); j++) {
                            JSONObject launcher = launchary.optJSONObject(j);
                            si.addLauncher(launcher.optString("label"), launcher.optString("class"));
                        }
                    } catch (Exception ex) {
                    }
                }
                list.add(si);
            }
        }
        rsp.setData(list);
        return rsp;
    }

    /**
     * With an empty msg, time, content and star are sent as zeros, so no comment text is
     * submitted; otherwise time is the current Unix time in seconds.
     */
    public static GatewayRsp comment(String host, int port, String sni, String ticket, int appid, int uid, String appname, String username, String msg, int stars) {
        GatewayReq req = new GatewayReq(GatewayAgent.VPN_QUERY_APP_COMMENT);
        req.ticket_str = ticket;
        req.data.put("sid", appid);
        req.data.put("userid", uid);
        req.data.put("username", username);
        req.data.put("server", host);
        req.data.put("devid", SPDeviceUtil.getDeviceInfo(null).get("devid"));
        req.data.put("product", SPDeviceUtil.getDeviceInfo(null).get("product"));
        req.data.put("os", "Android");
        req.data.put("sname", appname);
        req.data.put("type", 1);
        if (TextUtils.isEmpty(msg)) {
            req.data.put("time", 0);
            req.data.put("content", "");
            req.data.put("star", 0);
        } else {
            req.data.put("time", (int) (System.currentTimeMillis() / 1000));
            req.data.put("content", msg);
            req.data.put("star", stars);
        }
        GatewayRsp rsp = GatewayAgent.request(req, host, port, sni);
        if (0 == rsp.errcode && null != rsp.json) {
            msg = rsp.json.optString("content");
            // Data is set only when the reply has non-empty content; otherwise the caller gets the
            // response with no data.
            if (!TextUtils.isEmpty(msg)) {
                SPAppCommentInfo ci = new SPAppCommentInfo();
                ci.msg = msg;
                ci.appid = rsp.json.optInt("sid", 0);
                ci.username = rsp.json.optString("username", "");
                // Seconds are widened to long before multiplying, since a value like 1,700,000,000
                // times 1000 would overflow an int.
                ci.time = (long) rsp.json.optInt("time", 0) * 1000;
                ci.stars = rsp.json.optInt("star", 0);
                ci.msg = rsp.json.optString("content", "");
                rsp.setData(ci);
            }
        }
        return rsp;
    }


}
