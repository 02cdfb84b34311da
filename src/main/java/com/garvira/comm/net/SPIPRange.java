/*
 * Inclusive IPv4 range as two longs, ordered by start for sorting in SPIPPool.
 */
package com.garvira.comm.net;

import java.io.Serializable;

public class SPIPRange implements Comparable<SPIPRange>, Serializable {

    private static final long serialVersionUID = -7756971880955463225L;

    public long start;
    public long end;

    public SPIPRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int compareTo(SPIPRange another) {
        return start < another.start ? -1 : ((start == another.start) ? 0 : 1);
    }

    /**
     * Bounds are inclusive, so 10-20 and 20-30 intersect.
     */
    public boolean isIntersecting(long otherStart, long otherEnd) {
        return start <= otherEnd && end >= otherStart;
    }

    public boolean containts(long ip) {
        return ip <= end && ip >= start;
    }

    @Override
    public String toString() {
        return "SPIPRange[0x" + Long.toHexString(start) + "-0x" + Long.toHexString(end);
    }
}
