/*
 * A transparent activity that asks whether to restart the NC service. On confirmation it stops the
 * service, waits two seconds and starts it again with the stored SPNCServiceManagement.mNCData.
 * The prompt appears 200 ms after creation, and every choice ends in finish(); the restart
 * finishes only after its background task completes.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

public class SPNCConfigActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the translucent style covers the
		// placeholder view.
		setTheme(SPResourseKit.getStyleId(this, "AppTheme.SPortal.Translucent"));
		
		View view = new View(this);
		view.setBackgroundResource(android.R.color.transparent);
		setContentView(view);
		
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				SPNCConfigActivity.this.confirm();
			}
		}, 200);
	}
	
	private void confirm() {
		SPPopupMsgBox.msgbox(this, "NC配置", "重新连接", new SPPopupClosedListener() {
			@Override
			public void onDismissPositive(DialogInterface dialog) {
				super.onDismissPositive(dialog);
				(new ConnectTask()).execute();
			}
			
			@Override
			public void onDismissNegative(DialogInterface dialog) {
				super.onDismissNegative(dialog);
				
				SPNCConfigActivity.this.finish();
			}
			
			@Override
			public void onDismissNeutral(DialogInterface dialog) {
				super.onDismissNeutral(dialog);
				
				SPNCConfigActivity.this.finish();
			}
		}, "重新连接", "取消", "");
	}
	
	private class ConnectTask extends AsyncTask<String, String, String> {
		
		private AlertDialog dialog;
		
		@Override
		protected void onPreExecute() {
			// The waiting dialog is created here, before doInBackground runs, because
			// doInBackground later reads its context.
			dialog = SPPopupWaiting.popup(SPNCConfigActivity.this, "请稍候", null, "").dialog();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Dismisses the wait popup and closes the activity once the restart has been issued.
			dialog.dismiss();
			SPNCConfigActivity.this.finish();
			super.onPostExecute(result);
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			SPNCServiceManagement.stopNC(SPNCConfigActivity.this);
			// The two-second pause between stop and start runs on the worker thread, so the UI is
			// not blocked.
			SPSystemUtil.sleepEx(2000);
			SPNCServiceManagement.startNC(dialog.getContext(), SPNCServiceManagement.mNCData);
			
			return null;
		}
	}
}
