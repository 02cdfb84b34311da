/*
 * Turns gateway service descriptions in JSON into SPServiceInfo records. parseService reads the
 * fields and uses parseServiceIP to derive a hostname and an address range from the server name
 * and IP strings. It takes the port from the first entry that parseServicePort returns.
 * parseServicePort turns a port spec into sorted, merged SPPortRange values, and portListToString
 * writes such a list back as text. Every method is static and holds no state.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.comm.net.SPPortRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPServiceHostInfo;
import com.garvira.sportal.entry.SPServiceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GatewayMsgParser {
	public static SPServiceInfo parseService(JSONObject obj, boolean rdpOptimizeEnable) {
		SPServiceInfo si = new SPServiceInfo();
		si.id = obj.optInt("id");
		si.name = obj.optString("name");
		si.access = obj.optInt("accesstype");
		si.access_agent = obj.optInt("agent_type");
		// flag is 2 only for RDP services when the RDP optimization switch is on, and 0 otherwise.
		si.flag = rdpOptimizeEnable && SPServiceInfo.ACCESS_RDP == si.access ? 2 : 0;
		si.type = obj.optInt("servicetype");
		
		si.orig_servername = obj.optString("servername");
		si.orig_serverip = obj.optString("serverip");
		si.orig_typeport = obj.optString("typeport");

		si.path = obj.optString("path");
		
		// calc hostname, ip
		SPServiceHostInfo host = parseServiceIP(si.access, si.orig_servername, si.orig_serverip);
		si.hostname = host.hostname;
		// Prefers the IPv4 start address and falls back to the IPv6 start, passed through
		// SPStringUtil.opt.
		si.ipaddr = TextUtils.isEmpty(host.ipv4_start) ? SPStringUtil.opt(host.ipv6_start) : host.ipv4_start;
		
		List<SPPortRange> list = parseServicePort(obj.optString("port"));
		// Takes the start of the first range in the returned list, or 0 when the port field yields
		// no valid range.
		si.port = list.size() > 0 ? list.get(0).from : 0;
		return si;
	}
	
	public static SPServiceHostInfo parseServiceIP(int accessScheme, String servername, String serverip) {
		SPServiceHostInfo hi = new SPServiceHostInfo();
		hi.hostname = servername;
		// The literal any covers the full IPv4 and IPv6 address spaces.
		if ("any".equals(servername)) {
			hi.ipv4_start = "0.0.0.0";
			hi.ipv4_end = "255.255.255.255";
			hi.ipv6_start = "::";
			hi.ipv6_end = "ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff";
		} else {
			int pos = servername.indexOf('/');
			if (pos > 0 && SPServiceInfo.ACCESS_NC == accessScheme) {
				parseSubnet(hi, servername.substring(0, pos), servername.substring(pos + 1));
			} else {
				// servername
				pos = servername.indexOf('@');
				// Cuts the hostname at the first @; for example, web@x gives web.
				if (pos > 0) {
					hi.hostname = servername.substring(0, pos);
				}
				
				// serverip: take the first non-empty entry of the list
				String[] tmp = serverip.split("[;,\\|]");
				// Each entry is passed through SPStringUtil.opt. If none is non-empty, serverip
				// keeps the last value set in the loop, or its input when the split yields no
				// entries.
				for (int i = 0; null != tmp && i < tmp.length; ++i) {
					serverip = SPStringUtil.opt(tmp[i]);
					if (serverip.length() > 0) {
						break;
					}
				}
				pos = serverip.indexOf('-');
				if (pos > 0) {
					if (serverip.indexOf(':') > 0) {
						hi.ipv6_start = serverip.substring(0, pos);
						hi.ipv6_end = serverip.substring(pos + 1);
					} else {
						hi.ipv4_start = serverip.substring(0, pos);
						hi.ipv4_end = serverip.substring(pos + 1);
					}
				} else {
					pos = serverip.indexOf('/');
					if (pos > 0) {
						parseSubnet(hi, serverip.substring(0, pos), serverip.substring(pos + 1));
					} else {
						// A single address is both the start and the end of its range.
						if (serverip.indexOf(':') > 0) {
							hi.ipv6_start = serverip;
							hi.ipv6_end = serverip;
						} else {
							hi.ipv4_start = serverip;
							hi.ipv4_end = serverip;
						}
					}
				}
			}
		}
		return hi;
	}
	
	private static void parseSubnet(SPServiceHostInfo hi, String subnet, String mask) {
		// Only IPv4 subnets are handled; an IPv6 subnet leaves the address fields unset.
		if (subnet.indexOf(':') < 0) {
			hi.ipv4_start = subnet;
			// A bare prefix length such as 24 is first turned into a mask through lenToMask, while
			// a dotted mask is used as given.
			if (TextUtils.isDigitsOnly(mask)) {
				mask = SPIPUtil.lenToMask(SPStringUtil.parseInt(mask));
			}
			long start = SPIPUtil.ipToLong(subnet);
			long end = SPIPUtil.ipToLong(mask);
			// The bounds are computed from the numeric subnet and mask and replace the ipv4_start
			// set above.
			hi.ipv4_start = SPIPUtil.longToIP(SPIPUtil.getStartAddress(start, end));
			hi.ipv4_end = SPIPUtil.longToIP(SPIPUtil.getEndAddress(start, end));
		}
	}
	
	public static List<SPPortRange> parseServicePort(String typeport) {
		List<SPPortRange> portList = new ArrayList<SPPortRange>();
		
		// Matching is done on upper case, so any, Any or icmp anywhere in the spec short-circuits
		// to one PROTO_ANY range of 1-65535.
		String tmp = typeport.toUpperCase(Locale.ENGLISH);
		int pos = tmp.indexOf("ANY");
		if (pos >= 0 || tmp.indexOf("ICMP") >= 0) {
			portList.add(new SPPortRange(1, 65535, SPPortRange.PROTO_ANY));
			return portList;
		}
		
		// Groups are split on |. Each group is either proto:range with proto T, U or I, or a bare
		// port taken as TCP, as in T:80-90|U:53|443.
		String[] groups = tmp.split(Pattern.quote("|"));
		for (int i = 0; i < groups.length; ++i) {
			int xpos = groups[i].indexOf(':');
			if (xpos > 0) {
				String proto = groups[i].substring(0, xpos);
				String range = groups[i].substring(xpos + 1);
				if (proto.equalsIgnoreCase("I")) {
					portList.add(new SPPortRange(1, 65535, SPPortRange.PROTO_ICMP));
				} else {
					int from, to;
					// NA stands for the full range, 1-65535.
					if (range.equalsIgnoreCase("NA")) {
						from = 1; to = 65535;
					} else {
						pos = range.indexOf('-');
						if (pos > 0) {
							from = SPStringUtil.parseInt(range.substring(0, pos));
							to = SPStringUtil.parseInt(range.substring(pos + 1));
						} else {
							from = to = SPStringUtil.parseInt(range);
						}
					}
					// Ranges whose from isn't positive, or whose to is below from, are dropped. A
					// protocol letter other than T or U yields PROTO_ANY.
					if (from > 0 && to >= from) {
						int prototype = SPPortRange.PROTO_ANY;
						if (proto.equalsIgnoreCase("T")) {
							prototype = SPPortRange.PROTO_TCP;
						} else if (proto.equalsIgnoreCase("U")) {
							prototype = SPPortRange.PROTO_UDP;
						}
						portList.add(new SPPortRange(from, to, prototype));
					}
				}
			} else {
				int port = SPStringUtil.parseInt(groups[i]);
				if (port > 0) {
					portList.add(new SPPortRange(port, port, SPPortRange.PROTO_TCP));
				}
			}
		}
		
		// merge overlapping or adjacent ranges of the same protocol
		Collections.sort(portList);
		// After sorting, each live range absorbs every later range of the same protocol that
		// starts no more than one past its end. The absorbed range is zeroed so later passes skip
		// it; for example, T 80-90 and T 91-100 become T 80-100.
		for (int i = 0; i < portList.size(); ++i) {
			SPPortRange to = portList.get(i);
			if (to.to > 0) {
				for (int j = i + 1; j < portList.size(); ++j) {
					SPPortRange from = portList.get(j);
					if (from.proto == to.proto && from.to > 0 && to.to >= from.from - 1) {
						to.to = Math.max(to.to, from.to);
						from.to = from.from = 0;
					}
				}
			}
		}
		// Removes the zeroed ranges. Only absorbed ranges have to equal 0, because every kept
		// range has to >= from > 0.
		for (Iterator<SPPortRange> p = portList.iterator(); p.hasNext(); ) {
			SPPortRange x = p.next();
			if (x.to == 0) {
				p.remove();
			}
		}
		
		return portList;
	}
	
	public static String portListToString(List<SPPortRange> portList) {
		StringBuilder str = new StringBuilder();
		for (SPPortRange range : portList) {
			// Each range is written as proto:from-to followed by a semicolon, for example
			// tcp:80-100;. An unknown protocol prints any, and an empty list gives an empty
			// string.
			str.append(range.proto == SPPortRange.PROTO_TCP ? "tcp" : (range.proto == SPPortRange.PROTO_UDP ? "udp" : (range.proto == SPPortRange.PROTO_ICMP ? "icmp" : "any")))
				.append(":").append(range.from).append("-").append(range.to).append(";");
		}
		return str.toString();
	}
}
