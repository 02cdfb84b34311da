/*
 * Wraps an already-built login JSON string and sets its Renew key to 1. Because makeJSONString is
 * overridden, that string is sent unchanged as the body, with no ticket, extras or VPN keys merged
 * in.
 */
package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.gateway.GatewayAgent;
import com.garvira.sportal.gateway.GatewayBroker;

import org.json.JSONObject;

/**
 * LoginRenewReq
 */
public class LoginRenewReq extends GatewayReq
{
    public SPAuthServerInfo authsvr;
    
    public String jsonstr;
    
    public LoginRenewReq(String jsonstr)
    {
        super(GatewayAgent.VPN_LOGIN);
        msgid = GatewayBroker.SP_MSGID_SAC_AUTH;
        
        try
        {
            JSONObject json = new JSONObject(jsonstr);
            
            SPJSONUtil.put(json, "Renew", 1);
            this.jsonstr = json.toString();
        }
        catch(Exception ex)
        {
            // Input that does not parse as JSON is kept as given, without the Renew flag.
            this.jsonstr = jsonstr;
        }
    }
    
    @Override
    public String makeJSONString()
    {
        return jsonstr;
    }
}
