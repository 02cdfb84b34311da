/*
 * Describes a port range for one protocol, kept with from not above to, sortable and printable as
 * proto:from-to;.
 */
package com.garvira.comm.net;

import java.io.Serializable;

public class SPPortRange implements Comparable<SPPortRange>, Serializable {

    private static final long serialVersionUID = 1926521600259308772L;

    public static final int PROTO_ANY = 0; // Any
    public static final int PROTO_TCP = 1; // TCP
    public static final int PROTO_UDP = 2; // UDP
    public static final int PROTO_ICMP = 3; // ICMP

    public int proto = PROTO_ANY;
    public int from = 0;
    public int to = 0;

    public SPPortRange() {
        this(0, 0, PROTO_ANY);
    }

    /**
     * Ports may come in either order; they are swapped so the constructor yields from not above
     * to, e.g. (90, 80) gives 80-90.
     */
    public SPPortRange(int port1, int port2, int protocol) {
        proto = protocol;
        if (port1 > port2) {
            from = port2;
            to = port1;
        } else {
            from = port1;
            to = port2;
        }
    }

    @Override
    public int compareTo(SPPortRange another) {
        return (from == another.from) ? ((to < another.to) ? -1 : ((to == another.to) ? 0 : 1))
                : ((from < another.from) ? -1 : 1);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Protocol codes other than the three named ones print as any, e.g. a TCP range 80-90
        // prints tcp:80-90;.
        switch (proto) {
        case PROTO_TCP:
            sb.append("tcp");
            break;
        case PROTO_UDP:
            sb.append("udp");
            break;
        case PROTO_ICMP:
            sb.append("icmp");
            break;
        default:
            sb.append("any");
            break;
        }
        sb.append(":").append(from).append("-").append(to).append(";");
        return sb.toString();
    }
}
