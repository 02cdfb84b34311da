/*
 * Keeps named values in a HashMap and moves them between an Android Bundle, JSON and a Base64
 * string. Values enter through the put overloads, putProperties or a Bundle copy, and leave
 * through getStr/getInt or toJSON. toBase64String wraps the toJSON output, and fromBase64String
 * reverses it through fromJSON. Subclasses can override beforeOutput, which runs just before the
 * map is written to JSON, and afterInput, which runs after fromJSON has refilled the map.
 */
package com.garvira.sportal.entry;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.comm.utils.SPJSONUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * 一个精简版的Bundle实现
 *
 */
public class SPLiteBundle implements Serializable {
    private static final long serialVersionUID = -3626767150347754818L;
    /**
     * Protected, so subclasses can reach the entries directly, for example inside the hooks.
     */
    protected Map<String, Object> mData = new HashMap<String, Object>() ;
    
    public SPLiteBundle () {
        this(null);
    }
    
    /**
     * Copies each Bundle key with its value as given, without converting it; a null Bundle leaves
     * the map empty.
     */
    public SPLiteBundle (Bundle data) {
        if (null != data) {
            for (String key : data.keySet()) {
                mData.put(key, data.get(key));
            }
        }
    }
    
    public void clear () {
        this.mData.clear();
    }
    
    public Set<String> keySet () {
        return this.mData.keySet();
    }
    
    // 将Bundle数据转成JSONObject数据
    public JSONObject toJSON (JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        beforeOutput();
        for (String key : mData.keySet()) {
            SPJSONUtil.put(json, key, mData.get(key));
        }
        return json;
    }
    
    public void fromJSON (JSONObject json) {
        mData.clear();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value is kept as its string form, so after a round trip numbers come back as
            // strings. getInt parses them again: 443 is stored as "443", and getInt returns 443.
            Object value = json.opt(key);
            // 不支持复杂的JSON对象
            mData.put(key, null != value ? value.toString() : "");
        }
        afterInput();
    }
    
    // 将一个整型值赋值给某个字段
    public SPLiteBundle put (String name, int value) {
        mData.put(name, value);
        return this;
    }
    
    // 将一个字符串值赋值给某个字段
    public SPLiteBundle put (String name, String value) {
        // A null string is stored as "", so getStr returns "" for that key rather than the
        // default.
        mData.put(name, null != value ? value : "");
        return this;
    }

    // 将一个JSON值赋值给某个字段
    public SPLiteBundle put (String name, JSONObject value) {
        // An empty name or a null object is skipped without error.
        if (!TextUtils.isEmpty(name) && null != value) {
            mData.put(name, value);
        }
        return this;
    }
    
    // 将一个SPLiteBundle中的所有字段值赋值给当前字段
    public void put (SPLiteBundle other) {
        if (null != other && null != other.mData) {
           for (String name : other.mData.keySet()) {
               mData.put(name, other.mData.get(name));
           }
        }
    }
    
    // 将一个属性值赋值给当前字段
    public void putProperties (Properties properties) {
        if (null != properties) {
            for (Object name : properties.keySet()) {
                try {
                    // Each entry is converted on its own; one that throws is skipped, and the
                    // remaining entries are still copied.
                    put(name.toString(), properties.get(name).toString());
                } catch (Exception ex) {
                    // XXX just ignore
                }
            }
        }
    }

    public void remove(String name) {
        mData.remove(name);
    }
    
    public String getStr (String name) {
        return this.getStr(name, "");
    }
    
    public String getStr (String name, String defv) {
        Object o = mData.get(name);
        return null == o ? defv : o.toString();
    }
    
    public int getInt (String name) {
        return this.getInt(name, 0);
    }
    
    /**
     * A Number is narrowed with intValue, so 3.9 gives 3. Any other value is parsed after
     * trimming, so " 42 " gives 42 and "abc" gives defv.
     */
    public int getInt (String name, int defv) {
        Object o = mData.get(name);
        if (null == o) {
            return defv;
        }
        if (o instanceof Number) {
            return ((Number)o).intValue();
        } else {
            try {
                return Integer.parseInt(o.toString().trim());
            } catch (Exception ex) {
                // XXX just ignore
            }
        }
        return defv;
    }
    
    @Override
    public String toString() {
        return mData.toString();
    }
    
    public String toBase64String () {
        // Encodes the JSON text with NO_WRAP, so the result is one line that fromBase64String
        // decodes with the same flag.
        return Base64.encodeToString(toJSON(null).toString().getBytes(), Base64.NO_WRAP);
    }
    
    public void fromBase64String (String str) {
        clear();
        String jstr = new String(Base64.decode(str, Base64.NO_WRAP));
        fromJSON(SPJSONUtil.parseObject(jstr));
    }
    
    protected void beforeOutput () {
        // XXX Virtual for subclass
    }
    
    protected void afterInput () {
        // XXX Virtual for subclass
    }
}
