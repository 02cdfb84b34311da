/*
 * Runs the login page that asks for a second factor, based on the current auth server's sub_type:
 * an SMS or mail code, a 360ID dynamic token, or a plain dynamic token. setPageActived adapts the
 * form and, 100 ms later, fires the code request or token generation through onClick. A code
 * request goes to the gateway through vpnRequestVerifyCode. onGatewayBrokerRsp then either starts
 * a 60-second countdown on the request button or re-enables the button. Deactivating the page
 * cancels whatever mPendingTask and mTimerTask hold.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;

public class SPLoginPageVerify extends SPLoginPageHolder implements GatewayBroker.BrokerCallback {

	@Override
	public int index() {
		return 2;
	}
	
	@Override
	protected String layoutResName(Context context) {
		return "sportal_page_login_valid";
	}
	
	@Override
	protected void onInflatedView() {
		
		mTargetPane = findSubView("sportal_login_pane_target");
		mTargetImage = (ImageView)findSubView("sportal_login_img_target");
		mTargetText = (EditText)findSubView("sportal_login_edit_target");
		mCodeText = (EditText)findSubView("sportal_login_edit_code");
		mRequestBtn = (TextView)findSubView("sportal_login_btn_request");
		mSecTokenBtn = (TextView)findSubView("sportal_login_btn_secid");
		mSubmitBtn = (Button)findSubView("sportal_login_btn_validate");
		mBackBtn = findSubView("sportal_login_img_back");
		
		mSecIDUnameText = mTargetText;
		mSecIDTokenText = mCodeText;
		
		SPViewUtil.disableAutoKB(mActivity, mCodeText);
		
		mRequestBtn.setOnClickListener(this);
		mSecTokenBtn.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		
		// init
		mRequestBtn.setVisibility(View.VISIBLE); // 按钮 - 获取验证码
		mSecTokenBtn.setVisibility(View.GONE); // 按钮 - 360身份校验
	}
	
	@Override
	public void onClick(View v) {
		
		if(v == mSubmitBtn) {
			
			// The user name is sent only for 360ID logins; code logins send an empty name, and the
			// code itself is passed untrimmed.
			String uname = "";
			if(mAuthModel.currentAuthServer().sub_type == SPAuthServerInfo.AUTH_TYPE_SECID) {
				uname = mTargetText.getText().toString().trim();
			}
			mAuthModel.vpnAuth(uname, "", mCodeText.getText().toString(), null);
			
		}else if(v == mRequestBtn) {
			
			String target = SPStringUtil.opt(mTargetText.getText().toString());
			// An empty target sends nothing. Otherwise the button stays disabled until the request
			// fails or the countdown ends.
			if(target.length() > 0) {
				
				mRequestBtn.setEnabled(false);
				vpnRequestVerifyCode(target);
			}
			
		}else if(v == mSecTokenBtn) {
			LibSecIDSDKLite.generateToken(mActivity, "", 443, "", true);
			
		}else if(v == mBackBtn) {
			mAuthModel.goBack();
		}
	}
	
	@Override
	public void setPageActived(boolean actived) {
		
		if(actived) {
			
			SPAuthServerInfo authsvr = mAuthModel.currentAuthServer();
			
			// The mail branch below mirrors this one except for hints and image level. A preset
			// vcode_target makes the target read-only, while an empty one lets the user type it.
			if(authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_SMS) {
				mTargetPane.setVisibility(View.VISIBLE);
				
				mTargetText.setText(authsvr.vcode_target);
				mTargetText.setHint("请输入手机号");
				mCodeText.setHint("请输入短信验证码");
				
				SPViewUtil.setTextReadonly(mTargetText, !TextUtils.isEmpty(authsvr.vcode_target));
				mTargetImage.setImageLevel(1);
				
				// The request is posted to the main thread 100 ms later rather than called inline,
				// so it starts after setPageActived has returned. If no target is filled in, that
				// click does nothing.
				SPIntentUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						onClick(mRequestBtn);
					}
				}, 100);
				
			}else if(authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_MAIL){
				mTargetPane.setVisibility(View.VISIBLE);
				
				mTargetText.setText(authsvr.vcode_target);
				mTargetText.setHint("请输入电子邮件地址");
				mCodeText.setHint("请输入电子邮件验证码");
				
				SPViewUtil.setTextReadonly(mTargetText, !TextUtils.isEmpty(authsvr.vcode_target));
				mTargetImage.setImageLevel(2);
				
				SPIntentUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						onClick(mRequestBtn);
					}
				}, 100);
				
			}else if(authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_SECID){
				
				// sub_token only picks the hint: 1 and 2 ask for a password or a prefix before the
				// token, and any other value asks for the token alone.
				if(authsvr.sub_token == 1) {
					mCodeText.setHint("请输入密码+360ID动态口令");
				}else if(authsvr.sub_token == 2) {
					mCodeText.setHint("请输入前缀+360ID动态口令");
				}else {
					mCodeText.setHint("请输入360ID动态口令");
				}
				
				mTargetText.setHint("请输入用户名");
				mTargetText.setText(mAuthModel.getUsername());
				mTargetImage.setImageLevel(0);
				
				mRequestBtn.setVisibility(View.INVISIBLE);
				mSecTokenBtn.setVisibility(View.VISIBLE);
				
				SPIntentUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						onClick(mSecTokenBtn);
					}
				}, 100);
				
			}else {
				mCodeText.setHint("请输入动态口令");
				mTargetPane.setVisibility(View.INVISIBLE);
			}
			
		}else {
			
			// Leaving the page clears the busy state, aborts any pending request and removes
			// queued countdown ticks.
			mAuthModel.fireBusy(false, "");
			
			if(null != mPendingTask) {
				mPendingTask.abort();
				
			}
			mPendingTask = null;
			
			SPIntentUtil.removeMainCallbacks(mTimerTask);
			mTimerTask = null;
		}
	}
	
	@Override
	public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
		// Busy state and the pending task are cleared for every response; only the code-send
		// message id is acted on after that.
		mPendingTask = null;
		mAuthModel.fireBusy(false, "");
		
		if(GatewayBroker.SP_MSGID_SAC_CODE_SEND.equals(msgrsp.msgid)) {
			if(0 == msgrsp.errcode) {
				Toast.makeText(mActivity, "验证码已发送，请查收。", Toast.LENGTH_SHORT).show();
				
				scheduleTimerTask();
			}else {
				mRequestBtn.setEnabled(true);
				
				// The server's errmsg wins; when it is empty, the text comes from the errcode
				// lookup.
				SPAuthViewKit.showMsgBox(mActivity, "提示", "获取验证码失败: " + 
						(TextUtils.isEmpty(msgrsp.errmsg) ? GatewayErrorText.getErrMsg(msgrsp.errcode) : msgrsp.errmsg));
			}
		}
	}
	
	private void vpnRequestVerifyCode(String target) {
		// Busy is raised before the sub_type check, and only the SMS and mail types build a
		// request.
		mAuthModel.fireBusy(true, "请求验证码");
        
        GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_CODE_SEND);
        if(mAuthModel.currentAuthServer().sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_SMS) {
        	req.data.put("code_type", "sms");
        	
        }else if(mAuthModel.currentAuthServer().sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_MAIL){
        	req.data.put("code_type", "email");
        	
        }else {
        	return;
        }
        req.data.put("code_target", target);
        
        // The returned broker is kept so that setPageActived(false) can abort it; this page
        // receives the reply as the callback.
        mPendingTask = mAuthModel.vpnRequest(req, this);
	}
	
	private void scheduleTimerTask() {
		// Each call resets the start time; the Runnable is built once and then reused.
		mCodeMS = System.currentTimeMillis();
        
        if(null == mTimerTask) {
        	mTimerTask = new Runnable() {
        		@Override
				public void run() {
        			
					// Remaining time comes from elapsed whole seconds. For example, 2,500 ms after
					// the send, sec is 2, the button shows 58, and the tick reposts itself after
					// 1000 ms. At 60 s it restores the send label and re-enables the button.
					long sec = (System.currentTimeMillis() - mCodeMS)/1000;
					if(sec < 60) {
						mRequestBtn.setText(String.valueOf(60 - sec));
						SPIntentUtil.runOnMainThread(this, 1000);
					}else {
						mRequestBtn.setText("发送");
						mRequestBtn.setEnabled(true);
						
					}
				}
			};
        }
        SPIntentUtil.runOnMainThread(mTimerTask, 1);
	}
	
	private long mCodeMS;
	private Runnable mTimerTask;
	private GatewayBroker mPendingTask;
	private View mTargetPane;
	private ImageView mTargetImage;
	private EditText mTargetText;
	private EditText mCodeText;
	private TextView mRequestBtn;
	private TextView mSecTokenBtn;
	private View mBackBtn;
}
