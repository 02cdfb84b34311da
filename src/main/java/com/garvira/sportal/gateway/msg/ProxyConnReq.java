/*
 * Builds the binary TLV request for proxy access to one service. build writes the session ticket
 * first, since ticket_bin is never set here, then buildTLV appends the username, flags, service
 * id, server and counters in a fixed order.
 */
package com.garvira.sportal.gateway.msg;

import com.garvira.sportal.gateway.GatewayAgent;
import com.garvira.sportal.gateway.GatewayBroker;

/**
 * ProxyConnReq
 */
public class ProxyConnReq extends GatewayReq
{ 
    public int      version = 0;
    public int      compress= 0;
    public int      extflag = 0;
    
    public String   svr_name;
    public String   svr_ip;
    public int      svr_port;
    public int      count = 0;
    public String   username;
    
    public int      svcid;
    
    public ProxyConnReq()
    {
        super(GatewayAgent.VPN_PROXY_ACCESS, false); // TLV request
        
        msgid = GatewayBroker.SP_MSGID_PRD_PROXY_AUTH;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ProxyConnReq[svcid=").append(svcid);
        sb.append(",svr=").append(svr_name).append("/").append(svr_ip).append(":").append(svr_port);
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    protected void buildTLV(SacMsg tlv)
    {
        tlv.putStr(username);
        tlv.putInt(version);  
        tlv.putInt(extflag);  
        tlv.putInt(svcid);  
        tlv.putStr(svr_name);  
        tlv.putStr(svr_ip);  
        // The port goes out as a string with a T: prefix, so 8080 becomes "T:8080" and is padded
        // like any other string.
        tlv.putStr("T:" + svr_port);
        tlv.putInt(compress);
        tlv.putInt(count);
    }
}
