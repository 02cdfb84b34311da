/*
 * The screen opened from the connection notification, offering close, clearing saved login data,
 * gesture setup, a tunnel toggle and an update check. Views are looked up by resource name, and
 * onCreate sets their initial state from PortalSession and SPortalConf before onClick handles
 * taps.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.sportal.service.PortalSession;

public class SPNotificationActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = View.inflate(this, 
				SPResourseKit.getResId(this, "layout", "sportal_activity_notification"), null);
		setContentView(rootView);
		
		mClose = SPResourseKit.findViewByName(rootView, "sportal_notify_close");
		mClear = SPResourseKit.findViewByName(rootView, "sportal_notify_clear");
		mGesture = SPResourseKit.findViewByName(rootView, "sportal_notify_gesture");
		mTunnel = SPResourseKit.findViewByName(rootView, "sportal_notify_tunnel");
		mTunnelIcon = (ImageView)SPResourseKit.findViewByName(rootView, "sportal_notify_tunnel_img");
		mUpgrade = SPResourseKit.findViewByName(rootView, "sportal_notify_upgrade");
		
		mClose.setOnClickListener(this);
		mClear.setOnClickListener(this);
		mGesture.setOnClickListener(this);
		mTunnel.setOnClickListener(this);
		mUpgrade.setOnClickListener(this);
		
		mSession = PortalSession.instance(getApplicationContext());
		SPortalConf config = SPortalConf.load(this);
		
		// Clearing is offered only when auto-login is off, and the gesture entry only when
		// gestureExpires is above zero.
		mClear.setVisibility(config.auth_autologin ? View.GONE : View.VISIBLE);
		mTunnelIcon.setSelected(mSession.isTunnelEnable());
		mGesture.setVisibility(mSession.userdata().policy.gestureExpires > 0 ? View.VISIBLE : View.GONE);
		
	}

	@Override
	public void onClick(View view) {
		
		if(view == mClose) {
			// Close behaves like the back key.
			onBackPressed();
			
		}else if(view == mClear) {
			// Empties the whole "sportal" preferences file, not just the login keys; apply writes
			// it asynchronously.
			SharedPreferences.Editor sp = getSharedPreferences("sportal", MODE_PRIVATE).edit();
		    sp.clear().apply();
		    Toast.makeText(this, "登录信息已经清除", Toast.LENGTH_LONG).show();
			
		}else if(view == mGesture) {
			
			SPGestureControl.configGesture(this);
			
		}else if(view == mTunnel) {
			// The icon takes the value setTunnelEnable returns rather than the requested one, so
			// it reflects the session's actual state.
			boolean b = !mTunnelIcon.isSelected();
			mTunnelIcon.setSelected(mSession.setTunnelEnable(b));
			
		}else if(view == mUpgrade) {
			
			// Starts the update check for this session's app_identify.
			SPSecAppUpdater.check(this, mSession.app_identify);
		}
	}
	
	private PortalSession mSession;
	private View mClose;
	private View mClear;
	private View mGesture;
	private View mTunnel;
	private ImageView mTunnelIcon;
	private View mUpgrade;
}
