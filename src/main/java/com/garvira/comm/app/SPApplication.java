/*
 * Serves as the app's Application class. It installs MultiDex while the base context is attached,
 * and in onCreate it stores the application context and registers SPAppLifecycleHandler.
 * Process-wide settings (an OEM name, a locale and a device-ID suffix) live in static fields that
 * other code reads through static getters. spInitApp can be called directly with another
 * Application to get the same setup without extending this class.
 */
package com.garvira.comm.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import java.util.Locale;

/**
 * The {@link Application} instance, should be defined at App's
 * AndroidManifest.xml by application android:name. Act as the common application
 * class for secure portal SDK usage.<br>
 * <br>
 * This class will be by default registered as ActivityLifeCycleCallbacks after
 * onCreate called at start point.
 * @see SPAppLifecycleHandler
 */
public class SPApplication extends Application {
    /**
     * spInitApp overwrites this on every call, but setAppContext sets it only while it is still
     * null.
     */
    private static Context appContext = null;
    private static Locale appLocale = null;
    private static String oemName = "";
    private static String sdkDevIDSuffix = "";

    public static String oemName(){
        return oemName;
    }

    public static void setOEMName(String oem_name){
        // A null name becomes an empty string and surrounding whitespace is trimmed, so oemName()
        // never returns null.
        oemName = null != oem_name ? oem_name.trim() : "";
    }

    public static void setLocale(Locale locale){
        appLocale = locale;
    }

    /**
     * 如果设置为null或者中文返回为false;否则为true
     */
    public static boolean isLocale_En(){
        // An empty Locale has an empty toString, so the length check sends it to false. Otherwise
        // Locale.US gives true and Locale.CHINA gives false.
        if (appLocale != null && appLocale.toString().length() >= 2){
            return !appLocale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage());
        }
        return false;
    }

    public static String getSdkDevIDSuffix(){
        return sdkDevIDSuffix;
    }

    public static void setSdkDevIDSuffix(){
        sdkDevIDSuffix = "_sdk";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        spInitApp(this);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // A failure to install MultiDex is swallowed, so app startup carries on.
        try
        {
            MultiDex.install(this);
        }
        catch (Throwable ignored)
        {
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////// Static ///////////////////////////////
    // ////////////////////////////////////////////////////////////////////////
    public static void spInitApp(Application app)
    {
        if(null != app)
        {
            appContext = app.getApplicationContext();

            SPAppLifecycleHandler.registerToApplication(app);
        }
    }

    public static Context appContext()
    {
        return appContext;
    }

    public static void setAppContext(Context context){
        if (null != context && null == appContext){
            appContext = context.getApplicationContext();
        }
    }

    public static String getPkgName(Context context)
    {
        return null != context ? context.getPackageName() : "";
    }
}
