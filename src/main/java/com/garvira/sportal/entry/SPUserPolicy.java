/*
 * Holds one user's security policy as public fields: network blocking ranges, an encrypted virtual
 * space, a gesture lock, device management and app management flags. Two parsers fill it from
 * differently shaped JSON. fromBrokerJSON builds a fresh instance from flat keys under "policy".
 * parseFromJSON overwrites the current instance from "mpolicy", whose "vspace" and "control"
 * members are JSON text that is parsed a second time. Both call initialize first, so a setting the
 * input omits or disables keeps its declared default, and toString gives the one-line form written
 * to the log.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.GatewayLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SPUserPolicy implements Serializable {
	private static final long serialVersionUID = 5470728710999922280L;
	/**
	 * 是否开启网络黑名单 
	 */
	public boolean inetBlockingEnable = false;
	/**
	 * 网络黑名单列表
	 */
	public List<SPIPRange> inetBlockingBlackList = new ArrayList<SPIPRange>();
	/**
	 * 是否启用虚拟空间
	 */
	public boolean vspaceEnable = false;
	/**
	 * 卸载APP时清除虚拟空间数据
	 * */
	public boolean vspaceEraseOnUninstall = false;
	/**
	 * root时清除虚拟空间数据
	 * */
	public boolean vspaceEraseOnRooted = false;
	/**
	 * 虚拟空间算法: aes or sm4
	 */
	public String vspaceAlgo = "aes";
	/**
	 * 多长时间清除虚拟空间数据
	 * */
	public int vspaceEraseOnTimeout = 0;
	/**
	 * 虚拟空间 - 白名单
	 */
	public String vspaceWhiteList = "";
	/**
	 * 虚拟空间 - 黑名单
	 */
	public String vspaceBlackList = "";
	/**
	 * 手势过期时长
	 */
	public int gestureExpires = 0;
	/**
	 * 容器登录是否使用手势
	 */
	public boolean gestureLogin = false;
	/**
	 * 是否启用设备管理
	 */
	public boolean dmEnable = false;
	/**
	 * 是否开启摄像头
	 */
	public boolean dmCameraEnable = true;
	/**
	 * 锁屏密码强度
	 */
	public int dmPasswordType = 0;
	/**
	 * 锁屏密码长度
	 */
	public int dmPasswordLen = 0;
	/**
	 * 多长时间后自动触发锁屏(单位: 秒, 0表示不触发)
	 */
	public int dmLockScreen = 0;	
	/**
	 * 是否启用应用管理的通告
	 */
	public boolean pkgappNotifyEnable = false;
	/**
	 * 是否启用应用管理的网关通告
	 */
	public boolean pkgappNCEnable = false;
	/**
	 * 应用升级策略
	 */
	public int pkgappUpgrade = 0;
	/**
	 * 单点登录配置模板
	 */
	public String pkgappSSOTemplate = "";
	
	/**
	 * Returns a new policy. The blocking list is read only when inet_blocking is positive (optInt
	 * gives 0 for a missing key), and the other settings only when a "policy" object is present.
	 */
	public static SPUserPolicy fromBrokerJSON(JSONObject json) {
		SPUserPolicy policy = new SPUserPolicy();
		policy.initialize();
		policy.inetBlockingEnable = json.optInt("inet_blocking") > 0;
		String blacks = json.optString("inet_blocking_exceptions");
		if(policy.inetBlockingEnable && !TextUtils.isEmpty(blacks)) {			
			// The trimmed rule string is split on "|", and the ranges from the combined pool
			// replace the cleared list object rather than being added to it.
			policy.inetBlockingBlackList = SPIPUtil.ipRulesToPool(blacks.trim(), "|").combine().getIPRanges();
		}	
		JSONObject mpolicy = json.optJSONObject("policy");
		if(null != mpolicy) {
			// Unlike parseFromJSON, the gesture values are read unconditionally, so gestureExpires
			// may stay 0 or be negative.
			policy.gestureLogin = mpolicy.optInt("gesture_login") > 0;
			policy.gestureExpires = mpolicy.optInt("gesture_expires");
			policy.vspaceEnable = mpolicy.optInt("vspace_enable") > 0;
			if(policy.vspaceEnable) {//虚拟空间
				policy.vspaceAlgo = mpolicy.optString("vspace_algo");
				// Only "RSA-SM4-SHA1", in any case, selects sm4. Any other text selects aes,
				// including the empty string that optString returns for a missing key.
				policy.vspaceAlgo = policy.vspaceAlgo.equalsIgnoreCase("RSA-SM4-SHA1")? "sm4" : "aes";
				policy.vspaceEraseOnUninstall = mpolicy.optInt("vspace_erase_uninstall") > 0;
				policy.vspaceEraseOnRooted = mpolicy.optInt("vspace_erase_rooted") > 0;
				// Taken as read, with no unit conversion.
				policy.vspaceEraseOnTimeout = mpolicy.optInt("vspace_erase_timeout");
			}
			policy.dmEnable = mpolicy.optInt("mdm_enable") > 0;
			if(policy.dmEnable) { //设备管理策略
				policy.dmCameraEnable = mpolicy.optInt("mdm_camera") > 0;
				policy.dmPasswordType = mpolicy.optInt("mdm_pass_type");
				policy.dmPasswordLen = mpolicy.optInt("mdm_pass_len");
				// Stored without the *60 scaling that parseFromJSON applies to lock_time.
				policy.dmLockScreen = mpolicy.optInt("mdm_lock_seconds");
			}
		}	
		return policy;
	}
	
	/**
	 * Mutates this instance in place. The split-tunnel section at the end runs even when "mpolicy"
	 * is absent, so such a payload yields the defaults plus the blocking settings.
	 */
	public void parseFromJSON(JSONObject userdata) {
		initialize(); //参数重置
        JSONObject mpolicy = userdata.optJSONObject("mpolicy");
        if(null != mpolicy) {
        	PLog.v("mpolicy=%s", SPJSONUtil.toString(mpolicy));
        	if(mpolicy.optInt("gesture_enable") > 0) { //手势页面
        		// Clamped to at least 1 whenever gestures are enabled: a missing value, 0 or -5
        		// all become 1, while 10 stays 10.
        		this.gestureExpires = Math.max(1, mpolicy.optInt("gesture_expires")); //过期时间
        		// Because gestureExpires is already at least 1 here, gestureLogin depends only on
        		// gesture_login being non-zero.
        		this.gestureLogin = (0 < this.gestureExpires ) && (0 != mpolicy.optInt("gesture_login", 0)); //是否使用手势登录
        	}
        	// "vspace" is itself a JSON string; when parseObject yields null, the virtual-space
        	// fields keep their reset values.
        	JSONObject vspace = SPJSONUtil.parseObject(mpolicy.optString("vspace"));
        	if(null != vspace) { //虚拟空间策略
        		this.vspaceEnable = (0 != vspace.optInt("enable_encrypt"));
        		if(this.vspaceEnable) {
	        		this.vspaceEraseOnUninstall = (0 != vspace.optInt("remove_type1")); //卸载可以清除数据开关
	        		this.vspaceEraseOnRooted = (0 != vspace.optInt("remove_type2")); //root清除数据开关
	        		// The timeout is kept only when remove_type3 is positive: remove_type3=1 with
	        		// timeout=30 gives 30, and remove_type3=0 gives 0 whatever timeout holds.
	        		this.vspaceEraseOnTimeout = (vspace.optInt("remove_type3") > 0 ? vspace.optInt("timeout") : 0); //过期时间
	        		this.vspaceWhiteList = vspace.optString("white_list", "");
	        		// The black list is read from the key "blank_list" exactly as the payload
	        		// names it.
	        		this.vspaceBlackList = vspace.optString("blank_list", "");
	        		// The algorithm name defaults to "aes" when absent. Only an SMx version of 4
	        		// from GatewayLink maps to sm4; every other result maps to aes.
	        		int smx = GatewayLink.getSSLSMXVersion(vspace.optString("encrypt_algorithm", "aes"));
	        		this.vspaceAlgo = (smx == 4? "sm4" : "aes");
        		}
        	}
        	//MDM设备管理策略
        	this.dmEnable = (0 != mpolicy.optInt("app_device_mdm", 0));
        	if(this.dmEnable) {
	        	// Device management needs both a non-zero app_device_mdm and a "control" string
	        	// that parses to an object; otherwise dmEnable ends up false.
	        	JSONObject dm = SPJSONUtil.parseObject(mpolicy.optString("control"));
	        	if(null != dm) { //设备管控策略
	        		this.dmEnable = true;
	        		// The camera stays enabled unless disable_camera is non-zero, so a missing key
	        		// leaves it on.
	        		this.dmCameraEnable = (0 == dm.optInt("disable_camera"));
	        		//锁屏密码要求
	        		if(dm.optInt("enable_pass_policy") > 0) {
	        			// Without a positive enable_pass_policy, the password type, length and
	        			// lock time stay at their reset value of 0.
	        			this.dmPasswordType = dm.optInt("pass_policy_type");
	        			this.dmPasswordLen = dm.optInt("pass_length");
	        			// lock_time counts only when lock_screen is at least 1. It is given in
	        			// minutes and scaled on the next line, so lock_time 5 becomes 300 seconds.
	        			this.dmLockScreen = (dm.optInt("lock_screen") >= 1 ? dm.optInt("lock_time") : 0);
	        			this.dmLockScreen *= 60; //单位转化为秒
	        		}
	        	} else {
	        		this.dmEnable = false;
	        	}
        	}
		} //[*]End if(null != mpolicy).
        
        //网络黑名单策略
        this.inetBlockingEnable = 0 != userdata.optInt("split_tunnel_open", 0);
        String blacks = userdata.optString("split_tunnel_list");
        // The list is replaced only when blocking is on and the string is non-empty; otherwise it
        // stays empty from initialize.
        if(this.inetBlockingEnable & !TextUtils.isEmpty(blacks)) {
       		this.inetBlockingBlackList = SPIPUtil.ipRulesToPool(blacks.trim(), "|").combine().getIPRanges();
       	}				

		PLog.v(this.toString());
	}
	
	/**
	 * Restores the flags and numbers to their declared defaults and empties the blocking list in
	 * place. vspaceAlgo, vspaceWhiteList, vspaceBlackList and pkgappSSOTemplate are not touched
	 * here, so they keep whatever they held before.
	 */
	private void initialize() {
		vspaceEnable = false;
		vspaceEraseOnUninstall = false;
		vspaceEraseOnRooted = false;
		vspaceEraseOnTimeout = 0;
		gestureExpires = 0;
		gestureLogin = false;
		inetBlockingEnable = false;
		inetBlockingBlackList.clear();	
		dmEnable = false;
		dmCameraEnable = true;
		dmPasswordType = 0;
		dmPasswordLen = 0;
		dmLockScreen = 0;
		pkgappNotifyEnable = false;
		pkgappUpgrade = 0;
		pkgappNCEnable = false;
	}
	
	/**
	 * Omits vspaceAlgo, the two list strings and pkgappSSOTemplate, but prints the whole blocking
	 * list.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UserPolicy[");
		sb.append("vspaceEnable=").append(this.vspaceEnable);
		sb.append(", vspaceEraseOnUninstall=").append(this.vspaceEraseOnUninstall);
		sb.append(", vspaceEraseOnRooted=").append(this.vspaceEraseOnRooted);
		sb.append(", vspaceEraseOnTimeout=").append(this.vspaceEraseOnTimeout);
		sb.append(", gestureExpires=").append(this.gestureExpires);
		sb.append(", gestureLogin=").append(this.gestureLogin);
		sb.append(", inetBlocking=").append(this.inetBlockingEnable);
		sb.append(", inetBlockingBlackList=").append(this.inetBlockingBlackList.toString());
		//设备管理信息
		sb.append(", dmEnable=").append(this.dmEnable);
		sb.append(", dmCameraEnable=").append(this.dmCameraEnable);
		sb.append(", dmPasswordType=").append(this.dmPasswordType);
		sb.append(", dmPasswordLen=").append(this.dmPasswordLen);
		sb.append(", dmLockScreen=").append(this.dmLockScreen);
		//应用管理
		sb.append(", pkgappNotifyEnable=").append(this.pkgappNotifyEnable);
		sb.append(", pkgappNCEnable=").append(this.pkgappNCEnable);
		sb.append(", pkgappUpgrade=").append(this.pkgappUpgrade);
		sb.append("]");
		return sb.toString();
	}
	
}
