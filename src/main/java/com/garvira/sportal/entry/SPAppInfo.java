/*
 * Describes one app entry read from a broker JSON object, including the launcher activities it
 * exposes. fromBrokerJSON fills the scalar fields by key, then decodes the Base64-wrapped
 * launchers array and adds each entry through addLauncher. isHidden then reports whether any
 * launcher was found.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPAppInfo implements Serializable {
    /**
     * One launcher entry: a display label and the class name taken from the decoded array's
     * "class" key.
     */
    public static class Launcher implements Serializable {
        public String label;
        public String clsname;
    }
    
    public int appid;
    public String pkgname;
    public String title;
    public String version;
    public long mtime;
    public long filesize;
    public String comment;
    public int downloads;
    public String pubtime;
    public String app_identify; // Android App标识
    public String appfile; // APP文件名
    public String iconfile; // ICON文件名
    
    public List<Launcher> launchers;
    
    public SPAppInfo () {
        // The list starts empty, so isHidden stays true until addLauncher is called.
        launchers = new ArrayList<>();
    }
    
    /**
     * Returns true when no launcher entry was recorded, for an empty or null list.
     */
    public boolean isHidden () {
        return (null == launchers || launchers.size() == 0);
    }
    
    public void addLauncher (String label, String cls) {
        Launcher l = new Launcher();
        l.label = label;
        l.clsname = cls;
        launchers.add(l);
    }
    
    public static SPAppInfo fromBrokerJSON(JSONObject json) {
        SPAppInfo app = new SPAppInfo();
        app.appid = json.optInt("id");
        app.pkgname = json.optString("package_name");
        app.title = json.optString("title");
        app.version = json.optString("version");
        app.mtime = json.optInt("mtime");
        app.filesize = json.optLong("file_size");
        app.comment = json.optString("comment");
        app.downloads = json.optInt("downloads");
        app.pubtime = json.optString("pub_time");
        app.app_identify = json.optString("app_identify");
        app.appfile = json.optString("app_file");
        app.iconfile = json.optString("icon_path");
        
        // launchers为Base64编码的JSON数组
        String launchers = json.optString("launchers");
        // The Base64 decode runs before the try, so an exception from malformed Base64 reaches the
        // caller. JSON errors inside the try are swallowed, and launchers added before the error
        // are kept. An element that is not an object gives a null cls, which also ends the loop at
        // that point.
        if (!TextUtils.isEmpty(launchers)) {
            launchers = new String(Base64.decode(launchers, Base64.NO_WRAP));
            try {
                JSONArray classes = new JSONArray(launchers);
                for (int j = 0; j < classes.length(); j++) {
                    JSONObject cls = classes.optJSONObject(j);
                    app.addLauncher(cls.optString("label"), cls.optString("class"));
                }
            } catch (Exception ex) {
                // XXX just ignore
            }
        }
        return app;
    }
}
