/*
 * Describes an app linked to a secure-ID account, with its JSON form. fromJSON and toJSON use the
 * same six keys, so stored fields survive a round trip. Keys missing from the input are read as
 * empty strings, and the runtime bitmap is never written out.
 */
package com.garvira.sportal.secid;

import android.graphics.Bitmap;

import com.garvira.comm.utils.SPJSONUtil;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 关联应用信息
 */
public class SPSecIDExtAppInfo implements Serializable
{
    private static final long serialVersionUID = 1422226930065993788L;
	public String appid;
    public String pkgname;
    public String sighash;
    public String title;
    public String url;
    public String icon;
    //非存储项，是运行过程中得到的，不保存到文件
    public Bitmap icon_bitmap = null;

    public static SPSecIDExtAppInfo fromJSON(JSONObject json)
    {
        SPSecIDExtAppInfo app = new SPSecIDExtAppInfo();
        app.appid = json.optString("app_id");
        app.pkgname = json.optString("app_android_pkgname");
        app.sighash = json.optString("app_android_sighash");
        app.title = json.optString("app_title");
        app.icon = json.optString("app_icon");
        app.url = json.optString("app_web_url");
        return app;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "app_id", appid);
        SPJSONUtil.put(json, "app_android_pkgname", pkgname);
        SPJSONUtil.put(json, "app_android_sighash", sighash);
        SPJSONUtil.put(json, "app_title", title);
        SPJSONUtil.put(json, "app_icon", icon);
        SPJSONUtil.put(json, "app_web_url", url);
        return json;
    }
}
