/*
 * Holds one decoded gateway response. parse either reads a single string from a SacMsg and parses
 * it as JSON, or keeps the SacMsg so a subclass can read its TLV fields in parseTLV. Subclasses
 * override the matching hook and may store a result through setData.
 */
package com.garvira.sportal.gateway.msg;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPLiteBundle;

import org.json.JSONObject;

/**
 * GatewayRsp
 */
public class GatewayRsp
{
    public String msgid;
    public long reqid;
    
    public int tag;
    public int len;
    
    public int errcode;
    public String errmsg;   
    public JSONObject json = null;
    
    public SacMsg tlv = null;
    
    public SPLiteBundle callbackData = new SPLiteBundle();
    public Object callbackObj = null;
    
    /** remove BOM utf8 signal */
    public static final String removeBOM(String data)
    { if (!TextUtils.isEmpty(data)) return data.startsWith("\uFEFF") ? data.substring(1) : data; return ""; }
    
    public GatewayRsp(String msgid, long reqid) { this.msgid = msgid; this.reqid = reqid; }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("GatewayRsp[tag=").append(Long.toHexString(reqid));
        sb.append(", error=").append(errcode).append("/").append(errmsg);
        sb.append(", json=").append(json);
        sb.append("]");
        return sb.toString();
    }
    
    public void parse(SacMsg tlv, boolean isJSON)
    {
        if (isJSON)
        {
            json = SPJSONUtil.parseObject(tlv.getStr());
            parseJSON();
        }
        else   
        {
            // The SacMsg is kept so parseTLV and any later reader continue from its current
            // position.
            this.tlv = tlv;
            parseTLV(tlv);
        }
    }
    
    protected Object _data = null;
    /**
     * Unchecked cast: a stored object of another type fails with ClassCastException where the
     * caller assigns the result.
     */
    public <T> T getData() { return null == _data ? null : (T)_data; }
    public <T> void setData(T data) { _data = data; }
    
    protected void parseTLV(SacMsg tlv)
    {
        
    }
    
    protected void parseJSON()
    {
        
    }
}
