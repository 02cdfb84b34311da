/*
 * Builds the binary TLV request for NC access. GatewayReq.build writes the caller-supplied ticket
 * before the fields from buildTLV.
 */
package com.garvira.sportal.gateway.msg;

import com.garvira.sportal.gateway.GatewayAgent;
import com.garvira.sportal.gateway.GatewayBroker;

/**
 * NCConnReq
 */
public class NCConnReq extends GatewayReq
{
    public String   utun_ip;
    public int      version = 3;
    public int      compress = 0;
    
    public String   username;
    public String   password;
    
    public NCConnReq(byte[] ticket, String username)
    {
        super(GatewayAgent.VPN_NC_ACCESS, false); // TLV request
        
        this.ticket_bin = ticket;
        this.username = username;
        msgid = GatewayBroker.SP_MSGID_PRD_NC_AUTH;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("NCConnReq[");
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    protected void buildTLV(SacMsg tlv)
    {
        tlv.putStr(username);
        tlv.putInt(version);
        tlv.putInt(compress);
        // Fields depend on version: 0 sends username, version and compress; 1 adds utun_ip; 2 or
        // more also adds password, so the default 3 sends all five.
        if (version > 0) 
        {
            tlv.putStr(utun_ip);
            if (version > 1)
                tlv.putStr(password);
        }
    }
}
