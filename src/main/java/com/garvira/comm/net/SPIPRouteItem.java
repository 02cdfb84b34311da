package com.garvira.comm.net;

/**
 * A route as network and mask strings, printed as network/mask.
 */
public class SPIPRouteItem {

    public String network; // network address
    public String mask; // netmask

    public SPIPRouteItem() {
    }

    public SPIPRouteItem(String network, String mask) {
        this.network = network;
        this.mask = mask;
    }

    @Override
    public String toString() {
        return network + "/" + mask;
    }
}
