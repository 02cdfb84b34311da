/*
 * Holds a user's login result from the broker: ids, name, the ticket as text and bytes, auth
 * server info and auth type. It also holds the reset permission, extra values, the login JSON and
 * an access token. fromBrokerJSON fills an instance, copyFrom overwrites one from another, and
 * getExtra reads the optional extra object.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class SPUserInfo implements Serializable
{
	private static final long serialVersionUID = -7432749441911851916L;
	
	public static final int   TICKET_LEN       = 32;
	
	public SPAuthServerInfo   authsvr          = new SPAuthServerInfo();
	/**
	 * Starts as TICKET_LEN zero bytes. fromBrokerJSON replaces the array with whatever
	 * ticketToBytes returns.
	 */
	public byte               ticket[]         = new byte[TICKET_LEN];
	public String             ticketstr        = "";
	public int                uid              = 0;
	public String             username         = "";
	public String             password         = "";
	public int                eid              = 0;
	public int                authType         = 0;
	public boolean            passwResetable   = true;       /* 客户端可修改密码,默认true */
	public JSONObject         extra            = null;
	public String             authJStr         = "";         /* 提交认证时登录json串 */
	/**
	 * Null until fromBrokerJSON, which stores an empty string when the key is absent.
	 */
	public String             access_token     = null;
	
	public SPUserInfo()
	{}
	
	/**
	 * authType is copied from the sub_type of the parsed next_auth info, so that must be parsed
	 * first. passwResetable is true only when pass_resetable is above zero. A missing key
	 * therefore gives false, even though the field defaults to true.
	 */
	static public SPUserInfo fromBrokerJSON(JSONObject json)
	{
		SPUserInfo user  = new SPUserInfo();
		user.uid         = json.optInt("uid");
		user.eid         = json.optInt("eid");
		user.username    = json.optString("username");
		user.ticketstr   = json.optString("ticket");
		user.ticket      = SPStringUtil.ticketToBytes(user.ticketstr);
		user.extra       = json.optJSONObject("extra");
		user.authsvr     = SPAuthServerInfo.fromBrokerJSON(json.optJSONObject("next_auth"));
		user.authType    = user.authsvr.sub_type;
		user.authJStr    = json.optString("login_json");
		user.passwResetable = (json.optInt("pass_resetable") > 0);
		user.access_token = json.optString("access_token", "");
		return user;
	}
	
	/**
	 * authsvr and extra are shared, not cloned. The ticket bytes are copied into this instance's
	 * existing array, so other.ticket must hold at least ticket.length bytes. password keeps its
	 * current value.
	 */
	public void copyFrom(SPUserInfo other)
	{
		uid         = other.uid;
		eid         = other.eid;
		username    = other.username;
		authsvr     = other.authsvr;
		System.arraycopy(other.ticket, 0, ticket, 0, ticket.length);
		ticketstr   = other.ticketstr;
		extra       = other.extra;
		authsvr     = other.authsvr;
		authType    = other.authType;
		passwResetable = other.passwResetable;
		authJStr    = other.authJStr;
		access_token = other.access_token;
	}
	
	/**
	 * Returns an empty string when extra is null or lacks the key.
	 */
	public String getExtra(String kname)
	{
		return (null != extra) ? extra.optString(kname, "") : "";
	}
}
