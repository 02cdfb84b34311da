/*
 * Tracks the state of a tunnel connection: gateway host and port, assigned IPv4 and IPv6
 * addresses, MTU, a state code, a time value, DNS servers, routes and byte counters. clone gives
 * an independent copy, and clear resets everything to defaults. toJSON renders a report with state
 * names and a formatted time. Only the two byte counters are atomic; the other fields are plain.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPTunStatus
{
	public String        vpn_host  = "";
	public int           vpn_port  = 443;
	public String        ipv4      = "";
	public String        ipv6      = "";
	public int           mtu       = SPNCIFConfigInfo.MTU;
	public int           status    = 0;           /* 0=未连接, 1=连接中, 2=已连接, 3=错误 */
	/**
	 * Milliseconds since the epoch, as toJSON formats it through a Date.
	 */
	public long          ctime     = 0;
	public List<String>  dns       = new ArrayList<String>();
	public List<String>  routes    = new ArrayList<String>();
	public boolean       routeAuto = true;
	public AtomicLong    bytesUp   = new AtomicLong(0L);
	public AtomicLong    bytesDown = new AtomicLong(0L);
	
	public SPTunStatus()
	{}
	
	/**
	 * Lists are copied into fresh lists and counter values into fresh AtomicLongs. Later changes
	 * to the original do not show in the copy. Strings are shared, since they cannot change.
	 */
	@Override
	public SPTunStatus clone()
	{
		SPTunStatus copy = new SPTunStatus();
		copy.vpn_host = vpn_host;
		copy.vpn_port = vpn_port;
		copy.ipv4 = ipv4;
		copy.ipv6 = ipv6;
		copy.mtu = mtu;
		copy.status = status;
		copy.ctime = ctime;
		copy.dns.addAll(dns);
		copy.routes.addAll(routes);
		copy.routeAuto = routeAuto;
		copy.bytesUp.set(bytesUp.get());
		copy.bytesDown.set(bytesDown.get());
		return copy;
	}
	
	/**
	 * Resets to the same values as the field initializers but reuses the existing list and counter
	 * objects. Any holder of those references sees them emptied.
	 */
	public void clear()
	{
		vpn_host  = "";
		vpn_port  = 443;
		ipv4      = "";
		ipv6      = "";
		mtu       = SPNCIFConfigInfo.MTU;
		status    = 0;
		ctime     = 0;
		dns.clear();
		routes.clear();
		routeAuto = true;
		bytesUp.set(0L);
		bytesDown.set(0L);
	}
	
	/**
	 * True for state 0, state 3 or any unknown code. False only while connecting (1) or connected
	 * (2).
	 */
	public boolean isStoped()
	{
		return ((status != 1) && (status != 2));
	}
	
	/**
	 * vpn_port and mtu go through putStr, and the addresses are written under utun_ keys. Any
	 * state code outside 0 to 3 is reported as disconnected.
	 */
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		SPJSONUtil.put(json, "vpn_host", vpn_host);
		SPJSONUtil.putStr(json, "vpn_port", vpn_port);
		SPJSONUtil.put(json, "utun_ipv4", ipv4);
		SPJSONUtil.put(json, "utun_ipv6", ipv6);
		SPJSONUtil.putStr(json, "mtu", mtu);
		switch (status)
		{
			case 0:
				SPJSONUtil.put(json, "status", "disconnected");
				break;
			case 1:
				SPJSONUtil.put(json, "status", "connecting");
				break;
			case 2:
				SPJSONUtil.put(json, "status", "connected");
				break;
			case 3:
				SPJSONUtil.put(json, "status", "error");
				break;
			default:
				SPJSONUtil.put(json, "status", "disconnected");
				break;
		}
		SPJSONUtil.putStr(json, "mtu", mtu);
		// Formatted with millisecond precision, using the device's default time zone and locale.
		SPJSONUtil.put(json, "ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(ctime)));
		JSONArray jdns = new JSONArray();
		for (String item : dns)
		{
			jdns.put(item);
		}
		SPJSONUtil.put(json, "dns", jdns);
		JSONArray jroutes = new JSONArray();
		for (String item : routes)
		{
			jroutes.put(item);
		}
		SPJSONUtil.put(json, "routes", jroutes);
		// route_auto is written as YES or NO, and the counters as decimal strings.
		SPJSONUtil.put(json, "route_auto", routeAuto ? "YES" : "NO");
		SPJSONUtil.put(json, "bytes_up", String.valueOf(bytesUp.get()));
		SPJSONUtil.put(json, "bytes_down", String.valueOf(bytesDown.get()));
		return json;
	}
}
