/*
 * Process-wide registry of account sessions, keyed by SPSecIDUID.key, with one marked as active
 * and persisted to a file. load fills the map once from the file and reads both the older
 * single-user entry and the multi-user list. store writes back only online sessions that have a
 * username, along with the active identity. remove persists the change only when an entry was
 * actually dropped.
 */
package com.garvira.sportal.secid;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 用户会话管理器
 */
public class SPSecIDSessionBox
{
    private static SPSecIDSessionBox _instance;
    private Map<String, SPSecIDSession> sessions;
    private SPSecIDUID activedUID;
    
    private SPSecIDSessionBox()
    {
        activedUID = null;
        sessions = new HashMap<String, SPSecIDSession>();
    }

    ///获取单例
    public static synchronized SPSecIDSessionBox instance() {
        // Created lazily under the class lock, so all callers share one map and active identity.
        return (null != _instance) ? _instance : (_instance = new SPSecIDSessionBox());
    }

    /**
     * Username given to an entry in the older single-user format whose stored username is empty.
     */
    public static String mSingleUsername = null;
    
    ///设置当前活动用户
    public void setActive(SPSecIDUID uid) {
        this.activedUID = uid;
    }
    
    ///获取当前活动用户
    public SPSecIDUID getActive() {
        return this.activedUID;
    }
    
    /**
     * With onlineOnly, returns the stored session only if it is online and never creates one.
     * Otherwise it creates and registers a session for a missing key. An identity with an empty
     * key gets null when nothing is stored under "".
     */
    public SPSecIDSession get(SPSecIDUID uid, boolean onlineOnly)
    {
        String key = uid.key();
        SPSecIDSession ret = sessions.get(key);
        if (onlineOnly) {
            ret = (null != ret && ret.isOnline()) ? ret : null;
        } else if (null == ret && !TextUtils.isEmpty(key)) {
            ret = new SPSecIDSession(uid);
            sessions.put(key, ret);
        }
        return ret;
    }

    public SPSecIDSession getOneEx()
    {
    	SPSecIDSession ret = null;
    	// Falls back to the first session in HashMap iteration order, which is not defined, when
    	// no session is active or the active key is absent.
    	if (null != this.activedUID) ret = sessions.get(this.activedUID.key());
        if (null == ret) {
        	Iterator<SPSecIDSession> it = this.sessions.values().iterator();
            ret = it.hasNext() ? it.next() : null;
        }
        return ret;
    }
    
    public void remove(Context ctx, String devid, SPSecIDUID uid)
    {
        SPSecIDSession e = sessions.remove(uid.key());
        if (null != e) store(ctx, devid);
    }

    public void load(Context ctx, String devid)
    {
        // Does nothing once any session exists, so repeated calls do not reload or overwrite
        // sessions in memory.
        if (sessions.isEmpty()) {
            String jstr = (String) SPFileUtil.readObject(ctx,"secid_uinfo.bin");
            JSONObject obj = SPJSONUtil.parseObject(jstr);

            //兼容原单用户用户数据
            sessions.clear();

            jstr = obj.optString("userinfo");
            // The older entry goes through encryptString with false and an empty mode. It is kept
            // only if online, and any parse error skips it silently.
            jstr = SPLibBridge.encryptString(false, jstr, "SecuerPortal-SECID", "");
            try {
                SPSecIDUserInfo user = SPSecIDUserInfo.parse(SPJSONUtil.parseObject(jstr), devid);
                if (TextUtils.isEmpty(user.username)) user.username = mSingleUsername;
                SPSecIDSession session = new SPSecIDSession(user);
                if (session.isOnline()) sessions.put(session.key(), session);
            } catch (Exception ex) {
            }

            //多用户数据
            activedUID = SPSecIDUID.fromJSON(obj.optJSONObject("actived_uid"));
            jstr = obj.optString("userinfos");
            // Uses mode "sm4", matching store. Entries with the same key as the older entry
            // replace it.
            jstr = SPLibBridge.encryptString(false, jstr, "SecuerPortal-SECID", "sm4");
            JSONArray json = SPJSONUtil.parseArray(jstr);
            for (int i = 0; i < json.length(); ++i) {
                SPSecIDUserInfo user = SPSecIDUserInfo.parse(json.optJSONObject(i), devid);
                SPSecIDSession session = new SPSecIDSession(user);
                sessions.put(session.key(), session);
            }
        }
    }

    public void store(Context ctx, String devid)
    {
        JSONArray json = new JSONArray();
        for (SPSecIDSession session : this.sessions.values()) {
            // Offline sessions and those without a username are not written, so they are lost on
            // the next load.
            if (session.isOnline() && !TextUtils.isEmpty(session.userinfo.username)) {
                json.put(session.userinfo.toJSON(devid));
            }
        }
        String data = SPJSONUtil.toString(json);
        data = SPLibBridge.encryptString(true, data, "SecuerPortal-SECID", "sm4");
        JSONObject content = new JSONObject();
        SPJSONUtil.put(content, "userinfos", data);
        if (null != this.activedUID) SPJSONUtil.put(content, "actived_uid", this.activedUID.toJSON());
        // The content holds only "userinfos" and the optional "actived_uid", not the older
        // single-user "userinfo" entry.
        SPFileUtil.writeObject(ctx, "secid_uinfo.bin", SPJSONUtil.toString(content));
    }
}
