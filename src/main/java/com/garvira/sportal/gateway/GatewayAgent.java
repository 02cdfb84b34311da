/*
 * Sends request messages to the gateway and turns its replies into response objects, either
 * synchronously or on a worker thread. The public synchronous entry fills in a missing host, port
 * and SNI from PortalSession and can install a client certificate through SPLibBridge. It then
 * opens a GatewayLink and hands it to the link-level request, which writes the built request,
 * reads a 12-byte header and then the body, growing the buffer as needed. REQ_SEED is shared by
 * every caller and supplies the request ids, and failures come back as errcode and errmsg on the
 * response.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.SacMsg;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("all")
public class GatewayAgent {
    /**
     * Tags passed to GatewayReq constructors by the agent classes; the link-level request compares
     * the reply tag with req.tag after clearing the reply tag's top bit.
     */
    public final static int VPN_GET_PORTAL = 0x02000202;
    public final static int VPN_LOGIN = 0x02000203;
    public final static int VPN_LOGIN_CHOICE = 0x02000204;
    public final static int VPN_GET_USERDATA = 0x02000205;
    public final static int VPN_PUT_HOSTBIND = 0x02000206;
    public final static int VPN_LOGOUT = 0x02000207;
    public final static int VPN_APPLY_SERVICE = 0x02000208;
    public final static int VPN_DELETE_SERVICE = 0x02000209;
    public final static int VPN_HEARTBEAT = 0x0200020A; // web保活 心跳保活
    public final static int VPN_UPDATE_PASSWD_JSON = 0x0200020B;
    public final static int VPN_SMS_SEND = 0x0200020C;
    public final static int VPN_SMS_VALIDATION = 0x0200020D;
    public final static int VPN_SUB_AUTH = 0x0200020E;
    public final static int VPN_QUERY_APP_LIST = 0x0200020F;
    public final static int VPN_QUERY_APP_COMMENT = 0x02000210;
    public final static int VPN_WOL = 0x0200001B;
    public final static int VPN_PROXY_ACCESS = 0x01000001;
    public final static int VPN_NC_ACCESS = 0x01000002;
    public final static int VPN_PRD_DATA = 0x0100000A;
    public final static int VPN_PASSWORD_UPDATE = 0x0200041E;
    public final static int VPN_PASSWORD_INIT = 0x0200041A;
    public final static int VPN_PASSWORD_WILL_OVERDUE = 0x02000429;

    public final static int VPN_APPLY_USER_CERT = 0x0013000F;
    public final static int VPN_DOWNLOAD_USER_CERT = 0x00130011;
    public final static int VPN_DOWNLOAD_USER_CERT_STATUS = 0x00130020;

    /**
     * Shared id source: incrementAndGet is atomic, so concurrent callers get distinct ids, and the
     * first id handed out is 2.
     */
    private final static AtomicLong REQ_SEED = new AtomicLong(1);

    /**
     * Called on the worker thread started by the asynchronous request, not on the caller's thread.
     */
    public interface OnResponser {
        void onAgentResponse(GatewayRsp rsp);
    }

    private static class VPNRequestTask implements Runnable {
        GatewayReq req;
        OnResponser responser;

        public VPNRequestTask(GatewayReq req, OnResponser listener) {
            this.req = req;
            this.responser = listener;
        }

        /**
         * Passing null host, port 0 and null SNI makes the synchronous request use the
         * PortalSession endpoint; with a null responser the response is dropped.
         */
        public void run() {
            GatewayRsp rsp = GatewayAgent.request(req, null, 0, null);
            if (null != responser)
                responser.onAgentResponse(rsp);
        }
    }

    public static GatewayRsp request(GatewayReq req, String vpn_host, int vpn_port, String vpn_sni) {
        return request(req, vpn_host, vpn_port, vpn_sni, null, null);
    }

    public static GatewayRsp request(GatewayReq req, String vpn_host, int vpn_port, String vpn_sni, String certbase64, String certpassw) {
        GatewayLink link = null;
        GatewayRsp rsp = null;
        // A nonzero reqid set by the caller is kept; only 0 is replaced with a fresh id.
        if (0 == req.reqid)
            req.reqid = REQ_SEED.incrementAndGet();
        // An empty host or SNI and any port below 1 select the values held by PortalSession, so
        // callers can pass null, 0 and null to reach the current gateway.
        if (TextUtils.isEmpty(vpn_host))
            vpn_host = PortalSession.vpnHost();

        if (vpn_port < 1)
            vpn_port = PortalSession.vpnPort();

        if (TextUtils.isEmpty(vpn_sni))
            vpn_sni = PortalSession.vpnSNI();

        PLog.v(String.format(Locale.ENGLISH, "VPNAgent.request(), dst=%s:%d, tag=0x%08X", vpn_host, vpn_port, req.tag));

        // The bound allows one pass; break leaves as soon as a certificate failure or a result
        // other than a network error is known.
        for (int i = 0; i < 1; i++) {
            link = new GatewayLink();
            if (!TextUtils.isEmpty(certbase64)) {
                // A nonzero return from setSSLCertificate ends the attempt with a fixed error code
                // before any connection is opened.
                if (0 != SPLibBridge.setSSLCertificate(certbase64, certpassw, req.ssl_smx)) {
                    rsp = new GatewayRsp(req.msgid, req.reqid);
                    rsp.errcode = 33555492;
                    rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
                    break;
                }
            }
            // If open fails, rsp stays null and the null check below turns it into a network error
            // response.
            if (link.open(vpn_host, vpn_port, vpn_sni, req.ssl_twoway, req.ssl_smx, null)) {
                rsp = request(link, req);
                link.close();
                if (rsp.errcode != GatewayBroker.SP_ERR_NETWORK)
                    break;
            }
        }
        if (null == rsp){
            rsp = new GatewayRsp(req.msgid, req.reqid);
            rsp.errcode = GatewayBroker.SP_ERR_NETWORK;
            rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
        }
        PLog.v(String.format(Locale.ENGLISH, "VPNAgent.request() error=0x%08X, errmsg=%s", rsp.errcode, rsp.errmsg));
        return rsp;
    }

    /**
     * Unlike the synchronous path, this always replaces reqid and starts a new thread for each
     * call; the returned id is the one the later response carries.
     */
    public static long request(GatewayReq req, OnResponser responser) {
        req.reqid = REQ_SEED.incrementAndGet();
        new Thread(new VPNRequestTask(req, responser)).start();
        return req.reqid;
    }

    /**
     * Performs one exchange on a link that is already open; the caller owns the link and closes
     * it. rsp starts as a network error, so any exit that does not set errcode reports a failure.
     */
    public static GatewayRsp request(GatewayLink link, GatewayReq req) {
        SPNetUtil.networkOnMainThreadException();
        ByteBuffer buffer = null;
        GatewayRsp rsp = new GatewayRsp(req.msgid, req.reqid);
        rsp.reqid = req.reqid;
        rsp.errcode = GatewayBroker.SP_ERR_NETWORK;

        try {
            buffer = req.build(null);
            link.write(buffer.array(), 0, buffer.limit());
            buffer.clear();
            int len = link.read(buffer.array(), 0, 12); // tag, len, errcode
            if (len == 12) {
                SacMsg tlv = SacMsg.wrap(buffer);
                rsp.tag = tlv.getInt();
                rsp.len = tlv.getInt();
                rsp.errcode = tlv.getInt();
                // The top bit of the reply tag is masked off before comparing, so a reply tag that
                // differs from the request tag only in that bit still matches.
                if ((rsp.tag & 0x7FFFFFFF) != req.tag) { // 应答报文不匹配
                    rsp.errcode = 268435441;
                    rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
                } else if (rsp.errcode == 0 && (rsp.len < 0 || rsp.len > Integer.MAX_VALUE - 16)) {
                    rsp.errcode = GatewayBroker.SP_ERR_NETWORK;
                    rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
                } else if (rsp.errcode == 0) { // 0 means no error
                    // len counts the error code plus the body, so the whole message is the 8 bytes
                    // of tag and len plus len, of which 4 were read with the header; for len 20,
                    // total is 28, left is 16 and the reads fill offsets 12 to 27.
                    int total = rsp.len + 8;
                    int left = rsp.len - 4;
                    int pos = 12;
                    ByteBuffer data = buffer;
                    while (left > 0 && len != -1) {
                        if (pos == data.capacity())
                            data = growBuffer(data, pos, total);
                        len = link.read(data.array(), pos, Math.min(left, data.capacity() - pos));
                        if (len != -1) {
                            left -= len;
                            pos += len;
                        }
                    }
                    // read returned -1 before the body was complete, so the partial message is
                    // reported as a network error.
                    if (left > 0) {
                        rsp.errcode = GatewayBroker.SP_ERR_NETWORK;
                        rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
                    } else {
                        // A grown buffer holds a copy of the header, so it is positioned after the
                        // 12 header bytes and wrapped again, letting parsing continue from there.
                        if (data != buffer) {
                            data.position(12);
                            buffer = data;
                            tlv = SacMsg.wrap(buffer);
                        }
                        buffer.limit(total);
                        rsp.parse(tlv, req.isJSON());
                    }
                } else { // error code to errmsg
                    rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
                }
            } else {
                rsp.errcode = GatewayBroker.SP_ERR_NETWORK;
                rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
            }
        } catch (Exception e) {
            PLog.i(e.getLocalizedMessage());
            PLog.v(e);
            if (0 == rsp.tag)
                rsp.tag = req.tag;
            // A body that fails to parse is a failure, even after a header with error code 0.
            if (0 == rsp.errcode)
                rsp.errcode = GatewayBroker.SP_ERR_NETWORK;
            rsp.errmsg = e.getMessage();
        }

        return rsp;
    }

    /**
     * Copies the first used bytes into a new array whose size is double the old capacity, at least
     * 4096 and never more than total; for capacity 1024 and total 10000, successive grows give
     * 4096, 8192 and 10000.
     */
    private static ByteBuffer growBuffer(ByteBuffer buffer, int used, int total) {
        int size = (int) Math.min((long) total, Math.max(4096L, (long) buffer.capacity() * 2));
        ByteBuffer grown = ByteBuffer.allocate(size);
        grown.put(buffer.array(), 0, used);
        return grown;
    }

}
