/*
 * Login screen that fetches the portal's list of authentication servers, lets the user pick one
 * and enter a username and password or choose a .pfx/.p12 certificate file, then runs
 * SPLoginTaskV1 and passes a successful result to the base activity. onCreate builds the views and
 * schedules onUILoaded, which either logs in at once with configured credentials or restores
 * remembered ones and starts SPortalGetPortalTask. Every login path goes through startLogin, which
 * fetches portal info first when mPortalInfo is still null and otherwise calls performLogin. The
 * shared fields mPortalInfo, mAuthSvrName, mAuthProtocol, mUsername and mPassword carry state
 * between the UI callbacks and the background tasks.
 */
package com.garvira.sportal.sdk.deprecated;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPTripleDes;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopup;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPLoginBaseActivity;
import com.garvira.sportal.sdk.app.SPNotifyManager;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

import java.io.File;
import java.io.FilenameFilter;

public class SPLoginActivityV1 extends SPLoginBaseActivity implements View.OnClickListener, SPLoginTaskV1.OnLoginListener {
	
	/**
	 * Passes the context to SPLibBridge.initLibrary; nothing in this activity calls it.
	 */
	static public void initSecurePortal(Context ctx) {
		SPLibBridge.initLibrary(ctx);
	}
    
	private SPortalConf mConfig;
	private SPPortalInfo mPortalInfo;

	private View mRootView;
	private ImageView mTopBanner;
	private View mPaneAuthSvr;
	private View mPaneUsername;
	private View mPanePassword;
	private TextView mTextAuthSvr;
	private TextView mTextCertFile;
	private EditText mEditUsername;
	private EditText mEditPassword;
	private CheckBox mCkboxRemember;
	private CheckBox mCkboxAutoLogin;
	private Button mBtnLogin;
	private TextView mTextNotice;
	private ViewGroup mPaneCover;
	private ProgressBar mProgressBar;
	
	private String mSvrIP;
	private int mSvrPort = 443;
	private String mAuthSvrName = "";
	private String mUsername = "";
	private String mPassword = "";
	/**
	 * The code keeps the rule that mAutoLogin implies mRemember, in onClick, readOrWriteConfig and
	 * onLoginSPortalSuccess.
	 */
	private boolean mRemember = false;
	private boolean mAutoLogin = false;
	/**
	 * Holds the sub_type of the chosen auth server and decides whether the username field or the
	 * certificate picker is shown.
	 */
	private int mAuthProtocol = 0;
	/**
	 * Built in the same order as mPortalInfo.authList, so a dialog index maps straight to a list
	 * entry. It stays null until the portal list loads, and until then onSelectAuthSvr does
	 * nothing.
	 */
	private String[] mAuthSvrNameList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mConfig = SPortalConf.load(this);
		// A null value marks the portal list as not yet fetched; startLogin relies on this.
		mPortalInfo = null;
		
		mRootView = View.inflate(this, SPResourseKit.getResId(this, "layout", "sportal_activity_login_v1"), null);
		setContentView(mRootView);
		
		mTopBanner = (ImageView)SPResourseKit.findViewByName(mRootView, "sportal_login_banner");
		mPaneAuthSvr = SPResourseKit.findViewByName(mRootView, "sportal_login_pane_authsvr");
		mPaneUsername = SPResourseKit.findViewByName(mRootView, "sportal_login_pane_username");
		mPanePassword = SPResourseKit.findViewByName(mRootView, "sportal_login_pane_password");
		mTextAuthSvr = (TextView)SPResourseKit.findViewByName(mRootView, "sportal_login_txt_authsvr");
		mTextCertFile = (TextView)SPResourseKit.findViewByName(mRootView, "sportal_login_txt_certfile");
		mEditUsername = (EditText)SPResourseKit.findViewByName(mRootView, "sportal_login_edit_username");
		mEditPassword = (EditText)SPResourseKit.findViewByName(mRootView, "sportal_login_edit_password");
		mCkboxRemember = (CheckBox)SPResourseKit.findViewByName(mRootView, "sportal_login_chk_remmeber");
		mCkboxAutoLogin = (CheckBox)SPResourseKit.findViewByName(mRootView, "sportal_login_chk_autologin");
		mBtnLogin = (Button)SPResourseKit.findViewByName(mRootView, "sportal_login_btn_login");
		mTextNotice = (TextView)SPResourseKit.findViewByName(mRootView, "sportal_login_txt_notice");
		mPaneCover = (ViewGroup)SPResourseKit.findViewByName(mRootView, "sportal_login_pane_cover");
		mProgressBar = (ProgressBar)SPResourseKit.findViewByName(mRootView, "sportal_login_prog_waiting");
		
