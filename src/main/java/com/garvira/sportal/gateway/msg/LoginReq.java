/*
 * Builds the login request JSON: credentials, auth server ids, fixed access values, the renew flag
 * and a DeviceInfo object. buildJSON runs inside GatewayReq.makeJSONString when the request goes
 * through build. makeLoginJSon assembles the same body on its own from explicit arguments and an
 * explicit ticket. devInfo is static and takes its context and extras as arguments.
 */
package com.garvira.sportal.gateway.msg;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.gateway.GatewayAgent;
import com.garvira.sportal.gateway.GatewayBroker;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LoginReq
 */
public class LoginReq extends GatewayReq
{
    public static final String CLIENT_VERSION = "sky.20170501";
    public SPAuthServerInfo authsvr = null;
    
    public String emark = "";
    public String username = "";
    public String password = "";
    public String cert = "";
    /**
     * Hides GatewayReq.vpn_host; buildJSON sends this field as HostName, and setVPN does not set
     * it.
     */
    public String vpn_host;
    public int     qrcode = 0;
    
    public int     renew = 0;
    
    /** BYOD extra data, deviceKey */
    public static final String BYOD_DEVICE_KEY = "extra_byod_devicekey";
    /** BYOD extra data, complianceurl */
    public static final String BYOD_VERIFY_URL = "extra_byod_complianceurl";
    
    public LoginReq()
    {
        super(GatewayAgent.VPN_LOGIN);
        msgid = GatewayBroker.SP_MSGID_SAC_AUTH;
    }
    
    @Override
    protected void buildJSON(JSONObject json)
    {
        SPJSONUtil.put(json, "client_version", CLIENT_VERSION);
        
        // Without an auth server the ids default to 1 and 1, with sub type 0.
        if (null != authsvr)
        {
            SPJSONUtil.put(json, "AuthID", authsvr.id);
            SPJSONUtil.put(json, "SubAuthID", authsvr.sub_id);
            SPJSONUtil.put(json, "SubAuthType", authsvr.sub_type);
        }
        else
        {
            SPJSONUtil.put(json, "AuthID", 1);
            SPJSONUtil.put(json, "SubAuthID", 1);
            SPJSONUtil.put(json, "SubAuthType", 0);
        }
        
        SPJSONUtil.put(json, "emark", emark);
        SPJSONUtil.put(json, "UserType", 2);
        
        SPJSONUtil.put(json, "UserName", username);
        SPJSONUtil.put(json, "Password", password);
        SPJSONUtil.put(json, "CertPath", cert);
        
        SPJSONUtil.put(json, "ClientIP", "");
        SPJSONUtil.put(json, "ClientInf", "");
        SPJSONUtil.put(json, "NeedQr", qrcode);
        
        SPJSONUtil.put(json, "AccessMethod", 20);
        SPJSONUtil.put(json, "AccessType", 2);

        SPJSONUtil.put(json, "ClientDesc", "Android");
        SPJSONUtil.put(json, "HostName", vpn_host);
        
        SPJSONUtil.put(json, "Renew", renew);

        // The request's own extras feed the BYOD checks; the same extras were already merged at
        // the top level before buildJSON ran.
        SPJSONUtil.put(json, "DeviceInfo", devInfo(null, data));
    }
    
    public static JSONObject devInfo(Context context, SPLiteBundle extras)
    {
        Map<String,String> devinfo = SPDeviceUtil.getDeviceInfo(context);
        if (null != extras)
        {
            // The BYOD key replaces devid only when it is non-empty and differs. For example,
            // devid A with key B gives devid B and sslvpn_devid A, while key A changes nothing.
            if (!TextUtils.isEmpty(extras.getStr(BYOD_DEVICE_KEY)) && !extras.getStr(BYOD_DEVICE_KEY).equals(devinfo.get("devid")))
            {
                devinfo.put("sslvpn_devid", devinfo.get("devid"));
                devinfo.put("devid", extras.getStr(BYOD_DEVICE_KEY));
            }
            if (!TextUtils.isEmpty(extras.getStr(BYOD_VERIFY_URL)))
                devinfo.put("compliance_url", extras.getStr(BYOD_VERIFY_URL));
        }
        
        JSONObject json = SPJSONUtil.mapToObject(devinfo);
        // Active device admins are listed only for this OEM build, falling back to the application
        // context when none is given; otherwise admins is an empty array, so the key is present in
        // both cases.
        if (SPOEM.isOEM_MPolicyZJ())
        {
            if (null == context)
                context = SPApplication.appContext();
            JSONArray admins = SPSystemUtil.getActiveAdmins(context);
            SPJSONUtil.put(json, "admins", admins);
        }
        else
            SPJSONUtil.put(json, "admins", new JSONArray());
        return json;
    }
    
    public static String makeLoginJSon(int as_id, int as_subid, int as_subtype,
            String username, String password, String vpn_host, boolean renew, String ticket, SPLiteBundle extras)
    {
        LoginReq req = new LoginReq();
        req.putExtra(extras);
        
        req.authsvr = new SPAuthServerInfo();
        req.authsvr.id = as_id;
        req.authsvr.sub_id = as_subid;
        req.authsvr.sub_type = as_subtype;
        
        // The certificate sub type sends empty credentials whatever the caller passed.
        if (as_subtype != SPAuthServerInfo.AUTH_TYPE_CERT)
        {
            req.username = username;
            req.password = password;
        }
       else
       {
           req.username = "";
           req.password = "";
       }
        
        req.vpn_host = vpn_host;
        req.renew = renew ? 1 : 0;
        
        // Mirrors makeJSONString but without the session ticket fallback or any VPN and broker
        // keys.
        JSONObject json = new JSONObject();
        req.data.toJSON(json);
        req.buildJSON(json);
        
        // A non-empty ticket is written under both ticket and Ticket; an empty result adds
        // neither.
        ticket = SPStringUtil.opt(ticket);
        if (ticket.length() > 0)
        {
            SPJSONUtil.put(json, "ticket", ticket);
            SPJSONUtil.put(json, "Ticket", ticket);
        }
        
        return json.toString();
    }
}
