/*
 * Holds an IP with a port range port1 to port2.
 */
package com.garvira.comm.net;

public class SPInetAddress {

    public String ip;
    public int port1;
    public int port2;

    /**
     * Widens on overlap or adjacency: 80-90 with 91-100 becomes 80-100, while 95-100 is refused.
     */
    public boolean mergePort(int port1, int port2) {
        if (this.port1 <= port2 + 1 && this.port2 >= Math.max(1, port1 - 1)) {
            this.port1 = Math.min(this.port1, port1);
            this.port2 = Math.max(this.port2, port2);
            return true;
        }
        return false;
    }
}
