/*
 * Collects per-user session data from the broker: identity, gateway and protocol versions, a
 * binding flag, tunnel options and the user policy. It also holds a host-to-IP list and the
 * services, split by access type. fromBrokerJSON builds an instance, and addIPHost keeps the host
 * list free of repeated names.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPUserDataInfo implements Serializable
{
	private static final long    serialVersionUID = 5947365848437806608L;
	
	public String                vpn_ip           = "";                // 网关分配的IP地址 (字串格式)
	public String                gateway_version  = "";                // 网关版本串
	public String                userpass         = "";                // 当前登录的密码
	// 客户端绑定
	public int                   needsBind        = 0;                 // 0=无需绑定, 1=需要绑定
	public String                machineid        = "";                // 本机机器ID
	// 连接配置 
	public int                   compress         = 0;
	public long                  deviceTime       = 0;
	public int                   eid              = 0;                 // 扩展组织ID
	public int                   uid              = 0;                 // 用户ID
	public String                username         = "";                // 用户名
	public String                userDomain       = "";                // 用户域
	public int                   userExpires      = 0;                 // 用户时效
	// rdp 优化
	public int                   rdpOptimize      = 0;                 // rdp优化
	
	/**
	 * Set from tunnel_block_tlv: true unless that value is exactly 1, so a missing key leaves it
	 * true.
	 */
	public boolean               noBlockHeaderEnabled = true;             // 客户端默认打开
	public String                smxAlgCipher     = "";                // 国密算法加密组件
	
	public SPUserPolicy          policy           = new SPUserPolicy();
	
	public SPAppInfo             pkg_appinfo      = null;
	/**
	 * Each entry pairs an IP with a host name, and addIPHost keeps the host names unique, ignoring
	 * case.
	 */
	public List<IPHost>          iphosts          = new ArrayList<IPHost>();
	public List<SPLoadItem>      loads            = new ArrayList<SPLoadItem>();
	/**
	 * Every service whose access is not ACCESS_NC lands here, including RDP ones. ACCESS_NC
	 * services go to ncSvcList instead.
	 */
	public List<SPServiceInfo>   proxySvcList     = new ArrayList<SPServiceInfo>();
	public List<SPServiceInfo>   ncSvcList        = new ArrayList<SPServiceInfo>();
	public String                proto_version    = "";
	
	public SPUserDataInfo()
	{}
	
	/**
	 * Ignores an empty host, an empty IP and the IP 0.0.0.0. If the host is already listed,
	 * comparing without case, the first IP stays and the new one is dropped. For example, adding
	 * WEB and then web keeps only WEB's address. The IPHost constructor takes the IP first.
	 */
	public void addIPHost(String hostname, String ip)
	{
		if (TextUtils.isEmpty(hostname) || TextUtils.isEmpty(ip) || ip.equals("0.0.0.0"))
			return;
		boolean needAdd = true;
		for (final IPHost iphost : iphosts)
		{
			if (iphost.host.equalsIgnoreCase(hostname))
			{
				needAdd = false;
				break;
			}
		}
		if (needAdd)
		{
			iphosts.add(new IPHost(ip, hostname));
		}
	}
	
	/**
	 * Missing keys give 0 or empty strings. The policy is parsed from the same top-level object.
	 */
	static public SPUserDataInfo fromBrokerJSON(JSONObject json)
	{
		SPUserDataInfo userdata = new SPUserDataInfo();
		userdata.needsBind = json.optInt("hostbind_needs");
		userdata.eid = json.optInt("eid");
		userdata.uid = json.optInt("uid");
		userdata.userDomain = json.optString("domain");
		userdata.username = json.optString("username");
		userdata.gateway_version = json.optString("gateway_version", "");
		userdata.proto_version = json.optString("proto_version", "");
		userdata.compress = json.optInt("compress");
		userdata.rdpOptimize = json.optInt("rdp_optimize");
		userdata.noBlockHeaderEnabled = 1 != json.optInt("tunnel_block_tlv");
		userdata.smxAlgCipher = json.optString("sslsmx_alg_cipher");
		
		userdata.policy = SPUserPolicy.fromBrokerJSON(json);
		
		// each entry is "<ip> <hostname>"
		JSONArray iphosts = json.optJSONArray("iphosts");
		for (int i=0; (null != iphosts) && (i < iphosts.length()); i++)
		{
			try
			{
				// Entries are split on single spaces. An entry with no second part throws on
				// host[1] and is skipped by the catch. With a doubled space the second token is
				// empty, and addIPHost drops it.
				String[] host = iphosts.optString(i).split(" ");
				userdata.addIPHost(host[1], host[0]);
			} catch (Exception e)
			{ }
		}
		
		JSONArray services = json.optJSONArray("services");
		SPServiceInfo svc; 
		for (int i=0; (null != services) && (i<services.length()); i++)
		{
			svc = SPServiceInfo.fromBrokerJSON(services.optJSONObject(i));
			// Each service is sorted into one of the two lists by its access code alone.
			if (svc.access == SPServiceInfo.ACCESS_NC)
				userdata.ncSvcList.add(svc);
			else
				userdata.proxySvcList.add(svc);
		}
		
		return userdata;
	}
}
