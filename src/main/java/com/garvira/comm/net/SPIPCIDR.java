/*
 * Holds one CIDR route entry: network address as a long and prefix.
 */
package com.garvira.comm.net;

public class SPIPCIDR {

    public long address;
    public int prefix;

    public SPIPCIDR(long address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }
}
