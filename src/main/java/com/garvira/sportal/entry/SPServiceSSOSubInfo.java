/*
 * Holds a sub-account and its password, linked to a single sign-on entry by ssoid. Entries are
 * parsed from broker JSON one object at a time or as a list.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPServiceSSOSubInfo implements Serializable
{
	private static final long serialVersionUID = -6547345532103328081L;
	
	public int                subid;
	public int                ssoid;
	public String             account;           // 子账号
	public String             password;          // 密码
	
	/**
	 * A null array gives an empty list. Elements that are not JSON objects are dropped without
	 * error, so positions in the result can shift.
	 */
	public static List<SPServiceSSOSubInfo> parseList(JSONArray items)
	{
		List<SPServiceSSOSubInfo> ssoList = new ArrayList<SPServiceSSOSubInfo>();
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
	 * account is read from the subaccount key, and absent keys give 0 or an empty string.
	 */
	public static SPServiceSSOSubInfo parseItem(JSONObject item)
	{
		SPServiceSSOSubInfo sso = new SPServiceSSOSubInfo();
		sso.subid = item.optInt("id", 0);
		sso.ssoid = item.optInt("ssoid", 0);
		sso.account = item.optString("subaccount", "");
		sso.password = item.optString("password", "");
		return sso;
	}
}
