/*
 * Normalizes an OEM name, stores it through SPApplication, and sends the native layer a JSON
 * configuration for it with SPLibBridge.loopbackExeCmdEx("sys_set_oem"). setOEMName maps short
 * aliases to full names and stops early if the result equals the stored name. The isOEM_* checks
 * read the stored name back through oemName(), so the name must be stored before the JSON is
 * built. The command runs on the caller's thread or on a new thread, chosen by sync.
 */
package com.garvira.comm.app;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.jni.LibSecurePortal;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public 
class SPOEM
{
	public final static String OEM_MAIN_CNTLS 	= "main_cntls";
	
	private final static String OEM_NONE 		= "";							// OEM定制：空定值
	private final static String OEM_SINA 		= "sina";
	private final static String OEM_BANKCOMM 	= "bankcomm";
	private final static String OEM_SINOPEC 	= "sinopec";
	private final static String OEM_MPOLICY_ZJ  = "mpolicy.zj";
	
	private final static String OEM_GOV_XIANGYANG = "gov.xiangyang";
	private final static String OEM_PROCURATORATE_GX = "procuratorate.guangxi";
	
	public final static String OEM_BANK_JYGX = "jygx";
	
	
	public static
	String oemName ()
	{
		return SPApplication.oemName ();
	}
	
	
	public static synchronized
	void setOEMName (final String oem_name_)
	{
		// Passes sync false, so the native command runs on a new thread and may finish after this
		// returns.
		setOEMName(oem_name_, false);
	}
	
	
	public static synchronized
	void setOEMName (final String oem_name_, final boolean sync)
	{
		// Lowercasing with Locale.ENGLISH gives the same result under every device locale, so the
		// case-insensitive alias checks below always see lowercased text.
		String oem_name = SPStringUtil.opt (oem_name_).toLowerCase (Locale.ENGLISH);
		// An empty name changes nothing: it is neither stored nor sent.
		if (oem_name.length () > 0)
		{
			// 将简写的OEM名称映射为完整名称
			if("zsh_otp".equals(oem_name))
			{
				oem_name = OEM_SINOPEC;
			}
			else
			if ("zjga".equalsIgnoreCase (oem_name))
			{
				oem_name = OEM_MPOLICY_ZJ;
			}
			else
			if("jtyh".equalsIgnoreCase (oem_name))
			{
				oem_name = OEM_BANKCOMM;
			}
			else
			if (oem_name.startsWith("jtyh"))
			{
				// An exact "jtyh" was handled above, so a suffix remains here: "jtyh_x" becomes
				// OEM_BANKCOMM + "_x", which isOEM_Bankcomm still accepts by its prefix.
				oem_name = OEM_BANKCOMM + oem_name.substring (4);
			}
			else
			if("xyzf".equalsIgnoreCase (oem_name))
			{
				oem_name = OEM_GOV_XIANGYANG;
			}
			else
			if("gxgj".equalsIgnoreCase (oem_name))
			{
				oem_name = OEM_PROCURATORATE_GX;
			}
			
			// The comparison comes after alias mapping, so an alias of the stored name also
			// returns here and no command is sent again.
			if (oem_name.equals(oemName()))
			{
				return; // OEM名已存在
			}
			
			// 保存OEM名称
			SPApplication.setOEMName (oem_name);
			JSONObject json = new JSONObject ();
			SPJSONUtil.put (json, "name", oemName ());
			
			if (isOEM_Sinopec ())
			{	
				SPJSONUtil.put (json, "vpn_host_ttl", "-1");
			}
			else
			if (isOEM_MPolicyZJ ())
			{
				SPJSONUtil.put (json, "no_tun_filter", 			"1"); 			// 是否使用TUN隧道进行地址拦截
				SPJSONUtil.put (json, "ssl_smx_global",			"1"); 			// 优先走国密SSL协议栈
				SPJSONUtil.put (json, "ssl_smx_cipher", 		"ECC-SM4-SM3");	// 配置国密模式下的密码套件
				
				JSONArray messages = new JSONArray ();
				JSONObject errmsg  = new JSONObject ();
				SPJSONUtil.put (errmsg, "errcode", "0x02000404");
				SPJSONUtil.put (errmsg, "cn", "证书信息错误，请联系网管人员");
				// The same text is also registered with GatewayErrorText in this process, besides
				// being sent in the messages array.
				GatewayErrorText.putErrMsg(0x02000404, "证书信息错误，请联系网管人员");
				messages.put (errmsg);
				
				SPJSONUtil.put (json, "messages", messages);
			}
			else
			if (isOEM_Bankcomm () || isOEM_jygx ())
			{
				SPJSONUtil.put (json, "vpn_host_ttl", "-1");
				SPJSONUtil.put (json, "dns_gateway", "1");
				JSONArray array = new JSONArray ();
				SPJSONUtil.put (json, "match_domains", array);
			}
			else
			if (OEM_MAIN_CNTLS.equalsIgnoreCase(oem_name))
			{
				SPJSONUtil.put (json, "ssl_smx_global", "1");
				SPJSONUtil.put (json, "ssl_smx_cipher", "ECC-SM4-SM3");
			}
			
			// 设置OEM
			Runnable doer = new Runnable ()
			{
				@Override
				public 
				void run ()
				{
					// Reads the stored name when the runnable runs, not when it is created, while
					// json was built before that.
					if (isOEM_MPolicyZJ ())
					{
						// 加载该OEM所需的库
						LibSecurePortal.systemLoadLibrary ("swskf");
						LibSecurePortal.systemLoadLibrary ("safekey");
						LibSecurePortal.systemLoadLibrary ("zdtoken_service_jni");
						LibSecurePortal.systemLoadLibrary ("ZD_sdcard_api");
						LibSecurePortal.systemLoadLibrary ("stdkeyapi");
						// The libraries load first, and a 500 ms pause follows before sys_set_oem
						// is sent.
						SPSystemUtil.sleepEx (500);
					}
					
					SPLibBridge.loopbackExeCmdEx ("sys_set_oem", json);
				}
			};
			
			// With sync true, the caller waits for the library loads, the pause and the command
			// while it still holds the class lock.
			if (sync)
			{
				doer.run();
			}
			else
			{
				new Thread(doer).start();
			}
		}
	}
	
	
	public static
	boolean isOEM_None ()
	{
		return TextUtils.isEmpty(oemName()) || "main".equalsIgnoreCase(oemName());
	}
	

