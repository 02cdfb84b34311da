/*
 * Collects device identity for the SDK: a hashed device id built from the Android ID and build
 * fields, phone and Bluetooth identifiers, the device name and a root check. The readers that
 * touch a platform service catch failures and return "" (the device name falls back to the model),
 * so callers get a string rather than an exception. getDeviceInfo falls back to the application
 * context; the other readers use the context as given.
 */
package com.garvira.comm.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garvira.comm.app.SPApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SPDeviceUtil {

    private static Context optContext(Context context) {
        // A null context is swapped for the SDK application's context, so getDeviceInfo works
        // before any activity exists.
        return null != context ? context : SPApplication.appContext();
    }

    private static String androidId(Context context) {
        try {
            return SPStringUtil.opt(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * A fresh, mutable map per call: devid (stable across restarts), product, os, os_version,
     * model, imei.
     */
    public static Map<String, String> getDeviceInfo(Context context) {
        context = optContext(context);
        Map<String, String> info = new HashMap<>();
        // Four fields are joined by "|" and hashed; with no Android ID the input starts with "|"
        // and still hashes the same on every call for that build.
        info.put("devid", SPStringUtil.md5(androidId(context) + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.PRODUCT));
        info.put("product", Build.PRODUCT);
        info.put("os", "Android");
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        info.put("imei", getIMEI(context));
        return info;
    }

    public static String getDevID_Enhanced(Context context) {
        // getIMEI here gets the context as passed, so with a null context this part is "" even
        // though getDeviceInfo filled imei from the app context.
        return SPStringUtil.md5(getDeviceInfo(context).get("devid") + "|" + getIMEI(context) + "|" + Build.SERIAL);
    }

    public static boolean isRooted() {
        // The paths are checked in order, and the first one that exists ends the search with true.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceName(Context context) {
        try {
            // Falls back to Build.MODEL when the setting is unset (null) or reading throws, a null
            // context included.
            String name = Settings.Global.getString(context.getContentResolver(), "device_name");
            return null != name ? name : Build.MODEL;
        } catch (Exception ex) {
            return Build.MODEL;
        }
    }

    public static String getIMEI(Context context) {
        try {
            // Throwable is caught, so a missing permission, a null manager or a refused API call
            // all give "", as do the two readers below.
            return SPStringUtil.opt(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (Throwable ex) {
            return "";
        }
    }

    public static String getIMSI(Context context) {
        try {
            return SPStringUtil.opt(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId());
        } catch (Throwable ex) {
            return "";
        }
    }

    public static String getBluetoothAddress(Context context) {
        try {
            return SPStringUtil.opt(BluetoothAdapter.getDefaultAdapter().getAddress());
        } catch (Throwable ex) {
            return "";
        }
    }
}
