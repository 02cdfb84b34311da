/*
 * Checks the gateway app store for a different build of this package and offers to download it.
 * check starts CheckTask, which shows a waiting popup and queries the app list in the background
 * using the VPN host, port, SNI and session ticket. It then closes the popup and shows either an
 * update prompt or a no-update notice.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPHttpDownloadPopup;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.gateway.GatewayAgentAppstore;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.service.PortalSession;

import java.util.List;

public class SPSecAppUpdater {

	public static void check(Context context, String app_identify) {
		CheckTask task = new CheckTask();
	    task.context = context;
	    task.appID = app_identify;
	    task.execute();
	}
	
	private static class CheckTask extends AsyncTask<String, String, SPAppInfo> {
		
		private SPPopupWaiting waiting;
		private Context context;
		private String appID;
		
		@Override
		protected SPAppInfo doInBackground(String... params) {
			String vpn_host = PortalSession.vpnHost();
			int vpn_port = PortalSession.vpnPort();
			String ticket = PortalSession.instance(context).me().ticketstr;
			String pkgname = SPApplication.getPkgName(context);
			
			GatewayRsp rsp = GatewayAgentAppstore.queryAppList(vpn_host, vpn_port, PortalSession.vpnSNI(), ticket, pkgname, appID);
			// Only the first entry of a successful, non-empty list is considered; failures and
			// empty lists end in the no-update notice.
			if(rsp.errcode == 0) {
				List<SPAppInfo> appList = rsp.getData();
				
				if(!appList.isEmpty()) {
					SPAppInfo app = appList.get(0);
					// Package time is reduced to seconds to match mtime, so 5,432 ms becomes 5.
					// Any difference, older or newer, counts as an update when the package names
					// match.
					long apktime = SPSystemUtil.getAppPackTime(context)/1000;
					PLog.v("Check Update: local_time=" + apktime + ", store_time=" + app.mtime);
					
					if(pkgname.equals(app.pkgname) && apktime != app.mtime) {
						return app;
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			waiting = SPPopupWaiting.popup(context, "正在检查更新，请稍候", null, null);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(final SPAppInfo result) {
			// Closes the waiting popup before either result dialog appears.
			waiting.close(-1);
			
			if(null != result) {
				SPPopupMsgBox.msgbox(context, "发现更新 " + result.title, result.comment, new SPPopupClosedListener() {
					@Override
					public void onDismissPositive(DialogInterface dialog) {
						super.onDismissPositive(dialog);
						
						// The APK is saved under secdownloads on the SD card and named after the
						// package.
						String apkfile = SPFileUtil.getSdCardPath() + "/secdownloads/" + SPApplication.getPkgName(CheckTask.this.context) + ".apk";
						SPHttpDownloadPopup.download(CheckTask.this.context, result.appfile, apkfile, true, null);
					}
				}, "下载并更新", "放弃", null);
				
			}else {
				SPPopupMsgBox.popup(context, "提示", "没有更新");
			}
			
			super.onPostExecute(result);
		}
	}
}
