/*
 * Reads a scanned QR code that holds a URL and extracts the server to contact plus the code
 * carried in its query parameter "d".
 */
package com.garvira.sportal.secid;

import android.text.TextUtils;

import java.net.URL;
import java.net.URLDecoder;

/**
 * 二维码识别，获取服务器地址和二维码内容
 */
public class SPSecIDQRCode {
    public String host = "";
    public int port = 443;
    public String code = "";

    /**
     * Decodes query parameters in order and returns at the first one named "d". A host or port
     * passed in overrides the URL's; otherwise a URL without a port (getPort gives -1) falls back
     * to 443. Any exception, such as a malformed URL, no query, or a parameter before "d" without
     * "=", gives null.
     */
    public static SPSecIDQRCode recognize(String data, String host, int port) {
        try {
            URL url = new URL(data);
            String[] parts = url.getQuery().split("&");
            for (String part : parts) {
                //参数名称和参数内容
                int p = part.indexOf("=");
                if (URLDecoder.decode(part.substring(0, p), "UTF-8").equals("d")) {
                    SPSecIDQRCode ret = new SPSecIDQRCode();
                    ret.host = TextUtils.isEmpty(host) ? url.getHost() : host;
                    ret.port = (port > 1) ? port : ((url.getPort() < 2) ? 443 : url.getPort());
                    ret.code = URLDecoder.decode(part.substring(p + 1), "UTF-8");
                    return ret;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
