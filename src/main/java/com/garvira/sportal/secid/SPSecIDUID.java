/*
 * Identifies an account by username, server host and port, and builds the string key used to index
 * sessions. Password, offline OTP and gesture flags are runtime-only: they are not part of the
 * key, clone, compareTo or JSON.
 */
package com.garvira.sportal.secid;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;

import java.io.Serializable;

import org.json.JSONObject;

/***
 * 用户帐号信息
 */
public class SPSecIDUID implements Comparable<SPSecIDUID>, Serializable
{
	private static final long serialVersionUID = -3921280537275948407L;
	public String svr_host;
	public int	  svr_port;
	public String username;
	//用户密码，运行时，不保存此值
	public String upass;
	//离线OTP, 不保存此值
    public boolean otp_offline = false;
    public boolean gesture_enable = false;
    public long offset_time = 0L;

    public SPSecIDUID() {
        this("", "", 443);
    }
    
    public SPSecIDUID(String uname, String host, int port) {
    	this.upass = "";
    	this.username = uname;
    	this.svr_host = host;
    	this.svr_port = port;
    }

    @Override public int compareTo(SPSecIDUID other)
	{
    	// A null host or username on either side gives -1, even when compared with itself.
    	// Otherwise ordering is by host, then username, then port.
    	if (null == this.svr_host || null == this.username || null == other.svr_host || null == other.username) return -1;
    	int ret = 0;
    	if (0 == (ret = this.svr_host.compareTo(other.svr_host)) && 
    		0 == (ret = this.username.compareTo(other.username))) {
    		ret = (this.svr_port < other.svr_port) ? -1 : ((this.svr_port == other.svr_port) ? 0 : 1); 
    	}
		return ret;
	}

    public String key() {
    	// Any missing part or a port below 1 gives "". For example, user "u1", host "h", port 443
    	// gives "u1@h:443".
    	if (TextUtils.isEmpty(this.username) || TextUtils.isEmpty(this.svr_host) || this.svr_port < 1) return "";
		StringBuilder key = new StringBuilder();
		key.append(this.username).append("@");
		key.append(this.svr_host).append(":").append(this.svr_port);
		return key.toString();
    }

    /**
     * Only the three identity fields are copied; upass, otp_offline, gesture_enable and
     * offset_time get their defaults.
     */
    public SPSecIDUID clone() {
    	return new SPSecIDUID(this.username, this.svr_host, this.svr_port);
    }
    
    public JSONObject toJSON() {
    	JSONObject json = new JSONObject();
    	SPJSONUtil.put(json, "svr_host", this.svr_host);
    	// The port is stored as a string here, and fromJSON reads it back through
    	// SPJSONUtil.optInt with default 443 and bounds 1 and 65535.
    	SPJSONUtil.putStr(json, "svr_port", this.svr_port);
    	SPJSONUtil.put(json, "username", this.username);
		return json;
    }

    public static SPSecIDUID fromJSON(JSONObject json) {
    	if (null != json) {
	    	SPSecIDUID uid = new SPSecIDUID();
	    	uid.svr_host = json.optString("svr_host");
	    	uid.svr_port = SPJSONUtil.optInt(json, "svr_port", 443, 1, 65535);
	    	uid.username = json.optString("username");
	    	return uid;
    	}
    	return null;
    }

}
