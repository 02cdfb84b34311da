/*
 * Builds the JSON request that binds the host. It reports hostcheck_result 0 and a one-element
 * hb_list with the device hardware address; ticket and extras are added by
 * GatewayReq.makeJSONString.
 */
package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.GatewayAgent;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PutHostBind
 */
public class PutHostBind extends GatewayReq
{
    public PutHostBind()
    {
        super(GatewayAgent.VPN_PUT_HOSTBIND);
        msgid = GatewayBroker.SP_MSGID_SAC_BIND_HOST;
    }
    
    @Override
    protected void buildJSON(JSONObject json)
    {
        SPJSONUtil.put(json, "hostcheck_result", 0);
        
        JSONArray json_hw = new JSONArray(); json_hw.put(PortalSession.hwaddr);
        SPJSONUtil.put(json, "hb_list", json_hw);
    }
}
