/*
 * Builds the request body sent to the gateway, either as one JSON string or as a binary ticket
 * followed by subclass fields, framed by SacMsg. Subclasses fix the tag and msgid in their
 * constructors and fill the buildJSON or buildTLV hook. build picks the branch from the JSON flag
 * given at construction. Caller-set fields (data, ticket overrides, VPN target) are read only when
 * build or makeJSONString runs, so they must be set first. The two timeouts are static and shared
 * by every request built after setTimeout.
 */
package com.garvira.sportal.gateway.msg;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.service.PortalSession;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * GatewayReq
 */
public class GatewayReq
{
    static private int mTimeoutConn = 60;
    static private int mTimeoutData = 30;
    public static void setTimeout(int conn, int data) { mTimeoutConn = conn; mTimeoutData = data; }
    
    public long     reqid;
    public String   msgid;
    public String   vpn_host;
    public int      vpn_port;
    public String   vpn_sni;
    public int      ssl_smx = 0;
    public boolean  ssl_twoway = false;
    public int      tag;
    public byte[]   ticket_bin = null;
    /**
     * An empty value makes makeJSONString use the session's ticketstr instead; ticket_bin plays
     * the same role for binary requests when null.
     */
    public String   ticket_str = "";
    public SPLiteBundle data = new SPLiteBundle();
    
    public SPLiteBundle callbackData = new SPLiteBundle();
    public Object callbackObj = null;
    
    protected boolean _isJSON = true;
    
    public GatewayReq(int tag)
    {
        this(tag, true);
    }
    
    public GatewayReq(int tag, boolean isJSON)
    {
        this.tag = tag;
        _isJSON = isJSON;
    }
    
    public GatewayReq(String msgid)
    {
        this.tag = 0;
        _isJSON = true;
        this.msgid = msgid;
    }
    
    public void setVPN(String host, int port, String sni)
    {
        vpn_host = host;
        vpn_port = port;
        vpn_sni = sni;
    }
    
    public boolean isJSON() { return _isJSON; }
    
    public void putExtra(SPLiteBundle extras)
    {
        if (null != extras)
            data.put(extras);
    }
    
    // build request data
    public ByteBuffer build(ByteBuffer buf)
    {
        SacMsg tlv = SacMsg.wrap(buf);
        tlv.setTag(tag).beginBuild();
        
        PortalSession session = PortalSession.instance(null);
        // Resolved before branching but written only in the binary branch; JSON requests take
        // their ticket inside makeJSONString instead.
        byte[] t = (null == ticket_bin ? session.me().ticket : ticket_bin);
        // The JSON branch calls the no-argument overload, so a subclass overriding it (as
        // LoginRenewReq does) replaces the whole body, and no VPN or broker keys are added on this
        // path.
        if (_isJSON)
            tlv.putStr(makeJSONString());
        else
        {
            tlv.putTicket(t);
            buildTLV(tlv);
        }
        tlv.finishBuild();
        return tlv.buffer();
    }
    
    @Override
    public String toString()
    {
        return "SPortalReq[tag=" + tag + "]";
    }

    public String makeJSONString(String vpn_host, int vpn_port, String vpn_sni, boolean broker)
    {
        JSONObject json = new JSONObject();
        // Order matters: extras go in first, then subclass keys from buildJSON, then ticket, VPN
        // and broker keys, so a later put replaces an earlier one with the same name.
        data.toJSON(json);
        buildJSON(json);
        
        String ticket = SPStringUtil.opt(TextUtils.isEmpty(ticket_str) ?
                PortalSession.instance(null).me().ticketstr : ticket_str);
        if (ticket.length() > 0)
            SPJSONUtil.put(json, "ticket", ticket);
        
        // Needs both a non-empty host and a port above zero; host "" or port 0 leaves all five
        // vpn_ keys out.
        if (!TextUtils.isEmpty(vpn_host) && vpn_port > 0)
        {
            SPJSONUtil.put(json, "vpn_host", vpn_host.trim());
            SPJSONUtil.putStr(json, "vpn_port", vpn_port);
            SPJSONUtil.put(json, "vpn_sni", vpn_sni);
            SPJSONUtil.putStr(json, "vpn_timeout_conn", mTimeoutConn);
            SPJSONUtil.putStr(json, "vpn_timeout_data", mTimeoutData);
        }
        
        if (broker)
        {
            SPJSONUtil.put(json, "sp_ssl_twoway", ssl_twoway ? "1" : "0");
            SPJSONUtil.putStr(json, "sp_ssl_smx", ssl_smx);
        }
        
        return json.toString();
    }
    
    public String makeJSONString(String vpn_host, int vpn_port, String vpn_sni)
    {
        return makeJSONString(vpn_host, vpn_port, vpn_sni, false);
    }
    
    public String makeJSONString(String vpn_host, int vpn_port)
    {
        // The host doubles as the SNI value.
        return makeJSONString(vpn_host, vpn_port, vpn_host);
    }
    
    public String makeJSONString()
    {
        return makeJSONString(null, 0, null, false);
    }
    
    protected void buildJSON(JSONObject json)
    {
        
    }
    
    protected void buildTLV(SacMsg tlv)
    {
        
    }
}
