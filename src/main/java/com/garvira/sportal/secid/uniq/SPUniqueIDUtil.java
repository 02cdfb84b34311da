/*
 * Gathers a device fingerprint into one flat JSON object with dotted keys. getDeviceFP fills OS,
 * device, network and app values itself and hands the same object to helper methods, each of which
 * adds one section. Most probes swallow their own exceptions, so a failing source leaves its key
 * absent, empty or partial instead of aborting the whole collection. sm4ecbEncrypt is separate
 * from this: it sends a buffer to the native library for SM4 encryption or decryption.
 */
package com.garvira.sportal.secid.uniq;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPUniqueIDUtil {
    //收集本机设备指纹信息
    public static JSONObject getDeviceFP(Context context) {
        JSONObject fp = new JSONObject();

        SPJSONUtil.put(fp, "os.name", "Android");
        SPJSONUtil.put(fp, "os.version", Build.VERSION.RELEASE);
        SPJSONUtil.put(fp, "os.rooted", SPDeviceUtil.isRooted() ? "1" : "0");
        // When /proc/version can't be read, the key is still written, as an empty string, so it is
        // always present.
        byte[] data = SPFileUtil.readFile("/proc/version");
        if (null != data) {
            String kv = new String(data).trim();
            SPJSONUtil.put(fp, "os.kernel.version", kv);
        } else {
            SPJSONUtil.put(fp, "os.kernel.version", "");
        }
        SPJSONUtil.put(fp, "dev.name", SPDeviceUtil.getDeviceName(context));
        SPJSONUtil.put(fp, "dev.model", Build.MODEL);
        SPJSONUtil.put(fp, "dev.product", Build.PRODUCT);
        SPJSONUtil.put(fp, "dev.android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        // The IMEI and, further down, the app signature are sent only as an MD5 digest, marked
        // with a "[md5]" prefix.
        SPJSONUtil.put(fp, "dev.imei", "[md5]" + SPStringUtil.md5(SPDeviceUtil.getIMEI(context)));
        SPJSONUtil.put(fp, "dev.imsi", SPDeviceUtil.getIMSI(context));
        SPJSONUtil.put(fp, "dev.serial", Build.SERIAL);
        SPJSONUtil.put(fp, "dev.manufacturer", Build.MANUFACTURER);

        String wifimac = SPNetUtil.getWifiMac(context);
        SPJSONUtil.put(fp, "dev.wifi.mac", wifimac);

        String strBleMAC = SPDeviceUtil.getBluetoothAddress(context);
        SPJSONUtil.put(fp, "dev.bluetooth.mac", strBleMAC);

        Point ssize = SPViewUtil.screenSize(context);
        SPJSONUtil.put(fp, "dev.screen.width", String.valueOf(ssize.x));
        SPJSONUtil.put(fp, "dev.screen.height", String.valueOf(ssize.y));

        // Each helper writes its own keys into fp; the order only affects which keys are added
        // first.
        getBuildPropFP(fp);
        getStorageFP(context, fp);

        SPJSONUtil.put(fp, "net.hostname", SPSystemUtil.getProperty("net.hostname"));
        getNetInfFP(fp);

        String pkgname = context.getPackageName();
        SPJSONUtil.put(fp, "app.packagename", pkgname);
        PackageInfo pkginfo;
        // If the package lookup fails, both version keys are left out and collection goes on.
        try {
            pkginfo = context.getPackageManager().getPackageInfo(pkgname, 0);
            SPJSONUtil.put(fp, "app.version.name", pkginfo.versionName);
            SPJSONUtil.putStr(fp, "app.version.code", pkginfo.versionCode);
        } catch (Exception e) {
        }
        String sig = SPSystemUtil.getSignature(context, context.getPackageName());
        SPJSONUtil.put(fp, "app.signature", "[md5]" + SPStringUtil.md5(sig));
        SPJSONUtil.put(fp, "app.uid", ""+ android.os.Process.myUid());
        getAppInfoFP(context, fp);
        getUserFP(context, fp);

        return fp;
    }

    private static void getBuildPropFP(JSONObject fp) {
    }

    private static void getNetInfFP(JSONObject fp) {
        JSONArray netinf = new JSONArray();

        try {
            // Collections.list throws if the system returns no enumeration; the catch below still
            // lets an empty "net.inf" array be written.
            List<NetworkInterface> nifList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : nifList) {
                byte[] macBytes = nif.getHardwareAddress();
                // Interfaces with no hardware address, such as loopback, are not listed.
                if (macBytes == null) {
                    continue;
                }

                StringBuilder sb = new StringBuilder();
                // Each byte becomes two upper-case hex digits followed by a dash, and the last
                // dash is then removed, e.g. bytes 0A 1B 2C give "0A-1B-2C".
                for (byte b : macBytes) {
                    sb.append(String.format("%02X-", (b & 0xFF)));
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }

                JSONObject jnif = new JSONObject();

                SPJSONUtil.put(jnif, "name", nif.getName());
                SPJSONUtil.put(jnif, "mac", sb.toString().replace(':', '-').toUpperCase(Locale.ENGLISH));

                netinf.put(jnif);
            }
        } catch (Exception ex) {
        }

        SPJSONUtil.put(fp, "net.inf", netinf);
    }

    private static void getStorageFP(Context context, JSONObject fp) {
        JSONArray storages = new JSONArray();
        try {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // The volume list and UUIDs are reached by reflection on StorageManager.getVolumeList
            // and StorageVolume.getUuid. Any failure is caught as Throwable, leaving the uuid
            // array empty or holding the volumes read so far.
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Object result = getVolumeList.invoke(storageManager);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String uuid = (String) getUuid.invoke(storageVolumeElement);
                // Volumes without a UUID are skipped, so the array can be shorter than the volume
                // list.
                if (!TextUtils.isEmpty(uuid)) storages.put(uuid);
            }
        } catch (Throwable tr) {
        }
        SPJSONUtil.put(fp, "dev.storage.uuid", storages);

        // The size totals are written only on API 18 and later, because getTotalSpaceJBMR2 uses
        // StatFs's long getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SPJSONUtil.put(fp, "dev.storage.internal.total", "" + getTotalSpaceJBMR2(Environment.getDataDirectory()));
            SPJSONUtil.put(fp, "dev.storage.system.total", "" + getTotalSpaceJBMR2(Environment.getRootDirectory()));
            SPJSONUtil.put(fp, "dev.storage.sdcard.total", "" + getTotalSpaceJBMR2(Environment.getExternalStorageDirectory()));
            String extsdcard = SPFileUtil.getExtSdCardPath(context);
            // The external SD card key is added only when a path for it is found.
            if (!TextUtils.isEmpty(extsdcard)) {
                SPJSONUtil.put(fp, "dev.storage.extsdcard.total", "" + getTotalSpaceJBMR2(new File(extsdcard)));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static long getTotalSpaceJBMR2(File file) {
        try {
            StatFs stats = new StatFs(file.getAbsolutePath());
            // The total size is in KiB, e.g. block size 4096 × 1000 blocks / 1024 = 4000. Any
            // failure, such as a missing path, returns 0.
            return stats.getBlockSizeLong() * stats.getBlockCountLong() / 1024;
        } catch (Throwable tr) {
        }
        return 0;
    }

    /**
     * Lists every sensor by name, vendor and type. The type is a string name on API 20 and later,
     * and the numeric type code as text on earlier versions.
     */
    private static void getSensorFP(Context context, JSONObject fp) {
        JSONArray sensors = new JSONArray();
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor sensor : sensorList) {
                JSONObject jsonsor = new JSONObject();

                SPJSONUtil.put(jsonsor, "name", sensor.getName());
                SPJSONUtil.put(jsonsor, "vendor", sensor.getVendor());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    SPJSONUtil.put(jsonsor, "type", getSensorStringType(sensor));
                } else {
                    SPJSONUtil.put(jsonsor, "type", ""+sensor.getType());
                }

                sensors.put(jsonsor);
            }
        } catch (Throwable tr) {
        }

        SPJSONUtil.put(fp, "dev.sensor", sensors);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private static String getSensorStringType(Sensor sensor) {
        return sensor.getStringType();
    }

    /**
     * Adds one entry per installed application, with its package name, uid and the MD5 digest of
     * its signature. Exceptions from getInstalledApplications itself are not caught here.
     */
    private static void getAppInfoFP(Context context, JSONObject fp) {
        JSONArray japps = new JSONArray();

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appInfos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : appInfos) {
            JSONObject japp = new JSONObject();

            SPJSONUtil.put(japp, "pkgname", appInfo.packageName);
            SPJSONUtil.putStr(japp, "uid", appInfo.uid);
            String sig = SPSystemUtil.getSignature(context, appInfo.packageName);
            SPJSONUtil.put(japp, "signature", "[md5]" + SPStringUtil.md5(sig));

            try {
                PackageInfo pi = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_SERVICES);
                // pi.services is null for packages that declare no services; the exception this
                // causes is caught, so the entry is still added, just without "service.vpn".
                for (ServiceInfo si : pi.services) {
                    // Records only the first service protected by the VPN-binding permission, then
                    // stops looking.
                    if ("android.permission.BIND_VPN_SERVICE".equals(si.permission)) {
                        SPJSONUtil.put(japp, "service.vpn", si.name);
                        break;
                    }
                }
            } catch (Exception e) {
            }

            japps.put(japp);
        }

        SPJSONUtil.put(fp, "app.install", japps);
    }

    private static void getUserFP(Context context, JSONObject fp) {
    }

    /**
     * input must not be null. A decryption passes the buffer through unchanged; an encryption
     * drops trailing zero bytes, e.g. {1,2,0,0} is sent as {1,2}, and an all-zero buffer is sent
     * as empty.
     */
    public static byte[] sm4ecbEncrypt(boolean enc, byte[] input, String key) {
        JSONObject json_req = new JSONObject();
        SPJSONUtil.put(json_req, "encrypt", enc ? "1" : "0");
        SPJSONUtil.put(json_req, "password", key);
        SPJSONUtil.put(json_req, "algorithm", "sm4_ecb_optimized");
        byte[] xdata = null;
        // strip trailing zero bytes before encryption; a ciphertext is taken whole
        int len = input.length;
        while (enc && len > 0 && input[len-1] == 0) --len;
        if (len < input.length) {
            xdata = new byte[len];
            System.arraycopy(input, 0, xdata, 0, len);
        } else {
            xdata = input;
        }
        SPJSONUtil.put(json_req, "base64", Base64.encodeToString(xdata, Base64.NO_WRAP));
        // The work is done by the native "vspace_crypt_buffer" command. Data travels to it and
        // back as Base64 inside the JSON request and response.
        SPMsgRspEmpty rsp = SPLibBridge.exeCmdEx("vspace_crypt_buffer", json_req);
        if (0 == rsp.errcode) {
            return Base64.decode(rsp.json.optString("base64"), Base64.NO_WRAP);
        }
        // A nonzero error code gives an empty array, which callers cannot tell apart from an empty
        // result.
        return new byte[0];
    }
}
