/*
 * Loads the native library secure_portal when the class is first initialized, and provides the
 * Java methods that native code calls back into. jniGetValue answers a named query with a device
 * or storage string. jniNotifyCallback turns a native topic/content pair into a local broadcast. A
 * failed load is printed and swallowed, so the class still initializes and only later native calls
 * fail.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;

public class LibSecurePortal {
    protected static boolean vspaceHooked = false;
    protected static boolean tunnelHooked = false;

    public static native int nativeLogWrite(byte[] content, int maxlen);

    static {
        // Runs on first use of this class or its JNILibSecurePortal subclass, so the native
        // methods are bound before any of them is called.
        loadLib();
    }

    /**
     * Loads a further library by name and ignores every failure, so callers cannot tell whether it
     * loaded.
     */
    public static void systemLoadLibrary(String lib) {
        try {
            System.loadLibrary(lib);
        } catch (Throwable e) {
        }
    }

    /**
     * The failure is printed, not thrown, so class initialization still succeeds and a missing
     * library shows up later as UnsatisfiedLinkError on the first native call.
     */
    protected static synchronized void loadLib() {
        try {
            System.loadLibrary("secure_portal");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //  jni回调函数
    /////////////////////////////////////////////////////////////////////////////
    // JNI 通过反射调用此函数获取对应的值
    // 支持:
    //      packagename     应用的包名
    //      android_id      设备的唯一号
    //      wifi_mac        WIFI的MAC地址
    //      private_dir     应用的私有目录
    //      sdcard          SD Card目录
    //      extsdcard       外置SD Card目录
    public static String jniGetValue(Context context, String name) {
        // An unknown name, or any exception in a lookup, yields "".
        String result = "";
        try {
            if (name.equals("packagename")) {
                result = SPApplication.getPkgName(context);
            } else if (name.equals("android_id")) {
                result = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } else if (name.equals("wifi_mac")) {
                result = SPNetUtil.getWifiMac(context);
            } else if (name.equals("private_dir")) {
                result = context.getFilesDir().getAbsolutePath();
            } else if (name.equals("sdcard")) {
                String sdcard_state = Environment.getExternalStorageState();
                // Only a mounted or read-only mounted card gives a path; any other storage state
                // leaves "".
                if (Environment.MEDIA_MOUNTED.equals(sdcard_state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdcard_state)) {
                    result = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } else if (name.equals("extsdcard")) {
                result = SPStringUtil.opt(SPFileUtil.getExtSdCardPath(context));
            }
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

    // JNI发出的通知
    public static final String ACTION_SESSION_NOTIFY = "com.garvira.sdk.session.notification";

    public static void jniNotifyCallback(String topic, String content) {
        PLog.v("LibSecurePortal.jniNotifyCallback topic=%s, content=%s", topic, content);

        // With no application context the notice is only logged; otherwise it goes out as a local
        // broadcast carrying "topic" and "content" strings.
        if (null != SPApplication.appContext()) {
            Bundle data = new Bundle();
            data.putString("topic", topic);
            data.putString("content", content);
            SPIntentUtil.sendLocalBroadcast(SPApplication.appContext(), ACTION_SESSION_NOTIFY, data);
        }
    }

}
