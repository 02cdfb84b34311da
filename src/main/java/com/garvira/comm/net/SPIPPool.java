/*
 * Builds a set of IPv4 ranges held as unsigned values in longs, cutting out configured exclusions
 * as ranges are pushed. combine sorts and merges the pool, and containtsIP and a compact result
 * depend on calling it after the last push. makeRouteTable then splits each range into CIDR blocks
 * through SPIPUtil.
 */
package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SPIPPool {

    public static final long LOOPBACK_MIN = 2130706432L;
    public static final long LOOPBACK_MAX = 2147483647L;
    public static final long MULTICAST_MIN = 3758096384L;
    public static final long MULTICAST_MAX = 4026531839L;

    /**
     * Ranges in push order until combine sorts and merges them.
     */
    private List<SPIPRange> pool;
    /**
     * Applied only in pushIPRange, so later changes leave ranges already in the pool untouched;
     * clear does not empty this list.
     */
    private List<SPIPRange> exclusions;

    public static SPIPPool exclusionPool() {
        SPIPPool pool = new SPIPPool();
        pool.pushIPRange(LOOPBACK_MIN, LOOPBACK_MAX); // 127.0.0.0 - 127.255.255.255
        pool.pushIPRange(MULTICAST_MIN, MULTICAST_MAX); // 224.0.0.0 - 239.255.255.255
        pool.pushIP("203.0.113.126");
        return pool.combine();
    }

    public SPIPPool() {
        pool = new ArrayList<SPIPRange>();
        exclusions = new ArrayList<SPIPRange>();
    }

    public List<SPIPRange> getIPRanges() {
        return pool;
    }

    public void clear() {
        pool.clear();
    }

    public SPIPPool setExclusions(List<SPIPRange> ipranges) {
        exclusions.clear();
        if (null != ipranges) {
            exclusions.addAll(ipranges);
        }
        return this;
    }

    public SPIPPool pushIP(String ip) {
        return pushIP(SPIPUtil.ipToLong(ip));
    }

    public SPIPPool pushIP(long ip) {
        pushIPRange(ip, ip);
        return this;
    }

    public SPIPPool pushIPRange(String startIp, String endIp) {
        return pushIPRange(SPIPUtil.ipToLong(startIp), SPIPUtil.ipToLong(endIp));
    }

    public SPIPPool pushIPMask(String netip, String mask) {
        long ip = SPIPUtil.ipToLong(netip);
        long m = SPIPUtil.ipToLong(mask);
        return pushIPRange(SPIPUtil.getStartAddress(ip, m), SPIPUtil.getEndAddress(ip, m));
    }

    public SPIPPool pushIPRange(long startIp, long endIp) {
        // Empty or negative ranges are dropped, which also discards the empty pieces the recursion
        // produces. The first intersecting exclusion splits the range into the parts before and
        // after it, each pushed again so further exclusions apply, e.g. 10-20 with exclusion 15-15
        // gives 10-14 and 16-20, while exclusion 5-25 leaves nothing.
        if (startIp >= 0 && startIp <= endIp) {
            for (SPIPRange exclusion : exclusions) {
                if (exclusion.isIntersecting(startIp, endIp)) {
                    pushIPRange(startIp, exclusion.start - 1);
                    pushIPRange(exclusion.end + 1, endIp);
                    return this;
                }
            }
            pool.add(new SPIPRange(startIp, endIp));
        }
        return this;
    }

    public SPIPPool combine() {
        // The copy holds the same SPIPRange objects, so merging edits them in place before the
        // pool is rebuilt.
        List<SPIPRange> items = new ArrayList<SPIPRange>(pool);
        Collections.sort(items);
        for (int i = 0; i < items.size(); i++) {
            for (int j = i + 1; j < items.size(); j++) {
                // ranges already merged away are marked with -1 and skipped
                if (items.get(j).start < 0 || items.get(i).end < 0) {
                    continue;
                }
                // Sorted by start, so once a range begins past i.end plus one no later range can
                // touch i. Adjacent ranges merge too, e.g. 1-5, 6-9, 20-30 become 1-9 and 20-30.
                if (items.get(i).end + 1 < items.get(j).start) {
                    break;
                }
                items.get(i).end = Math.max(items.get(i).end, items.get(j).end);
                // j is marked with -1 instead of being removed so the indices stay valid during
                // both loops.
                items.get(j).end = -1;
                items.get(j).start = -1;
            }
        }
        pool.clear();
        for (SPIPRange item : items) {
            if (item.start >= 0) {
                pool.add(item);
            }
        }
        return this;
    }

    public List<SPIPCIDR> makeRouteTable() {
        List<SPIPCIDR> routes = new ArrayList<SPIPCIDR>();
        for (SPIPRange item : pool) {
            SPIPUtil.ipRangeToCIDR(routes, item.start, item.end);
        }
        return routes;
    }

    /**
     * Relies on the pool being sorted and merged by combine, since the scan stops at the first
     * range starting above ip, e.g. with 1-9 and 20-30, ip 15 stops at the second range and
     * returns false.
     */
    public boolean containtsIP(long ip) {
        for (SPIPRange ipr : pool) {
            if (ip < ipr.start) {
                break;
            }
            if (ip <= ipr.end) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SPIPPool[");
        for (SPIPRange ipr : pool) {
            sb.append(SPIPUtil.longToIP(ipr.start)).append("-");
            sb.append(SPIPUtil.longToIP(ipr.end)).append(",");
        }
        sb.append("]");
        return sb.toString();
    }
}
