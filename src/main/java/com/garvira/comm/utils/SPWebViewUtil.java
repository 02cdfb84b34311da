package com.garvira.comm.utils;

import android.webkit.WebView;

import com.garvira.PLog;

public class SPWebViewUtil {

    /**
     * Routes the app's WebView traffic through host:port by the system proxy properties the
     * WebView reads; failures are only logged.
     */
    public static boolean setProxy(WebView webview, String host, int port) {
        try {
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", String.valueOf(port));
            return true;
        } catch (Throwable ex) {
            PLog.v("SPWebViewUtil.setProxy failed: %s", ex.getMessage());
            return false;
        }
    }
}
