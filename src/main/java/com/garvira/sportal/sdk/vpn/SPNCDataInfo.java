/*
 * Serializable bundle of VPN tunnel parameters that SPNCServiceManagement fills from the portal
 * session and passes to SPNCService as an Intent extra. Callers write the public fields directly.
 * The list fields start as empty ArrayLists, so callers add to them rather than assign them.
 */
package com.garvira.sportal.sdk.vpn;

import com.garvira.comm.net.SPIPRange;
import com.garvira.sportal.entry.SPServiceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * VPN连接参数
 */
public class SPNCDataInfo implements Serializable {

    private static final long serialVersionUID = -5443388683841050280L;

    //VPN服务器地址
    public String vpn_host;
    //VPN服务端口
    public int vpn_port = 443;
    //登录成功获取的票据信息
    public byte[] ticket;
    //用户名
    public String username;
    //国密加密算法
    public String smxEncryptAlgorithm;
    //VPN错误次数
    public int errorTimes = 0;

    //应用列表
    public List<SPServiceInfo> svcList = new ArrayList<>();

    //是否启用网络访问阻断，及阻断的地址黑名单
    public boolean inetBlockingEnable = false;
    /**
     * Filled together with inetBlockingEnable from the session policy in startOrStopNC.
     */
    public List<SPIPRange> inetBlockingBlackList = new ArrayList<>();

    //允许走VPN的包名
    public List<String> allowedPkgNames = new ArrayList<>();
    //允许不走VPN的包名
    public List<String> bypassPkgNames = new ArrayList<>();
    //允许不走VPN的IP地址
    public List<String> bypassIPs = new ArrayList<>();

    //自动登陆
    public boolean autoLogin = false;
    //是否Toast提示
    public boolean toastMsg = true;

    //是否启用DNS网关
    public boolean dnsGateway = false;

    /**
     * Builds a one-line summary for logging. The ticket bytes, bypassIPs and dnsGateway are not
     * included, and each list prints through its own toString, e.g. svcList=[] when empty.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SPNCDataInfo[");
        sb.append("vpn=").append(vpn_host).append(":").append(vpn_port);

        sb.append(",username=").append(username);
        sb.append(",smxEncryptAlgorithm=").append(smxEncryptAlgorithm);

        sb.append(",svcList=").append(svcList);

        sb.append(",inetBlockingEnable=").append(inetBlockingEnable);
        sb.append(",inetBlockingBlackList=").append(inetBlockingBlackList);
        sb.append(",allowedPkgNames=").append(allowedPkgNames);
        sb.append(",bypassPkgNames=").append(bypassPkgNames);

        sb.append(",errorTimes=").append(errorTimes);
        sb.append(",autoLogin=").append(autoLogin);
        sb.append(",toastMsg=").append(toastMsg);
        sb.append("]");
        return sb.toString();
    }
}
