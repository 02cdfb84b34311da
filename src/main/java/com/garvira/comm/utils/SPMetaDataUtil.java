package com.garvira.comm.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.garvira.comm.app.SPApplication;

public class SPMetaDataUtil {

    /**
     * <li>read value from metadata of manifest.</li>
     * 
     * @param key : define key.
     * @param defValue : default value when not found key.
     */
    public static String readApplicationValue(Context context, String key, String defValue) {
        try {
            ApplicationInfo appInfo = context
                    .getPackageManager()
                    .getApplicationInfo(SPApplication.getPkgName(context), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString(key, defValue);
        } catch (Exception ex) {
            return defValue;
        }

    }

    /**
     * <li>read value from metadata of manifest</li>
     * 
     * @param cls : broadcast receiver class.
     * @param key : define key.
     * @param defValue : default value when not found key.
     */
    public static String readBroadCastValue(Context context, Class<?> cls, String key, String defValue) {
        try {
            ComponentName cn = new ComponentName(context, cls);
            ActivityInfo info = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
            return info.metaData.getString(key, defValue);
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * <li>read value from metadata of manifest</li>
     * 
     * @param cls : service class.
     * @param key : define key.
     * @param defValue : default value when not found key.
     */
    public static String readServiceValue(Context context, Class<?> cls, String key, String defValue) {
        try {
            ComponentName cn = new ComponentName(context, cls);
            ServiceInfo info = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            return info.metaData.getString(key, defValue);
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * <li>read value from metadata of manifest</li>
     * 
     * @param key : define key.
     * @param defValue : default value when not found key.
     */
    public static String readActivityValue(Activity activity, String key, String defValue) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA);
            return info.metaData.getString(key, defValue);
        } catch (Exception ex) {
            return defValue;
        }

    }
}
