/*
 * Holds one account's identity and user info, plus cached user info and access token that are
 * dropped whenever the user info is replaced.
 */
package com.garvira.sportal.secid;

import android.text.TextUtils;

/**
 * 帐号信息缓存
 */
public class SPSecIDSession
{
    public SPSecIDUID userid;
    public SPSecIDUserInfo userinfo;

    public SPSecIDUserInfo cahcedUserInfo = null;
    public String cachedAccessToken = null;

    public SPSecIDSession()
    {
        this("", "", 443);
    }

    public SPSecIDSession(String username, String svr_host, int svr_port)
    {
    	userinfo = new SPSecIDUserInfo();
    	userid = new SPSecIDUID(username, svr_host, svr_port);
    }
    
    public SPSecIDSession(SPSecIDUID uid)
    {
    	userinfo = new SPSecIDUserInfo();
    	userid = uid.clone();
    }
    
    /**
     * The identity comes from the user info's own username, host and port.
     */
    public SPSecIDSession(SPSecIDUserInfo user)
    {
        this(user.username, user.host, user.port);
        userinfo = user;
    }

    public String key() {
    	return (null != this.userid) ? this.userid.key() : "";
    }

    /**
     * Online requires a user info with both a refresh token and an access token that are
     * non-empty.
     */
    public boolean isOnline()
    {
        return null != userinfo && !TextUtils.isEmpty(userinfo.refresh_token) && !TextUtils.isEmpty(userinfo.access_token);
    }

    public void setUserinfo(SPSecIDUserInfo user)
    {
    	userinfo = user;
        cahcedUserInfo = null;
        cachedAccessToken = null;
    }
}
