/*
 * Holds one candidate connection target, its host and port, together with its current load figure.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

/**
 * 负载项信息
 *
 */
public class SPLoadItem implements Serializable {
    private static final long serialVersionUID = 9065386847863033955L;
    public String host; // 用于连接的主机
    public int port; // 用于连接的端口
    public int load; // 当前负载
}
