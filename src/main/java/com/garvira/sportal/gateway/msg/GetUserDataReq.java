/*
 * Builds the JSON request that asks the gateway for user data. It adds the client version, the
 * session's VPN server address and port, and a one-element hb_list holding the device hardware
 * address; ticket and extras are added by GatewayReq.makeJSONString.
 */
package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.GatewayAgent;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GetUserDataReq
 */
public class GetUserDataReq extends GatewayReq
{
    public GetUserDataReq()
    {
        super(GatewayAgent.VPN_GET_USERDATA);
        msgid = GatewayBroker.SP_MSGID_SAC_GET_USERDATA;
    }
    
    @Override
    protected void buildJSON(JSONObject json)
    {
        SPJSONUtil.put(json, "client_version", LoginReq.CLIENT_VERSION);
        
        SPJSONUtil.put(json, "clientos", 91);
        SPJSONUtil.put(json, "serverip",  PortalSession.vpnHost());
        SPJSONUtil.put(json, "server_port",  PortalSession.vpnPort());
        SPJSONUtil.put(json, "antivirus", "1");
        
        JSONArray json_hw = new JSONArray(); 
        json_hw.put(PortalSession.hwaddr);
        SPJSONUtil.put(json, "hb_list", json_hw);
    }
}
