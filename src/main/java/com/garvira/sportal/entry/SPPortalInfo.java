/*
 * Portal configuration parsed from a broker JSON object: feature flags, the password policy, the
 * smx* certificate settings, VPN address options and the list of authentication servers.
 * fromBrokerJSON fills a default-initialized instance and builds each server through
 * SPAuthServerInfo.fromBrokerJSON. getAuthServerByID and getAuthServerByName then search that
 * list. terminalMask converts a terminal-type bit set into a different bit layout.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于描述Portal配置信息
 * 
 *
 */
public class SPPortalInfo implements Serializable {
    private static final long serialVersionUID = 9063181632020214895L;
    
    public List<SPAuthServerInfo> authList; //描述认证服务器配置列表
    public boolean canUserRegist;           //是否允许用户自注册
    public boolean antivirus;               //是否启用防病毒扫描
    public boolean retrievePassw;           //是否允许用户密码找回
    public int showAuthen;                  //是否限制客户端类型
    public int carrierTypes;                //客户端网络类型
    public SPPasswordPolicy passwPolicy;    //密码策略配置
    public int certPolicy;                  //证书检测策略

    public int smxAlgID;                    //国密算法ID
    public String smxAlgCipher;             //国密算法对称密钥
    public String smxContainer;             //国密算法SDF证书容器
    public String smxApp;                   //国密算法SDF证书应用
    public boolean smxCertEnable;           //是否启用国密专用证书

    public boolean vpnIPFixed;  // VPN IP地址固定
    public String vpnIPAddr; // VPN IP地址池
    public int vpnPortEx;       //VPN高级端口
    
    /**
     * showAuthen and certPolicy are not set here and start at Java's 0.
     */
    public SPPortalInfo () {
        this.antivirus = false;
        this.retrievePassw = false;
        this.carrierTypes = 0;
        this.canUserRegist = false;
        this.authList = new ArrayList<SPAuthServerInfo>();
        this.passwPolicy = new SPPasswordPolicy();

        this.smxAlgID = 0;
        this.smxAlgCipher = "";
        this.smxContainer = "";
        this.smxApp = "";
        this.smxCertEnable = false;

        this.vpnIPFixed = false;
        this.vpnIPAddr = "";
        this.vpnPortEx = 0;
    }
    
    /**
     * Zero means all types and returns 0xFFFF. Otherwise, input bits 0 to 3 map to 0x01, 0x08,
     * 0x04 and 0x02 in that order, any of bits 4 to 7 adds 0x100, and higher bits are ignored.
     * Example: 0x06 sets 0x08 and 0x04, giving 0x0C, and 0x21 gives 0x101.
     */
    public static int terminalMask(int terminalTypes) {
        // 全部启用
        if (terminalTypes == 0) {
            return 0xFFFF;
        }
        
        // PC端
        int mask = 0;
        if ((terminalTypes & 0x01) == 0x01) {
            mask |= 0x01;
        }
        // 手机端
        if (((terminalTypes >> 1) & 0x01) == 0x01) {
            mask |= 0x08;
        }
        // 平板电脑
        if (((terminalTypes >> 2) & 0x01) == 0x01) {
            mask |= 0x04;
        }
        // 应用桌面
        if (((terminalTypes >> 3) & 0x01 )== 0x01) {
            mask |= 0x02;
        }
        // Cloud-APP
        if ((terminalTypes & 0x00f0) > 0) {
            mask |= 0x100;
        }
        return mask;
    }
    
    public static SPPortalInfo fromBrokerJSON(JSONObject json) {
        SPPortalInfo portal = new SPPortalInfo();
        // These flags are true for any value above 0, whereas vpn_ip_fixed below is true only for
        // exactly 1.
        portal.antivirus = json.optInt("antivirus") > 0;
        portal.showAuthen = json.optInt("show_authen");
        portal.certPolicy = json.optInt("cert_policy");
        portal.carrierTypes = json.optInt("carrier_option");
        portal.canUserRegist = json.optInt("registable") > 0;
        portal.retrievePassw = json.optInt("retrievable") > 0;
        // A missing password_policy passes null, which yields the default policy.
        portal.passwPolicy = SPPasswordPolicy.fromBrokerRsp(json.optJSONObject("password_policy"));
        
        portal.smxAlgID = json.optInt("sslsmx_alg_id");
        portal.smxAlgCipher = json.optString("sslsmx_alg_cipher");
        portal.smxContainer = json.optString("sslsmx_container");
        portal.smxApp = json.optString("sslsmx_app");
        portal.smxCertEnable = json.optInt("sslsmx_cert_enable") > 0;
        
        portal.vpnPortEx = json.optInt("vpn_port_ext", 0);
        portal.vpnIPFixed = json.optInt("vpn_ip_fixed", 0) == 1;
        portal.vpnIPAddr = json.optString("vpn_ipaddr", "");
        
        JSONArray authsvrs = json.optJSONArray("authsvrs");
        if (null != authsvrs) {
            for (int i = 0; i < authsvrs.length(); i++) {
                // An element that is not an object passes null and adds a server with default
                // fields and id 0.
                portal.authList.add(SPAuthServerInfo.fromBrokerJSON(authsvrs.optJSONObject(i)));
            }
        }
        return portal;
    }
    
    /**
     * Returns the first server whose id matches, or null; later entries with the same id are never
     * returned.
     */
    public SPAuthServerInfo getAuthServerByID (int auth_id) {
        for (SPAuthServerInfo auth : authList) {
            if (auth.id == auth_id) {
                return auth;
            }
        }
        return null;
    }
    
    public SPAuthServerInfo getAuthServerByName (String auth_name) {
        // After SPStringUtil.opt, an empty name returns null without searching; otherwise the
        // first exact, case-sensitive match wins.
        auth_name = SPStringUtil.opt(auth_name);
        if (auth_name.length() > 0) {
            for (SPAuthServerInfo auth : authList) {
                if (auth_name.equals(auth.name)) {
                    return auth;
                }
            }
        }
        return null;
    }
}
