/*
 * Holds VPN interface settings for IPv4 and IPv6, namely addresses, DNS servers, preset and
 * assigned routes, plus the shared options. routesForJSONArray turns a JSON array into a list of
 * strings, and ipAddress joins the configured addresses.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 用于描述VPN配置信息
 * 
 *
 */
public class SPNCIFConfigInfo {
    public static final int MTU = 1400;
    
    // 公用的配置信息
    public String vpnHost;
    public int vpnPort;
    public boolean inetBlocking; // 是否拦截互联网访问
    
    // IPv4配置信息
    public String ipv4;
    public List<String> dns4 = new ArrayList<String>(); // 内网DNS
    public List<String> routeInclude4 = new ArrayList<String>(); // 预设置的路由
    public List<String> routeAssign4 = new ArrayList<String>(); // 后端分配的路由
    
    // IPV6配置信息
    public String ipv6;
    public List<String> dns6 = new ArrayList<String>(); // 内网DNS
    public List<String> routeInclude6 = new ArrayList<String>(); // 预设置的路由
    public List<String> routeAssign6 = new ArrayList<String>(); // 后端分配的路由
    
    public String[] wins;
    public int routeOpt;
    public boolean routeAuto; // 是否启用自动选择路径
    public String dnsSuffix;
    
    /**
     * Each element becomes its optString value; a null array gives an empty list, never null.
     */
    public static List<String> routesForJSONArray (JSONArray jsonArray) {
        List<String> routes = new ArrayList<String>();
        if (null != jsonArray) {
            for (int i = 0; i < jsonArray.length(); i++) {
                routes.add(jsonArray.optString(i));
            }
        }
        return routes;
    }
    
    public String ipAddress () {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(ipv4)) {
            sb.append(ipv4);
        }
        if (!TextUtils.isEmpty(ipv6)) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(ipv6);
        }
        return sb.toString();
    }
}