		optimizeBannerView(mRootView, mTopBanner);
		
		mAuthSvrName = mConfig.auth_server;
		mTextAuthSvr.setText(mAuthSvrName);
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// extra left padding for the checkboxes on older SDK versions
			int padding = (int) SPViewUtil.dp2px(this, 36f);
			mCkboxRemember.setPadding(padding, mCkboxRemember.getPaddingTop(), mCkboxRemember.getPaddingRight(), mCkboxRemember.getPaddingBottom());
			mCkboxAutoLogin.setPadding(padding, mCkboxAutoLogin.getPaddingTop(), mCkboxAutoLogin.getPaddingRight(), mCkboxAutoLogin.getPaddingBottom());
		}
		mTextAuthSvr.setOnClickListener(this);
		mTextCertFile.setOnClickListener(this);
		mCkboxRemember.setOnClickListener(this);
		mCkboxAutoLogin.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);
		// Sets which input is shown for the default protocol before any server list exists.
		onAuthProtocolChanged();
		
		// onUILoaded runs on the UI thread 100 ms after onCreate returns, so the layout is already
		// set when login or the portal fetch begins.
		mRootView.postDelayed(new Runnable(){ public void run(){onUILoaded();}}, 100L);
	}
	
	private void onUILoaded() {
		SPNotifyManager.showNotification(this, false);
    	
		// Configured auto-login hides every input and starts the login. Because mPortalInfo is
		// still null, the portal is fetched first and the login follows from it.
		if (mConfig.auth_autologin) {
			mUsername = mConfig.auth_username;
			mPassword = mConfig.auth_password;
			mPaneAuthSvr.setVisibility(View.INVISIBLE);
			mPaneUsername.setVisibility(View.INVISIBLE);
			mPanePassword.setVisibility(View.INVISIBLE);
			mCkboxRemember.setVisibility(View.INVISIBLE);
			mCkboxAutoLogin.setVisibility(View.INVISIBLE);
			mBtnLogin.setVisibility(View.INVISIBLE);
			startLogin();
		} else{
			// This also replaces mAuthSvrName with the remembered name, or with "" when nothing is
			// remembered. onPostExecute later uses that name to preselect a server and falls back
			// to index 0 when none matches.
			readOrWriteConfig(true);
			if (mRemember) {
				mEditUsername.setText(mUsername);
				mEditPassword.setText(mPassword);
				// For certificate logins mUsername holds the file name, so the remembered name
				// doubles as the picked certificate.
				mTextCertFile.setText(TextUtils.isEmpty(mUsername) ? "请选择证书文件" : mUsername);
			}
			mCkboxRemember.setChecked(mRemember);
			mCkboxAutoLogin.setChecked(mAutoLogin);
			// Passing the stored auto-login flag makes a remembered auto-login go straight on to
			// performLogin once the portal list arrives.
			new SPortalGetPortalTask(mAutoLogin).execute();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnLogin) {
			mAuthSvrName = mTextAuthSvr.getText().toString();
			if (mAuthProtocol == SPAuthServerInfo.AUTH_TYPE_CERT) {
				mUsername = mTextCertFile.getText().toString();
			} else {
				mUsername= mEditUsername.getEditableText().toString();
			}
			mPassword = mEditPassword.getEditableText().toString();
			mAutoLogin = mCkboxAutoLogin.isChecked();
			// Checking auto-login also forces remember, keeping the rule that one implies the
			// other.
			mRemember = mAutoLogin || mCkboxRemember.isChecked();
			if (mAuthProtocol == SPAuthServerInfo.AUTH_TYPE_CERT) {
				// The picked name is resolved under the SD card path and opened with the typed
				// password. A bad file or wrong password stops the login before any network call.
				if (!SPFileUtil.checkKeyStoreCertFile(SPFileUtil.getSdCardPath() + "/" + mTextCertFile.getText(), mPassword)) {
					SPAuthViewKit.showMsgBox(this, "提示", "证书文件无效或密码错误");
					return;
				}
			} else {
				if (TextUtils.isEmpty(mUsername)) {
					SPAuthViewKit.showMsgBox(this, "提示", "用户名不能为空");
					return;
				} else if (TextUtils.isEmpty(mPassword)) {
					SPAuthViewKit.showMsgBox(this, "提示", "密码不能为空");
					return;
				}
			}
			startLogin();
		} else if (v == mCkboxRemember) {
			// Unchecking remember clears auto-login.
			if (!mCkboxRemember.isChecked()) {
				mCkboxAutoLogin.setChecked(false);
			}
		} else if (v == mCkboxAutoLogin) {
			// Checking auto-login checks remember.
			if (mCkboxAutoLogin.isChecked()) {
				mCkboxRemember.setChecked(true);
			}
		} else if (v == mTextAuthSvr) {
			onSelectAuthSvr();
		} else if (v == mTextCertFile) {
			onPickCertFile();
		}
	}
	
	private void startLogin() {
		SPNotifyManager.showNotification(this, false);
		
		SPNCServiceManagement.startOrStopNC(this, false, true, true);
		if (null != mTextNotice) {
			mTextNotice.setText("");
		}
		if (null == mPortalInfo) { // portal information not loaded yet
			// true makes the task call performLogin once the portal list is filtered.
			new SPortalGetPortalTask(true).execute();
		} else {
			performLogin();
		}
	}
	
	private void performLogin() {
		// extras is created on first use, and the "sportal" key is set to "0" before every login.
		if (null == mConfig.extras) {
			mConfig.extras = new SPLiteBundle();
		}
		mConfig.extras.put("sportal", "0");

		String username = mUsername;
		// certificate login sends the certificate file content instead of the file name
		if (mAuthProtocol == SPAuthServerInfo.AUTH_TYPE_CERT &&
				username.length() < 128 && new File(SPFileUtil.getSdCardPath() + "/" + username).exists()) {
			byte[] bytes = SPFileUtil.readFile(SPFileUtil.getSdCardPath() + "/" + username);
			// Names of 128 characters or more, or names with no file under the SD card path, are
			// sent unchanged. mUsername itself keeps the file name for saving.
			username = Base64.encodeToString(bytes, Base64.NO_WRAP);
		}
		// This activity is the listener, so SPLoginTaskV1 reports back through onLoginBusy and
		// onLoginFinish below.
		new SPLoginTaskV1(this, mPortalInfo, null, mAuthSvrName, username, mPassword, mConfig.sdcard_pin, mConfig.extras, this).execute();
	}
	
	private void onLoginSPortalSuccess(boolean manual, SPAppInfo appinfo) {
		// Credentials are saved only for logins not driven by configured auto-login. onLoginFinish
		// always passes manual as true.
		if (!mConfig.auth_autologin && manual) {
			// save user account information
			mRemember = mAutoLogin || mRemember;
			readOrWriteConfig(false);
		}

		SPUserDataInfo userdata = PortalSession.instance(this).userdata();

		Bundle extras = new Bundle();
		extras.putString("vpn_username", mUsername); // always place the username and password for later use
		extras.putString("vpn_password", mPassword);

		// A non-null appinfo goes to the base class's updateAppSelf; otherwise the login is
		// committed directly.
		if (null != appinfo) {
			updateAppSelf(userdata, extras, appinfo);
		}
		else {
			commitLogin(userdata, extras, null);
		}
	}
	
	private void onSelectAuthSvr() {
		// The picker opens only when more than one server survived filtering.
		if (null != mAuthSvrNameList && mAuthSvrNameList.length > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, SPPopup.theme());
			builder.setTitle("选择认证服务器").setCancelable(true);
			builder.setItems(mAuthSvrNameList, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	// which indexes authList directly, which is valid because mAuthSvrNameList was
			    	// copied from it in the same order.
			    	mAuthSvrName = mPortalInfo.authList.get(which).name;
			    	mTextAuthSvr.setText(mAuthSvrName);
			    	// Switching servers can switch between password and certificate input.
			    	mAuthProtocol = mPortalInfo.authList.get(which).sub_type;
			    	onAuthProtocolChanged();
			    }
			});
			builder.setNegativeButton(Html.fromHtml("<font color='#13a0d6'>取消</font>"),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
			AlertDialog alert = builder.show();
			alert.setCanceledOnTouchOutside(true);
		}
	}
	
	protected void onAuthProtocolChanged() {
		if (mAuthProtocol == SPAuthServerInfo.AUTH_TYPE_CERT) {
			mEditUsername.setVisibility(View.INVISIBLE);
			mTextCertFile.setVisibility(View.VISIBLE);
		} else {
			mEditUsername.setVisibility(View.VISIBLE);
			mTextCertFile.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void onPickCertFile() {
    	// list returns null when the directory cannot be read, which is why the click handler
    	// checks pkfiles for null.
    	String[] pkfiles = new File(SPFileUtil.getSdCardPath()).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// The suffix match is case-sensitive, so files ending in ".PFX" are not offered.
				return filename.endsWith(".pfx") || filename.endsWith(".p12");
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this, SPPopup.theme());
		builder.setTitle("请选择证书文件").setCancelable(true);
		builder.setItems(pkfiles, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if (null != pkfiles && item < pkfiles.length) {
		    		mTextCertFile.setText(pkfiles[item]);
		    	}
		    }
		});
		builder.setNegativeButton(Html.fromHtml("<font color='#13a0d6'>取消</font>"),  new DialogInterface.OnClickListener() {
			@Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
    	});
		AlertDialog alert = builder.show();
		alert.setCanceledOnTouchOutside(true);
	}
	
	
	/**
	 * read true loads the fields from the "sportal" preferences, and read false stores them.
	 */
	private void readOrWriteConfig(boolean read) {
		if (read) {
			SharedPreferences sp = this.getSharedPreferences("sportal", Context.MODE_PRIVATE);
			mAutoLogin = sp.getBoolean("autologin", false);
			// A stored autologin of true turns remember on even if "remember" was saved false.
			// When remember is off, the server, username and password all come back as "".
			mRemember = mAutoLogin || sp.getBoolean("remember", false);

			mAuthSvrName = mRemember ? sp.getString("auth_server", "") : "";
			mUsername = mRemember ? sp.getString("username", "") : "";

			String enc = mRemember ? sp.getString("password", "") : "";
			// The password is stored encrypted with SPTripleDes and decrypted here only when
			// remembered.
			mPassword = mRemember ? SPTripleDes.decrypt(enc) : "";
		} else {
			SharedPreferences.Editor sp = this.getSharedPreferences("sportal", Context.MODE_PRIVATE).edit();
			sp.putBoolean("remember", mRemember);
			sp.putBoolean("autologin", mAutoLogin);
			// The server name is saved whether or not remember is set, but the username and
			// password are blanked when it is not.
			sp.putString("auth_server", mAuthSvrName);
			sp.putString("username", mRemember ? mUsername : "");
			sp.putString("password", mRemember ? SPTripleDes.encrypt(mPassword) : "");
			// apply writes asynchronously, so a read straight after may still see old values.
			sp.apply();
		}
    }

	@Override
	public void onLoginBusy(boolean busy) {
		mTextAuthSvr.setEnabled(!busy);
		mTextCertFile.setEnabled(!busy);
		mEditUsername.setEnabled(!busy);
		mEditPassword.setEnabled(!busy);
		mCkboxRemember.setEnabled(!busy);
		mCkboxAutoLogin.setEnabled(!busy);
		mBtnLogin.setEnabled(!busy);
		// The cover pane is shown while busy to block interaction with the form.
		mPaneCover.setVisibility(busy ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoginFinish(String errmsg, SPAppInfo appinfo) {
		if (TextUtils.isEmpty(errmsg)) {
			onLoginSPortalSuccess(true, appinfo);
		} else {
			// With configured auto-login the inputs stay disabled and hidden, so only the error
			// box is shown.
			if (!mConfig.auth_autologin) {
				onLoginBusy(false);
			}
			SPAuthViewKit.showMsgBox(this, "无法登录应用", errmsg);
			if (null != mTextNotice) {
				mTextNotice.setText("");
			}
		}
	}

	private class SPortalGetPortalTask extends AsyncTask<String, String, String> {

		/**
		 * When true, a successful fetch continues straight into performLogin.
		 */
		private boolean andLogin = false;
		
		public SPortalGetPortalTask(boolean login) {
			andLogin = login;
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			// Runs off the UI thread and assigns mPortalInfo from there. errcode 0 means success.
			GatewayRsp rsp = GatewayAgentAuth.getPortal(PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI());
			if(rsp.errcode == 0) {
				mPortalInfo = rsp.getData();
				if (null == mPortalInfo) {
					// A response with no data is replaced by an empty SPPortalInfo, so startLogin
					// will not fetch again.
					mPortalInfo = new SPPortalInfo();
				}
				return "";
			}
			// The error text goes to onPostExecute, where a non-empty result means failure.
			return rsp.errmsg;
		}
		
		@Override
		protected void onPreExecute() {
			onLoginBusy(true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			if (TextUtils.isEmpty(result)) {
				// Entries are removed in place without advancing i, so i ends as the count of kept
				// servers. pos tracks the last kept entry named mAuthSvrName and defaults to 0.
				// For example, with [A(sub-server), B, C] and name "C", A is removed, B moves to 0
				// and C to 1, giving pos 1 and i 2.
				int i = 0, pos = 0;
				while (i < mPortalInfo.authList.size()) {
					SPAuthServerInfo auth = mPortalInfo.authList.get(i);
					// drop sub-servers, QR code servers and unsupported auth types
					if (auth.id != auth.sub_id || auth.sub_qrcode == 2
							|| auth.sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_SMS || auth.sub_type == SPAuthServerInfo.AUTH_TYPE_VCODE_MAIL
							|| auth.sub_type == SPAuthServerInfo.AUTH_TYPE_TOKEN_OTP || auth.sub_type == SPAuthServerInfo.AUTH_TYPE_FINGER
							|| auth.sub_type == SPAuthServerInfo.AUTH_TYPE_OCSP || auth.sub_type == SPAuthServerInfo.AUTH_TYPE_CERTPASSW
							|| auth.sub_type == SPAuthServerInfo.AUTH_TYPE_QRCODE) {
						mPortalInfo.authList.remove(i);
						continue;
					}

					if (mAuthSvrName.equals(mPortalInfo.authList.get(i).name)) {
						pos = i;
					}
					i++;
				}
				// If every server was filtered out, mAuthSvrName and mAuthProtocol keep their
				// earlier values and the name list is not rebuilt.
				if (!mPortalInfo.authList.isEmpty()) {
					mAuthSvrName = mPortalInfo.authList.get(pos).name;
					mAuthProtocol = mPortalInfo.authList.get(pos).sub_type;
					mTextAuthSvr.setText(mAuthSvrName);

					mAuthSvrNameList = new String[mPortalInfo.authList.size()];
					for (int ii = 0; ii < mPortalInfo.authList.size(); ii ++) {
						mAuthSvrNameList[ii] = mPortalInfo.authList.get(ii).name;
					}
				}
				// The server row is shown only when more than one server remains and configured
				// auto-login is off.
				boolean visible = !mConfig.auth_autologin && i > 1;
		    	mPaneAuthSvr.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

				onLoginBusy(false);

				// On the login path, onAuthProtocolChanged is skipped, so the field visibility is
				// not refreshed for the chosen protocol.
				if(andLogin) {
					performLogin();
				} else {
					onAuthProtocolChanged();
				}
			} else{
				// A failed fetch leaves mPortalInfo null, so the next startLogin tries the portal
				// again.
				onLoginBusy(false);
				SPAuthViewKit.showMsgBox(SPLoginActivityV1.this, "无法连接应用", result);
			}
		}
	}

}