	public static
	boolean isOEM_MPolicyZJ ()
	{
		return OEM_MPOLICY_ZJ.equalsIgnoreCase(oemName());
	}
	
	
	public static
	boolean isOEM_Sina ()
	{
		return OEM_SINA.equalsIgnoreCase(oemName());
	}
	
	
	public static
	boolean isOEM_Bankcomm () 
	{
		// The prefix clause covers suffixed names, such as OEM_BANKCOMM + "_x" from the alias
		// mapping.
		return OEM_BANKCOMM.equalsIgnoreCase(oemName()) || oemName().startsWith(OEM_BANKCOMM);
	}
	
	
	public static
	boolean isOEM_Sinopec ()
	{
		return OEM_SINOPEC.equalsIgnoreCase(oemName());
	}
	
	public static
	boolean isOEM_ProcGuangxi ()
	{
		return OEM_PROCURATORATE_GX.equalsIgnoreCase(oemName());
	}
	
	public static
	boolean isOEM_jygx ()
	{
		return OEM_BANK_JYGX.equalsIgnoreCase(oemName());
	}
	
	
	public static
	boolean isHostResolveOnce ()
	{
		// Covers only the names matched by isOEM_Bankcomm or isOEM_Sinopec; OEM_BANK_JYGX is not
		// included, though it is also sent vpn_host_ttl "-1".
		return isOEM_Bankcomm() || isOEM_Sinopec();
	}
}
