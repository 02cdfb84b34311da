/*
 * Holds single sign-on details tied to a service id: the entry id, type, URL, user name, domain,
 * password, code, submit text, source and lock value. parseItem builds one entry from a JSON
 * object, and parseList maps a whole JSON array through it.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPServiceSSOInfo implements Serializable
{
	private static final long serialVersionUID = -1776178410128671082L;
	
	public int                ssoid;
	public int                type;
	public int                svcid;
	public String             url;
	public String             username;          // 系统名
	public String             domain;            // 域名
	public String             password;
	public String             code;
	public String             submit;
	public int                source;
	public int                lock;
	
	/**
	 * Returns an empty list for a null array. Any element that is not a JSON object, or whose
	 * parsing throws, is skipped silently. The result can then be shorter than the array, so
	 * indexes need not line up.
	 */
	public static List<SPServiceSSOInfo> parseList(JSONArray items)
	{
		List<SPServiceSSOInfo> ssoList = new ArrayList<SPServiceSSOInfo>();
		int count, i;
		if (null != items)
		{
			count = items.length();
			for (i=0; i<count; i++)
			{
				try
				{
					ssoList.add(parseItem(items.getJSONObject(i)));
				} catch (Exception e) { }
			}
		}
		return ssoList;
	}
	
	/**
	 * Missing keys give 0 or an empty string, never null. svcid is read from serviceid and lock
	 * from lock_yn.
	 */
	public static SPServiceSSOInfo parseItem(JSONObject item)
	{
		SPServiceSSOInfo sso = new SPServiceSSOInfo();
		sso.ssoid = item.optInt("id", 0);
		sso.type = item.optInt("type", 0);
		sso.svcid = item.optInt("serviceid", 0);
		sso.url = item.optString("url", "");
		sso.username = item.optString("username", "");
		sso.domain = item.optString("domain", "");
		sso.password = item.optString("password", "");
		sso.code = item.optString("code", "");
		sso.submit = item.optString("submit", "");
		sso.source = item.optInt("source", 0);
		sso.lock = item.optInt("lock_yn", 0);
		return sso;
	}
}
