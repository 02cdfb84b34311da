/*
 * Wraps a REST response. parse loads a JSON object into a lite bundle and lifts status and message
 * into public fields. The other keys stay readable through getFieldStr and getFieldInt, and
 * subclasses react through onParsed.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

public class SPRESTRsp implements Serializable
{
	private static final long       serialVersionUID = -8621201419075679773L;
	
	public int                      status           = 200;
	public String                   message          = "";
	protected SPLiteBundle          data             = new SPLiteBundle();
	
	public SPRESTRsp()
	{}
	
	/**
	 * status and message are removed from the bundle after being copied, so field lookups see only
	 * the rest of the payload. onParsed runs last, once the bundle holds its final content.
	 */
	public void parse(JSONObject json)
	{
		data.fromJSON(json);
		status = data.getInt("status");
		message = data.getStr("message");
		data.remove("status");
		data.remove("message");
		onParsed();
	}
	
	public String getFieldStr(String name)
	{
		return data.getStr(name);
	}
	
	public int getFieldInt(String name)
	{
		return data.getInt(name);
	}
	
	protected void onParsed()
	{}
}
