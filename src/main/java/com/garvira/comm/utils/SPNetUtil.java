/*
 * Network helpers: a guard against network use on the main thread, the Wi-Fi MAC, connectivity
 * checks and an InetAddress built from a literal IP. getActiveNetInfo folds the active connection
 * type and, for mobile data, the operator code into one bit value.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.NetworkOnMainThreadException;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class SPNetUtil {

    // blocking network calls are refused on the main thread
    public static void networkOnMainThreadException() {
        // Callers run this before blocking socket work; it throws the same
        // NetworkOnMainThreadException type the platform uses.
        if (SPSystemUtil.isRunInMainThread()) {
            throw new NetworkOnMainThreadException();
        }
    }

    // the MAC of wlan0 as XX-XX-XX-XX-XX-XX, or the all-zero default when it cannot be read
    public static String getWifiMac(Context context) {
        try {
            // A missing wlan0 makes getByName return null; that and any other failure land in the
            // catch and give the default.
            byte[] mac = NetworkInterface.getByName("wlan0").getHardwareAddress();
            return SPStringUtil.byte2Hex(mac, "-").toUpperCase();
        } catch (Exception ex) {
            return "00-00-00-00-00-00";
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return null != cm ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context reads as offline rather than throwing.
        NetworkInfo info = null != context ? activeNetwork(context) : null;
        return null != info && info.isConnected();
    }

    /**
     * The active network as bits: 1 WIFI, 2 China Mobile, 4 China Telecom, 8 China Unicom, 0x100
     * any other connected network, 0 none.
     */
    public static int getActiveNetInfo(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (null == info || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            // Connected links that are neither Wi-Fi nor mobile, such as Ethernet, give 0x100.
            return 0x100;
        }
        String op = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        // The operator code is read as one string, e.g. "46001" matches the third pattern and
        // gives 8; a mobile link with an unmatched code gives 0, the same as no network.
        op = SPStringUtil.opt(op);
        if (op.matches("460(00|02|04|07|08)")) return 2;
        if (op.matches("460(03|05|11)")) return 4;
        if (op.matches("460(01|06|09)")) return 8;
        return 0;
    }

    public static InetAddress buildInet4Address(String hostname, String ip) {
        try {
            // getByAddress attaches the hostname without a DNS lookup; any exception while
            // building the bytes or the address gives null.
            return InetAddress.getByAddress(hostname, SPIPUtil.ipToBytes(ip));
        } catch (Exception ex) {
            return null;
        }
    }
}
