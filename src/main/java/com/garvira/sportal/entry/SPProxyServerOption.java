/*
 * Holds proxy server settings: an authentication switch with a user name and password, plus five
 * no_ flags. The values are loaded from a Properties set, and initialize resets them to their
 * defaults. toJSON writes them out with each boolean as the string "1" or "0".
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import java.util.Properties;

import org.json.JSONObject;

public class SPProxyServerOption
{
	public boolean            authen       = false;
	public String             authen_user  = "";
	public String             authen_pass  = "";
	public boolean            no_bypass    = false;
	public boolean            no_hook      = false;
	public boolean            no_http      = false;
	public boolean            no_socks4    = false;
	public boolean            no_socks5    = false;
	
	/**
	 * Restores every field to its default and returns the same instance, so the call can be
	 * chained onto a constructor.
	 */
	public SPProxyServerOption initialize()
	{
		authen       = false;
		authen_user  = "";
		authen_pass  = "";
		no_bypass    = false;
		no_hook      = false;
		no_http      = false;
		no_socks4    = false;
		no_socks5    = false;
		return this;
	}
	
	/**
	 * Each boolean is true only when its property, after trimming, is exactly "1". A missing key
	 * falls back to "0", and values like "true" or "yes" also read as false. User and password are
	 * taken as stored, without trimming.
	 */
	public void fromProperties(Properties props)
	{
		authen       = (props.getProperty("proxy_authen_enable", "0").trim().equals("1"));
		authen_user  = props.getProperty("proxy_authen_user", "");
		authen_pass  = props.getProperty("proxy_authen_pass", "");
		no_bypass    = (props.getProperty("proxy_no_bypass", "0").trim().equals("1"));
		no_hook      = (props.getProperty("proxy_no_hook", "0").trim().equals("1"));
		no_http      = (props.getProperty("proxy_no_http", "0").trim().equals("1"));
		no_socks4    = (props.getProperty("proxy_no_socks4", "0").trim().equals("1"));
		no_socks5    = (props.getProperty("proxy_no_socks5", "0").trim().equals("1"));
	}
	
	/**
	 * The JSON keys drop the proxy_ prefix that fromProperties reads. For example, proxy_no_http
	 * is written as no_http.
	 */
	public JSONObject toJSON()
	{
		JSONObject   json = new JSONObject();
		SPJSONUtil.put(json, "authen_enable", authen ? "1" : "0");
		SPJSONUtil.put(json, "authen_user", authen_user);
		SPJSONUtil.put(json, "authen_pass", authen_pass);
		SPJSONUtil.put(json, "no_bypass", no_bypass ? "1" : "0");
		SPJSONUtil.put(json, "no_hook", no_hook ? "1" : "0");
		SPJSONUtil.put(json, "no_http", no_http ? "1" : "0");
		SPJSONUtil.put(json, "no_socks4", no_socks4 ? "1" : "0");
		SPJSONUtil.put(json, "no_socks5", no_socks5 ? "1" : "0");
		return json;
	}
}
