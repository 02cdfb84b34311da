/*
 * Result of a SecID authentication request: onParsed copies app_id, sid, uid and verify_token from
 * the inherited data into fields, storing the last one as token.
 */
package com.garvira.sportal.secid;

import com.garvira.sportal.entry.SPRESTRsp;

public class SPSecIDAuthResult extends SPRESTRsp {
    private static final long serialVersionUID = 1771678024909961751L;

    //应用ID
    public String app_id;
    //SecID帐号ID
    public String sid;

    //用户名
    public String uid;

    //校验token
    public String token;

    @Override
    protected void onParsed() {
        this.app_id = data.getStr("app_id");
        this.sid = data.getStr("sid");
        this.uid = data.getStr("uid");
        this.token = data.getStr("verify_token");
    }
}
