/*
 * Injects fixed host-to-IPv4 mappings into the platform's internal InetAddress lookup cache
 * through reflection, so later name lookups in the process can return them. The constructor finds
 * the cache object and its put method, whose owning class and signature differ before and from
 * Android N. If reflection fails, the error is logged and pushing into the platform cache does
 * nothing. localCache keeps the built address array for each host, so repeated puts reuse it.
 */
package com.garvira.comm.utils;

import android.os.Build;

import com.garvira.PLog;
import com.garvira.sportal.entry.IPHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SPHostsCache {

    private Map<String, InetAddress[]> localCache;
    private Object addressCache = null;
    private Method putByHost = null;
    private Method putByHostAndNetId = null;

    public SPHostsCache() {
        try {
            localCache = new HashMap<>();
            Field faddressCache = null;
            // Below N the cache is a static field of InetAddress; from N on it is a static field
            // of Inet6AddressImpl.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Class<InetAddress> klass = InetAddress.class;
                faddressCache = klass.getDeclaredField("addressCache");
            } else {
                Class klass = Class.forName("java.net.Inet6AddressImpl");
                faddressCache = klass.getDeclaredField("addressCache");
            }
            faddressCache.setAccessible(true);
            // get(null) works because the field is static.
            addressCache = faddressCache.get(null);
            Class cacheKlass = addressCache.getClass();
            try {
                // Tries put(host, addresses) first and falls back to put(host, netId, addresses);
                // at most one of the two methods is set.
                putByHost = cacheKlass.getDeclaredMethod("put", String.class, InetAddress[].class);
            } catch (NoSuchMethodException exx) {
                putByHostAndNetId = cacheKlass.getDeclaredMethod("put", String.class, int.class, InetAddress[].class);
            }
        } catch (Exception ex) {
            PLog.i(ex.getLocalizedMessage());
            PLog.v(ex);
        }
    }

    public void flushCache(List<IPHost> iphosts) {
        for (IPHost iphost : iphosts) {
            this.put(iphost.host, iphost.ip);
        }
    }

    public void put(String hostname, String ip) {
        InetAddress[] addr = localCache.get(hostname);
        // Once a host has an entry, a later call with another ip reuses the stored array, so the
        // first ip given stays in effect until clear.
        if (null == addr) {
            addr = new InetAddress[]{SPNetUtil.buildInet4Address(hostname, ip)};
            localCache.put(hostname, addr);
        }
        // Pushed into the platform cache on every call, even when the array came from localCache.
        put(hostname, addr);
    }

    private void put(String hostname, InetAddress[] addresses) {
        try {
            if (null != putByHost) {
                putByHost.invoke(addressCache, hostname, addresses);
            } else if (null != putByHostAndNetId) {
                // Network id 0 is passed for every entry.
                putByHostAndNetId.invoke(addressCache, hostname, 0, addresses);
            }
        } catch (Exception ex) {
            PLog.i(ex.getLocalizedMessage());
            PLog.v(ex);
        }
    }

    public void clear() {
        // Only localCache is emptied; entries already pushed into the platform cache stay there.
        localCache.clear();
    }
}
