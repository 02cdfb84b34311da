/*
 * Holds the current online session: VPN host and port, auth server, user id and name, plus a
 * string map for extra values.
 */
package com.garvira.sportal.entry;

import java.util.HashMap;
import java.util.Map;

/*
 * 在线信息
 * 
 */
public class SPOnlineInfo {
    public String vpn_host = "";
    public int vpn_port = 0;
    public String auth_server = "";
    public int uid = 0;
    public String username = "";
    public Map<String, String> extra = new HashMap<>(); // 额外的数据存储
}
