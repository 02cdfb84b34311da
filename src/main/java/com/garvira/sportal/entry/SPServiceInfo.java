/*
 * Describes one service entry: its id and groups, access and service type codes, host, address,
 * port, path, and the original name, server and type-port strings. fromBrokerJSON builds an
 * instance from a broker JSON object. toJSON writes a subset of the fields back out, and toString
 * gives a one-line text form.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SPServiceInfo implements Serializable
{
	private static final long   serialVersionUID = 283393694616026951L;
	
	public static final int     ACCESS_PROXY     = 0;                   // 资源访问类型: 0=代理
	public static final int     ACCESS_NC        = 1;                   // 资源访问类型: 1=网络层
	public static final int     ACCESS_RDP       = 4;                   // 资源访问类型: 4=RDP
	public static final int     TYPE_HTTP        = 1;                   // 服务类型: 1=HTTP
	public static final int     TYPE_HTTPS       = 2;                   // 服务类型: 2=HTTPS
	public static final int     TYPE_FTP         = 3;                   // 服务类型: 3=FTP
	
	public int                  id               = 0;
	public int                  groupid          = 0;
	/**
	 * Filled by fromBrokerJSON from the comma-separated groupids field. It holds only positive
	 * ids, and when it is not empty its first element overrides groupid.
	 */
	public List<Integer>        groupids         = new ArrayList<Integer>();
	public String               name             = "";
	public int                  type             = TYPE_HTTP;
	public int                  access           = ACCESS_PROXY;
	public int                  access_agent     = 0;
	public int                  flag             = 0;
	/**
	 * True when the broker's hidden value is above zero.
	 */
	public boolean              hidden           = false;
	public String               hostname         = "";
	/**
	 * Taken from ipv4_start, or from ipv6_start when that is empty, so it may hold either address
	 * family.
	 */
	public String               ipaddr           = "";
	public int                  port             = 0;
	public String               path             = "";
	public String               orig_servername  = "";           /* 资源名称 */
	public String               orig_serverip    = "";           /* 资源主机 */
	public String               orig_typeport    = "";           /* 类型端口 */
	
	public SPServiceInfo()
	{}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ServiceInfo[id=").append(id);
		sb.append(",name=").append(name);
		sb.append(",type=").append(type);
		sb.append(",access=").append(access);
		sb.append(",access_agent=").append(access_agent);
		sb.append(",hostname='").append(hostname);
		sb.append(",ipaddr='").append(ipaddr);
		sb.append("',path='").append(path);
		sb.append(",port=").append(port).append("]");
		return sb.toString();
	}
	
	/**
	 * flag is always written as "0" whatever the field holds. id, type, access and access_agent
	 * are written as decimal strings. groupid, groupids, name, path and hidden are not written.
	 */
	public JSONObject toJSON()
	{
		JSONObject json_svc = new JSONObject();
		SPJSONUtil.put(json_svc, "id", String.valueOf(id));
		SPJSONUtil.put(json_svc, "type", String.valueOf(type));
		SPJSONUtil.put(json_svc, "access", String.valueOf(access));
		SPJSONUtil.put(json_svc, "access_agent", String.valueOf(access_agent));
		SPJSONUtil.put(json_svc, "flag", "0");
		SPJSONUtil.put(json_svc, "hostname", hostname);
		SPJSONUtil.put(json_svc, "ipaddr", ipaddr);
		SPJSONUtil.put(json_svc, "port", port);
		SPJSONUtil.put(json_svc, "orig_servername", orig_servername);
		SPJSONUtil.put(json_svc, "orig_serverip", orig_serverip);
		SPJSONUtil.put(json_svc, "orig_typeport", orig_typeport);
		return json_svc;
	}
	
	/**
	 * Missing keys get org.json's opt defaults: 0 for ints and an empty string for strings. The
	 * exception is type, which defaults to TYPE_HTTP.
	 */
	static public SPServiceInfo fromBrokerJSON(JSONObject json)
	{
		SPServiceInfo svc = new SPServiceInfo();
		svc.id = json.optInt("id");
		svc.groupid = json.optInt("groupid");
		String groupids = json.optString("groupids");
		// Example: groupids "7,0,3" keeps 7 and 3 and drops 0, since only positive ids are kept.
		// groupid then becomes 7, replacing the separate groupid value read just above.
		if (null != groupids && groupids.length() > 0)
		{
			String gidarr[] = groupids.split(",");
			for (String gid_str : gidarr)
			{
				int gid = SPStringUtil.parseInt(gid_str);
				if (gid > 0)
					svc.groupids.add(gid);
			}
			if (svc.groupids.size() > 0)
				svc.groupid = svc.groupids.get(0);
		}
		svc.name = json.optString("name");
		svc.access = json.optInt("access");
		svc.type = json.optInt("type", TYPE_HTTP);
		svc.flag = 0;
		svc.hostname = json.optString("hostname");
		svc.path = json.optString("path");
		svc.access_agent = json.optInt("access_agent");
		svc.hidden = json.optInt("hidden") > 0;
		svc.orig_servername = json.optString("orig_servername");
		svc.orig_serverip = json.optString("orig_serverip");
		svc.orig_typeport = json.optString("orig_typeport");
		
		svc.hostname = json.optString("hostname");
		// Address and port come from the start of the broker's range fields. ipv6_start is used
		// only when ipv4_start is empty, and port_start supplies the port.
		svc.ipaddr   = json.optString("ipv4_start");
		if (TextUtils.isEmpty(svc.ipaddr))
			svc.ipaddr = SPStringUtil.opt(json.optString("ipv6_start"));
		svc.port     = json.optInt("port_start");
		
		return svc;
	}
}
