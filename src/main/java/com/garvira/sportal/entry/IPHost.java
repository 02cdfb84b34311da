/*
 * Serializable pair of an IP address string and a host name; both start as empty strings, and
 * toString prints them in one bracketed line.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

/**
 * 域名主机定义
 *
 */
public class IPHost implements Serializable{
    private static final long serialVersionUID = -1295029567622503709L;
    public String ip = "";
    public String host = "";
    
    public IPHost () {
        this("", "");
    }
    
    public IPHost (String ip, String host) {
        this.ip = ip;
        this.host = host;
    }
    
    @Override
    public String toString() {
        return "IPHost[ip=" + ip + ", host=" + host + "]";
    }
}
