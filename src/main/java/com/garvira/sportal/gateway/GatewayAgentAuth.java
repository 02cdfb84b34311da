/*
 * Runs the authentication and session steps against the gateway: fetching portal settings, logging
 * in, renewing, reading user data, authorizing a tunnel on an open link, logging out, heartbeat
 * and host binding. Each method fills a GatewayReq or a subclass and sends it through
 * GatewayAgent. On errcode 0 with a reply present, the parsing methods convert its fields into
 * entry objects set on the response with setData. getPortal also pushes the cipher setting into
 * SPLibBridge, while login and loginRenew pass certificate material to GatewayAgent for the client
 * certificate. The tunnel authorization reads its reply through rsp.tlv in a fixed order instead
 * of as JSON.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.GetUserDataReq;
import com.garvira.sportal.gateway.msg.LoginRenewReq;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.gateway.msg.NCConnReq;
import com.garvira.sportal.gateway.msg.PutHostBind;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayAgentAuth {

    public static GatewayRsp getPortal(String vpn_host, int vpn_port, String vpn_sni) {
        GatewayReq req = new GatewayReq(GatewayAgent.VPN_GET_PORTAL);
        // The request body names the session host and port, not the vpn_host and vpn_port used to
        // connect, which may differ.
        req.data.put("hostname", PortalSession.vpnHost());
        req.data.put("port", PortalSession.vpnPort());
        req.data.put("AccessMethod", 20);
        GatewayRsp rsp = GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);
        if (0 == rsp.errcode && null != rsp.json) {
            JSONObject json;
            JSONArray conditions;
            SPAuthServerInfo info;
            SPPortalInfo portal = new SPPortalInfo();
            try {
                portal.carrierTypes = rsp.json.optInt("terminal_line_type");
                portal.showAuthen = rsp.json.optInt("show_authen");
                portal.certPolicy = rsp.json.optInt("cert_flag");
                portal.antivirus = rsp.json.optInt("antivirus", 0) > 0;
                portal.smxAlgID = rsp.json.optInt("sm_enc_algo_id", 0);
                // A positive algorithm id enables the extra cipher fields and installs the cipher
                // in SPLibBridge; otherwise the fields are set to empty strings and false.
                if (portal.smxAlgID > 0) {
                    portal.smxAlgCipher = rsp.json.optString("sm_enc_algo", "");
                    portal.smxContainer = rsp.json.optString("sm2_container", "");
                    portal.smxApp = rsp.json.optString("sm2_application", "");
                    portal.smxCertEnable = rsp.json.optInt("sm_cert", 0) > 0;
                    SPLibBridge.setSSLSMX(portal.smxAlgCipher, "", "", "");
                } else {
                    portal.smxAlgCipher = "";
                    portal.smxContainer = "";
                    portal.smxApp = "";
                    portal.smxCertEnable = false;
                }
                PLog.v("portal-sslsmx alg_id=%d, alg_cipher=%s, container=%s, app=%s, cert=%s",
                        portal.smxAlgID, portal.smxAlgCipher, portal.smxContainer,
                        portal.smxApp, portal.smxCertEnable ? "yes" : "no");
                // getJSONArray throws when AuthList is missing; the catch below swallows that, and
                // the portal is still set as data with whatever was parsed before the failure.
                conditions = rsp.json.getJSONArray("AuthList");
                for (int i = 0; i < conditions.length(); i++) {
                    json = conditions.getJSONObject(i);
                    info = new SPAuthServerInfo();
                    info.id = json.optInt("AuthID");
                    info.name = json.optString("AuthName");
                    info.sub_id = json.optInt("SubAuthID", 0);
                    info.sub_name = json.optString("SubAuthName");
                    info.sub_type = json.optInt("SubAuthType");
                    info.sub_qrcode = json.optInt("QrFlag");
                    info.sub_token = json.optInt("IamFlag");
                    info.sub_key_container = json.optString("auth_key_container");
                    info.sub_key_app = json.optString("auth_key_app");
                    info.sub_cert_type = json.optString("auth_cert_type");
                    portal.authList.add(info);
                }
            } catch (Exception e) {
            }
            rsp.setData(portal);
        }
        return rsp;
    }

    public static GatewayRsp login(String vpn_host,
                                   int vpn_port,
                                   String vpn_sni,
                                   String emark,
                                   SPPortalInfo portal,
                                   SPAuthServerInfo authsvr,
                                   String username,
                                   String passw,
                                   int renew,
                                   SPLiteBundle extras) {
        LoginReq req = new LoginReq();
        req.putExtra(extras);
        req.emark = emark;
        req.authsvr = authsvr;
        req.renew = renew;
        req.ssl_twoway = false;
        String certbase64 = null;
        String certpassw = null;

        // For certificate login, username and password are the Base64 certificate and its
        // password; they go to GatewayAgent for setSSLCertificate rather than into the body. The
        // request uses two-way SSL, and ssl_smx is 2 when the portal enables the certificate
        // option.
        if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT) {
            certbase64 = username;
            certpassw = passw;
            req.ssl_twoway = true;
            if (null != portal && portal.smxCertEnable)
                req.ssl_smx = 2;
        } else if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT_SIGN) {
            req.data.put("auth_cert_base64", username);
            req.data.put("auth_cert_sign", passw);
            req.username = "";
            req.password = "";
        } else if (authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_TOKEN_OTP ||
                authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_TOKEN_OTP2) {
            req.password = passw;
        } else {
            req.username = username;
            req.password = passw;
        }
        req.vpn_host = PortalSession.vpnHost();
        GatewayRsp rsp = GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni, certbase64, certpassw);
        // A renewal (renew nonzero) gets no user info set; only a fresh login parses the ticket,
        // which is kept both as text and as bytes from ticketToBytes.
        if (0 == renew && 0 == rsp.errcode && null != rsp.json) {
            SPUserInfo lr = new SPUserInfo();
            lr.ticketstr = rsp.json.optString("Ticket");
            lr.ticket = SPStringUtil.ticketToBytes(lr.ticketstr);
            lr.username = rsp.json.optString("ThisUserName");
            lr.uid = rsp.json.optInt("ThisUserID", 0);
            lr.eid = rsp.json.optInt("eid", 0);
            lr.authsvr = req.authsvr;
            lr.extra = rsp.json.optJSONObject("extra");
            rsp.setData(lr);
        }
        return rsp;
    }

    public static boolean loginRenew(String vpn_host, int vpn_port, String vpn_sni, String jsonstr) {
        LoginRenewReq req = new LoginRenewReq(jsonstr);
        PortalSession session = PortalSession.instance(null);
        // With certificate auth, the session username and password are the certificate and its
        // password, matching how login passes them; the result is true only for errcode 0.
        if (session.authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT)
            return 0 == GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni, session.username, session.password).errcode;
        return 0 == GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni).errcode;
    }

    public static GatewayRsp getUserdata(String vpn_host, int vpn_port, String vpn_sni, SPLiteBundle extras) {
        GetUserDataReq req = new GetUserDataReq();
        req.putExtra(extras);
        GatewayRsp rsp = GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);
        if (0 == rsp.errcode && null != rsp.json) {
            SPUserDataInfo userdata = new SPUserDataInfo();
            try {
                // A resolution failure is ignored, and vpn_ip keeps its default.
                userdata.vpn_ip = InetAddress.getByName(vpn_host).getHostAddress();
            } catch (Exception e) {
            }
            userdata.userpass = rsp.json.optString("userpass", "");
            userdata.needsBind = rsp.json.optInt("need_bind", 0);
            // When need_bind is nonzero, only userpass and needsBind are filled, and the rest of
            // the user data stays at its defaults.
            if (0 == userdata.needsBind) {
                userdata.machineid = rsp.json.optString("machineid");
                userdata.gateway_version = rsp.json.optString("gateway_version");
                userdata.compress = rsp.json.optInt("compress", 0);
                // devtime falls back to the current Unix time in seconds.
                userdata.deviceTime = rsp.json.optLong("devtime", System.currentTimeMillis() / 1000);
                userdata.userDomain = rsp.json.optString("domain");
                userdata.username = rsp.json.optString("username");
                userdata.userExpires = rsp.json.optInt("expires");
                userdata.rdpOptimize = rsp.json.optInt("rdp_optimize");
                userdata.noBlockHeaderEnabled = (0 != rsp.json.optInt("no_block_header_enabled"));
                userdata.smxAlgCipher = rsp.json.optString("sm_enc_algo");
                JSONArray iphosts = rsp.json.optJSONArray("iphost_list");
                if (null != iphosts) {
                    for (int i = 0; i < iphosts.length(); i++) {
                        JSONObject aiph = iphosts.optJSONObject(i);
                        if (null != aiph) {
                            userdata.addIPHost(aiph.optString("hostname"), aiph.optString("realip"));
                        }
                    }
                }
                JSONArray svclist = rsp.json.optJSONArray("servicelist");
                if (null != svclist) {
                    for (int i = 0; i < svclist.length(); i++) {
                        JSONObject asvc = svclist.optJSONObject(i);
                        if (null != asvc) {
                            SPServiceInfo si = GatewayMsgParser.parseService(asvc, userdata.rdpOptimize != 0);
                            // NC services and proxy or RDP services go to separate lists; services
                            // with any other access type are left out of both but can still add a
                            // host mapping below.
                            if (si.access == SPServiceInfo.ACCESS_NC)
                                userdata.ncSvcList.add(si);
                            else if (si.access == SPServiceInfo.ACCESS_PROXY || si.access == SPServiceInfo.ACCESS_RDP)
                                userdata.proxySvcList.add(si);

                            // A service adds a hostname-to-address mapping only when the hostname
                            // is non-empty, contains no slash, SPIPUtil.validateIP returns 0 for
                            // it, and ipaddr is non-empty.
                            if (!TextUtils.isEmpty(si.hostname)
                                    && (-1 == si.hostname.indexOf('/'))
                                    && (0 == SPIPUtil.validateIP(si.hostname))
                                    && (!TextUtils.isEmpty(si.ipaddr))) {
                                userdata.addIPHost(si.hostname, si.ipaddr);
                            }
                        }
                    }
                }

                PLog.v("GetUserData iphosts " + userdata.iphosts.toString());

                JSONArray ha_line = rsp.json.optJSONArray("ha_line");
                if (null != ha_line) {
                    SPLoadItem load;
                    for (int i = 0; i < ha_line.length(); i++) {
                        JSONObject aloa = ha_line.optJSONObject(i);
                        if (null != aloa) {
                            load = new SPLoadItem();
                            load.host = aloa.optString("ip", "");
                            load.port = aloa.optInt("port", 0);
                            load.load = aloa.optInt("load", 0);
                            userdata.loads.add(load);
                        }
                    }
                }
                // Policy fields are read from the same top-level reply object.
                userdata.policy.parseFromJSON(rsp.json);
            }
            rsp.setData(userdata);
        }
        return rsp;
    }

    /**
     * Netconnect authorization; on success the response carries the interface configuration.
     */
    public static GatewayRsp ncAuthorize(GatewayLink link, byte[] ticket, String username, String password, String utun_ip) {
        // Uses the caller's open link and leaves it open, unlike the host-based methods in this
        // class.
        NCConnReq req = new NCConnReq(ticket, username);
        req.password = password;
        req.utun_ip = utun_ip;
        GatewayRsp rsp = GatewayAgent.request(link, req);
        if (0 == rsp.errcode) {
            SPNCIFConfigInfo ifconfig = new SPNCIFConfigInfo();
            int count;
            // The reply is read in a fixed order: ipv4, DNS count and strings, WINS count and
            // strings, route count and pairs, route option, auto-route flag, then DNS suffix. Each
            // read must match the reply layout, since skipping a field would misalign every later
            // one.
            ifconfig.ipv4 = rsp.tlv.getStr();


            ///// dns servers
            for (count = rsp.tlv.getInt(); count > 0; count--)
                ifconfig.dns4.add(rsp.tlv.getStr());

            ///// wins servers
            for (count = rsp.tlv.getInt(), ifconfig.wins = new String[count], count = 0; count < ifconfig.wins.length; count++)
                ifconfig.wins[count] = rsp.tlv.getStr();

            ///// routes (destination, mask), read and discarded
            for (count = rsp.tlv.getInt(); count > 0; count--) {
                // Each route is two strings that must still be consumed to reach the fields after
                // them.
                rsp.tlv.getStr();
                rsp.tlv.getStr();
            }

            ifconfig.routeOpt = rsp.tlv.getInt();
            // Any nonzero value enables automatic routes.
            ifconfig.routeAuto = (0 != rsp.tlv.getInt());
            ifconfig.dnsSuffix = rsp.tlv.getStr();
            rsp.setData(ifconfig);
        }

        return rsp;
    }

    public static void logout(String vpn_host, int vpn_port, String vpn_sni, byte[] ticket, String ticketstr) {
        GatewayReq req = new GatewayReq(GatewayAgent.VPN_LOGOUT);
        req.ticket_bin = ticket;
        req.ticket_str = ticketstr;
        // The logout reply is not inspected, and the method returns nothing even when the gateway
        // reports an error.
        req.data.put("hostcheck_result", 0);

        GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);
    }

    public static boolean heartbeat(String vpn_host, int vpn_port, String vpn_sni) {
        GatewayReq req = new GatewayReq(GatewayAgent.VPN_HEARTBEAT);
        // True only when the response errcode is 0.
        GatewayRsp rsp = GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);
        return 0 == rsp.errcode;
    }

    public static boolean putHostbind(String vpn_host, int vpn_port, String vpn_sni) {
        PutHostBind req = new PutHostBind();
        // Only errcode 0 counts as success; the response itself is discarded.
        GatewayRsp rsp = GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);
        return 0 == rsp.errcode;
    }
}
