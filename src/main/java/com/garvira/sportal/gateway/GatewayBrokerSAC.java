/*
 * Builds gateway requests for individual portal operations and shapes the replies for callers. The
 * QR-code helpers block on GatewayBroker.request and return an SPMsgRsp. The password-change and
 * web SSO helpers send in the background and report through an SPMessageCallback. parseNCBrokerRsp
 * does not send anything: it turns raw reply bytes for the NC auth message into interface settings
 * (addresses, DNS, WINS and routes) in an SPNCIFConfigInfo.
 */
package com.garvira.sportal.gateway;

import com.garvira.PLog;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthQRCodeInfo;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayBrokerSAC {


    /**
     * Blocks the caller until the gateway answers. Only errcode is copied to rsp, and data is set
     * only on success.
     */
    public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeGet(String host, int port, int authSubID,
                                                       String username) {
        SPMsgRsp<SPAuthQRCodeInfo> rsp = new SPMsgRsp<>();

        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSGID_SAC_QRCODE_GET;
        msgreq.data.put("auth_sub_id", String.valueOf(authSubID));
        msgreq.data.put("username", SPStringUtil.opt(username));

        // An empty host or a port below 1 falls back to the session's gateway inside
        // GatewayBroker.execute.
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, host, port);
        rsp.errcode = msgrsp.errcode;

        // On success the json field is never null, because execute gives it an empty object when
        // data is absent.
        if(0 == msgrsp.errcode && null != msgrsp.json) {
            SPAuthQRCodeInfo qrcode = new SPAuthQRCodeInfo();
            qrcode.parse(msgrsp.json);
            rsp.setData(qrcode);
        }
        return rsp;
    }

    /**
     * Needs the qrcode returned by an earlier qrcodeGet, since its token identifies the code being
     * polled.
     */
    public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeCheck(String host, int port, int authSubID, SPAuthQRCodeInfo qrcode) {
        SPMsgRsp<SPAuthQRCodeInfo> rsp = new SPMsgRsp<>();

        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSGID_SAC_QRCODE_CHECK;
        msgreq.data.put("auth_sub_id", String.valueOf(authSubID));
        msgreq.data.put("token", qrcode.token);

        GatewayRsp msgrsp = GatewayBroker.request(msgreq, host, port);
        rsp.errcode = msgrsp.errcode;

        if(0 == msgrsp.errcode && null != msgrsp.json) {
            SPAuthQRCodeInfo data = new SPAuthQRCodeInfo();
            data.parse(msgrsp.json);
            // The fields of the earlier code overwrite whatever the check reply parsed, so the
            // caller keeps the same sid, image data, url and token across polls.
            data.sid = qrcode.sid;
            data.qrcode_data = qrcode.qrcode_data;
            data.qrcode_url = qrcode.qrcode_url;
            data.token = qrcode.token;
            rsp.setData(data);
        }
        return rsp;
    }

    /** change password***/
    public static void changePasword(String ticket, String username, String passOld, String passNew, int authID, String ecode, final SPMessageCallback callback) {
        // The request goes to the session's current host, port and SNI; no broker is returned, so
        // the caller cannot abort it.
        GatewayReq msgreq = new GatewayReq(GatewayBroker.SP_MSGID_SAC_PASSWORD_SET);
        msgreq.ticket_str = ticket;
        msgreq.data.put("username", username);
        msgreq.data.put("password_old", passOld);
        msgreq.data.put("password_new", passNew);
        msgreq.data.put("auth_id", authID);
        msgreq.data.put("ecode", ecode);

        // The callback receives the gateway's errcode and errmsg as they are, on success and on
        // failure.
        GatewayBroker.request(msgreq, PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(), new GatewayBroker.BrokerCallback() {
            @Override
            public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
                callback.onMessageCallback(msgrsp.errcode, msgrsp.errmsg);
            }
        });
    }

    /**
     * The host given here is also used as SNI. An empty host falls back to the session in execute,
     * and the SNI then follows that host.
     */
    public static void getWebSSOURL(String vpn_host, int vpn_port, String ticket, String username, String password, int svcid, final SPMessageCallback callback) {
        final GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSGID_SAC_WEBSSO_URL;
        msgreq.ticket_str = ticket;
        msgreq.data.put("service_id", svcid);
        msgreq.data.put("username", username);
        msgreq.data.put("password", password);

        GatewayBroker.request(msgreq, vpn_host, vpn_port, vpn_host, new GatewayBroker.BrokerCallback() {
            @Override
            public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
                if (0 == msgrsp.errcode) {
                    // optString gives "" when the reply has no web_sso_url, so the callback can
                    // receive code 0 with an empty URL.
                    final String url = msgrsp.json.optString("web_sso_url");
                    callback.onMessageCallback(0, url);
                } else {
                    callback.onMessageCallback(msgrsp.errcode, msgrsp.errmsg);
                }
            }
        });
    }

    /**
     * The request id is 0 because the reply is parsed here and not through execute.
     */
    public static GatewayRsp parseNCBrokerRsp(byte[] bytes, int offset, int length) {
        GatewayRsp rsp = new GatewayRsp(GatewayBroker.SP_MSGID_PRD_NC_AUTH, 0L);
        PLog.v(new String(bytes, offset, length));
        JSONObject json = SPJSONUtil.parseObject(new String(bytes, offset, length));
        // A reply without errcode counts as SP_ERR_VPN_INTERNAL and leaves rsp.json unset.
        rsp.errcode = json.optInt("errcode", GatewayBroker.SP_ERR_VPN_INTERNAL);
        rsp.errmsg = json.optString("errmsg");
        if(0 == rsp.errcode) {
            rsp.json = json.optJSONObject("data");
            SPNCIFConfigInfo ifconfig = new SPNCIFConfigInfo();
            ifconfig.vpnHost = rsp.json.optString("vpn_host");
            ifconfig.vpnPort = rsp.json.optInt("vpn_port", 443);
            // Blocking is on only when inet_blocking is exactly 1; a missing value means off.
            ifconfig.inetBlocking = 1 == rsp.json.optInt("inet_blocking", 0);

            final JSONArray wins = rsp.json.optJSONArray("wins");
            // A reply without wins or dns has none of them.
            ifconfig.wins = new String[null != wins ? wins.length() : 0];
            for(int i = 0; i<ifconfig.wins.length; ++i) {
                ifconfig.wins[i] = wins.optString(i);
            }
            final JSONArray dns = rsp.json.optJSONArray("dns");
            for(int i = 0; null != dns && i<dns.length(); ++i) {
                String item = dns.optString(i);
                if(item.indexOf(':') >= 0)
                    ifconfig.dns6.add(item);
                else
                    ifconfig.dns4.add(item);
            }

            ifconfig.dnsSuffix = rsp.json.optString("dns_suffix");
            ifconfig.routeOpt = rsp.json.optInt("route_opt");
            // A missing route_auto means automatic routing; assigned routes are read only when it
            // is explicitly 0.
            ifconfig.routeAuto = (0 != rsp.json.optInt("route_auto", 1));
            if(!ifconfig.routeAuto) {
                ifconfig.routeAssign4 = SPNCIFConfigInfo.routesForJSONArray(rsp.json.optJSONArray("route_assign4"));
                ifconfig.routeAssign6 = SPNCIFConfigInfo.routesForJSONArray(rsp.json.optJSONArray("route_assign6"));
            }
            ifconfig.ipv4 = rsp.json.optString("ipv4", "").trim();
            // The IPv4 include routes are read only for an address that validates as IPv4.
            if(4 == SPIPUtil.validateIP(ifconfig.ipv4))
                ifconfig.routeInclude4 = SPNCIFConfigInfo.routesForJSONArray(rsp.json.optJSONArray("route_includes4"));
            else {
                // Without a valid IPv4 address, the IPv4 DNS servers collected above are dropped
                // too; this works only because the DNS lists are filled before this check.
                ifconfig.ipv4 = "";
                ifconfig.dns4.clear();
            }
            ifconfig.ipv6 = rsp.json.optString("ipv6", "").trim();
            // The IPv6 side follows the same rule: an invalid address clears ipv6 and dns6 and
            // skips route_includes6.
            if(6 == SPIPUtil.validateIP(ifconfig.ipv6))
                ifconfig.routeInclude6 = SPNCIFConfigInfo.routesForJSONArray(rsp.json.optJSONArray("route_includes6"));
            else {
                ifconfig.ipv6 = "";
                ifconfig.dns6.clear();
            }

            rsp.setData(ifconfig);
        }
        return rsp;
    }

}
