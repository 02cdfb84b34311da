package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPJSONUtil;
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
        super(0x02000205);
        msgid = "sac_get_userdata";
    }
    
    @Override
    protected void buildJSON(JSONObject json)
    {
        // This is the same literal as LoginReq.CLIENT_VERSION.
        SPJSONUtil.put(json, "client_version", "sky.20170501");
        
        SPJSONUtil.put(json, "clientos", 91);
        SPJSONUtil.put(json, "serverip",  PortalSession.vpnHost());
        SPJSONUtil.put(json, "server_port",  PortalSession.vpnPort());
        SPJSONUtil.put(json, "antivirus", "1");
        
        // hb_list always holds exactly one entry, PortalSession.hwaddr.
        JSONArray json_hw = new JSONArray(); 
        json_hw.put(PortalSession.hwaddr);
        SPJSONUtil.put(json, "hb_list", json_hw);
    }
}
