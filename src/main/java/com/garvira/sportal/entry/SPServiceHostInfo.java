/*
 * Serializable record of a host name with IPv4 and IPv6 start and end strings. Every field starts
 * as null, since none has a default.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

public class SPServiceHostInfo implements Serializable
{
	private static final long serialVersionUID = 3139268873416745096L;
	
	public String             hostname;
	public String             ipv4_start;
	public String             ipv4_end;
	public String             ipv6_start;
	public String             ipv6_end;
	
	public SPServiceHostInfo()
	{}
}
