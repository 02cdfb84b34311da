package com.garvira.sportal.entry;

import org.json.JSONObject;

/**
 * 消息回应
 * 
 *
 */
public class SPMsgRsp<T> {
    /**
     * MAX_VALUE marks a response whose error code was never set.
     */
    public int errcode = Integer.MAX_VALUE;
    public String errmsg = "";

    public JSONObject json = null; //If error, it is not null
    protected T _data = null; //If success, and it is not null
    
    public T data () {
        return _data;
    }
    
    public void setData (T data) {
        this._data = data;
    }
}
