/*
 * Drives the credential step of login: it shows the current authentication server, adapts the form
 * to that server's type (password, certificate file or one-time token), and submits through the
 * shared SPAuthModel. It also runs a QR-code sign-in. A button requests a code from the gateway
 * and hands it to the token app. When that app returns, the page polls the gateway once a second
 * for up to a minute until the code is confirmed, then runs vpnAuth with the returned uid and
 * token. The fields qrcode, qrtime and mQRCodeTask carry that flow between gateway callbacks,
 * activity results and delayed main-thread posts; deactivating the page aborts the pending request
 * and zeroes qrtime, which stops polling.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopupChoice;
import com.garvira.sportal.entry.SPAuthQRCodeInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;

import java.io.File;

/**
 * Implements BrokerCallback so both QR-code requests, the GET and the CHECK, report back to
 * onGatewayBrokerRsp.
 */
public class SPLoginPageAuth extends SPLoginPageHolder implements GatewayBroker.BrokerCallback
{
    private View mBackBtn;
    private View mAuthsvrMoreView;
    private TextView mAuthsvrText;
    private View mAuthsvrPane;
    private EditText mUnameText;
    private View mUnameMoreView;
    private TextView mCertfileText;
    private TextView mModeText;
    private ImageView mModeImage;
    private CheckBox mRememberCKBox;
    private EditText mPasswText;
    private ImageView mPasswmaskImage;
    private View mSecidBtn;
    private TextView mSecTokenBtn;
    private ViewFlipper mModeFlipper;
    /**
     * Code info from the last QR-code GET response; cleared when a new GET starts, and check
     * responses are ignored while it is null.
     */
    private SPAuthQRCodeInfo qrcode = null;
    /**
     * Start of the polling window in milliseconds; 0 means no polling, and qrcodeCheck sends
     * nothing then.
     */
    private long qrtime = 0;
    /**
     * Gateway request in flight, kept so deactivating the page can abort it; cleared as soon as a
     * response arrives.
     */
    private GatewayBroker mQRCodeTask = null;

    @Override
    public int index()
    {
        // Page number 1; the connect page returns 0.
        return 1;
    }

    @Override
    protected String layoutResName(Context context)
    {
        return "sportal_page_login_auth";
    }

    @Override
    protected void onInflatedView()
    {
        mModeFlipper = findSubView("sportal_login_flipper_mode");
        mAuthsvrPane = findSubView("sportal_login_pane_authsvr");
        mAuthsvrText = findSubView("sportal_login_txt_authsvr");
        mAuthsvrMoreView = findSubView("sportal_login_ic_authsvr_more");
        mCertfileText = findSubView("sportal_login_txt_certfile");
        mUnameMoreView = findSubView("sportal_login_ic_uname_more");
        mUnameText = findSubView("sportal_login_edit_username");
        mPasswText = findSubView("sportal_login_edit_password");
        mPasswmaskImage = findSubView("sportal_login_img_passmask");
        mSecTokenBtn = findSubView("sportal_login_btn_secid");
        mRememberCKBox = findSubView("sportal_login_chk_autologin");
        mSubmitBtn = findSubView("sportal_login_btn_login");
        mSecidBtn = findSubView("sportal_login_img_mode_qrcode");
        mModeText = findSubView("sportal_login_txt_mode");
        mModeImage = findSubView("sportal_login_img_mode_ic");
        mBackBtn = findSubView("sportal_login_img_back");

        // The password field doubles as the token field, so the base class's token result
        // (REQUEST_CODE_GEN_TOKEN) is written into the password box.
        mSecIDTokenText = mPasswText;

        SPViewUtil.disableAutoKB(mActivity, mUnameText);
        mBackBtn.setVisibility(View.INVISIBLE);

        mAuthsvrText.setOnClickListener(this);
        mCertfileText.setOnClickListener(this);
        mPasswmaskImage.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        mSecidBtn.setOnClickListener(this);
        mModeText.setOnClickListener(this);
        mModeImage.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mSecTokenBtn.setOnClickListener(this);
        // The mode switch starts hidden; only the plain-password branch of onAuthModelAuthChanged
        // shows it, and only when the server offers QR sign-in.
        mModeImage.setVisibility(View.INVISIBLE);
        mModeText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setBusy(boolean busy)
    {
        super.setBusy(busy);

        mSubmitBtn.setEnabled(!busy);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the token app launched by authorizeApp for QR sign-in. Deactivating first
        // aborts any pending request and zeroes qrtime; qrtime then restarts at now, so the
        // 60-second poll window counts from the app's return.
        if(requestCode == LibSecIDSDKLite.REQUEST_CODE_AUTH_APP)
        {
            setPageActived(false);// 重置页面
            qrtime = System.currentTimeMillis();

            // resultCode is not checked; if reading the extra throws, for example when there is no
            // result intent, errcode stays 0 and polling still starts.
            int errcode = 0;
            try
            {
                errcode = data.getIntExtra("secid_errcode", 0);
            }
            catch (Exception e)
            {
            }

            if (0 == errcode)
            {
                qrcodeCheck();
            }

            // Consumed here so the base class never sees this request code.
            return true;
        }

        // Other codes, such as the token-generation result, go to the base class, which fills the
        // password box.
        return super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        if(v == mSubmitBtn)
        {
            String uname = null;

            // The remember choice is stored on the model before either submit path runs.
            mAuthModel.remember = mRememberCKBox.isChecked();

            SPAuthServerInfo authsvr = mAuthModel.currentAuthServer();
            // Certificate servers send the certificate file's absolute path as the username; all
            // other types send the typed username.
            if(authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT)
            {
                File cfile = new File(mCertfileText.getText().toString());
                // The file must exist and be smaller than 10240 bytes, so a 12,000-byte file fails
                // here. On failure, if an external SD card path is found and the portal enables
                // smx certificates, the SD card PIN is verified instead and its callback
                // authenticates with empty credentials; otherwise a message asks for a valid file.
                if(!cfile.exists() || cfile.length() >= 10*1024)
                {
                    if(null != SPFileUtil.getExtSdCardPath(mActivity) && mAuthModel.portalInfo.smxCertEnable)
                    {
                        final SPRunnable<String> callback = new SPRunnable<String>()
                        {
                            @Override
                            public void run()
                            {
                                mAuthModel.vpnAuth("", "", null, null);
                            }
                        };

                        SPAuthViewKit.verifySdcardPin(mActivity, "", mAuthModel.portalInfo.smxAlgCipher, mAuthModel.portalInfo.smxContainer, mAuthModel.portalInfo.smxApp, callback);
                    }
                    else
                        SPAuthViewKit.showMsgBox(mActivity, "提示", "请选择正确的证书文件");
                    return;
                }
                uname = cfile.getAbsolutePath();
            }
            else
            {
                if (TextUtils.isEmpty(mUnameText.getText().toString()))
                {
                    SPAuthViewKit.showMsgBox(mActivity, "提示", "请输入正确的用户名");
                    return;
                }
                uname = mUnameText.getText().toString();
            }
            // The password box is sent as it stands, including any token the base class appended
            // to it.
            mAuthModel.vpnAuth(uname, mPasswText.getText().toString(), null, null);
        }
        else if(v == mAuthsvrText)
        {
            // The chooser opens only with more than one server. The shown name is matched against
            // the list to preselect it: for names A, B, C with B shown, selected is 1, and with no
            // match it stays 0.
            if (mAuthModel.portalInfo.authList.size() > 1)
            {
                int selected = 0;
                String[] authNames = new String[mAuthModel.portalInfo.authList.size()];
                for(int i = 0; i < mAuthModel.portalInfo.authList.size(); i++)
                {
                    authNames[i] = mAuthModel.portalInfo.authList.get(i).name;
                    if (authNames[i].equals(mAuthsvrText.getText()))
                        selected = i;
                }
                SPPopupChoice.singleChoice(mActivity, "指定认证服务器", authNames, selected, new SPPopupChoice.SPChoiceCallback()
                {
                    @Override
                    public void OnPopupChoicedIndex(int index, CharSequence name)
                    {
                        mAuthModel.setAuthServer(index);
                    }
                });
            }
        }
        else if(v == mSecidBtn)
        {
            // Starts QR sign-in; the rest of the flow runs in onGatewayBrokerRsp and
            // onActivityResult.
            qrcodeGet();
        }
        else if(v == mModeText || v == mModeImage)
        {
            // Toggles the mode: if child 0, the password form, is showing, the QR view is shown,
            // and the reverse.
            onAuthViewFliped(0 == mModeFlipper.getDisplayedChild());
        }
        else if(v == mBackBtn)
        {
            mAuthModel.goBack();
        }
        else if(v == mPasswmaskImage)
        {
            // Selected means unmasked, so passing the selected state masks a shown password and
            // unmasks a hidden one.
            setPasswordMask(mPasswmaskImage.isSelected());
        }
        else if(v == mCertfileText)
        {
            // The chosen name is written into the text, which the submit branch then reads as a
            // file path.
            SPPopupChoice.choiceFile(mActivity, new String[]{".pfx",".p12",".pem"}, new SPPopupChoice.SPChoiceCallback()
            {
                @Override
                public void OnPopupChoicedIndex(int index, CharSequence filename)
                {
                    mCertfileText.setText(filename);
                }
            });
        }
        else if(v == mSecTokenBtn)
        {
            // The token comes back as REQUEST_CODE_GEN_TOKEN, which the base class writes into the
            // password box through mSecIDTokenText.
            LibSecIDSDKLite.generateToken(mActivity, "", 443, "", true);
        }
    }

    /**
     * Resets every control to the password layout, then applies the server type. The sender
     * parameter is not read, so setPageActived passes null.
     */
    @Override
    public void onAuthModelAuthChanged(SPAuthModel mode, SPAuthServerInfo authsvr)
    {
        mAuthsvrText.setText(authsvr.name);

        mUnameText.setVisibility(View.VISIBLE);
        mUnameMoreView.setVisibility(View.INVISIBLE);
        mCertfileText.setVisibility(View.INVISIBLE);
        mModeImage.setVisibility(View.INVISIBLE);
        mModeText.setVisibility(View.INVISIBLE);
        mSecTokenBtn.setVisibility(View.GONE);
        mPasswmaskImage.setSelected(true);
        mPasswmaskImage.setVisibility(View.VISIBLE);

        boolean mask = true;

        // Shows the QR view when the server offers it and either sub_qrcode is above 1 or the
        // model last had QR mode on: sub_qrcode 2 always opens it, 1 opens it only if qrcode_state
        // is true, 0 never does.
        onAuthViewFliped(authsvr.sub_qrcode > 0 && (authsvr.sub_qrcode > 1 || mAuthModel.qrcode_state));

        if(authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT)
        {
            mUnameText.setVisibility(View.INVISIBLE);
            mUnameMoreView.setVisibility(View.VISIBLE);
            mCertfileText.setVisibility(View.VISIBLE);
            mCertfileText.setText(mAuthModel.getUsername());
            mCertfileText.setHint("请单击选择证书文件");
            mPasswText.setHint("请输入证书密码");
        }
        else if(authsvr.sub_type == SPAuthServerInfo.AUTH_TYPE_SECID)
        {
            // sub_token picks what the box holds: 1 password plus token, 2 prefix plus token, any
            // other value the token alone; the base class appends or replaces to match.
            if(authsvr.sub_token == 1)
            {
                mPasswText.setHint("请输入密码+360ID动态口令");
            }
            else if(authsvr.sub_token == 2)
            {
                mPasswText.setHint("请输入前缀+360ID动态口令");
            }
            else
                mPasswText.setHint("请输入360ID动态口令");

            // The box holds a one-time code here, so it stays unmasked and the mask toggle is
            // hidden.
            mask = false;
            mSecTokenBtn.setVisibility(View.VISIBLE);
            mPasswmaskImage.setVisibility(View.INVISIBLE);

            // After 50 ms the token button is pressed automatically, so the token app opens as
            // soon as such a server is shown.
            SPIntentUtil.runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onClick(mSecTokenBtn);
                }
            },50);
        }
        else
        {
            // Only password servers get the QR mode switch, and only when sub_qrcode is above 0.
            mUnameText.setText(mAuthModel.getUsername());
            mModeImage.setVisibility(authsvr.sub_qrcode>0?View.VISIBLE:View.INVISIBLE);
            mModeText.setVisibility(authsvr.sub_qrcode>0?View.VISIBLE:View.INVISIBLE);
            mPasswText.setHint("请输入登录密码");
        }

        // Applied after the branches so the mask image's selected state matches the input type,
        // overriding the earlier setSelected(true).
        setPasswordMask(mask);
        // Prefills the stored password, replacing whatever the box held.
        mPasswText.setText(mAuthModel.getPassword());
    }

    /**
     * Keeps the image's selected state as the inverse of mask, which the mask click in onClick
     * relies on to toggle.
     */
    private void setPasswordMask(boolean mask)
    {
        mPasswmaskImage.setSelected(!mask);
        int type = mask ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        mPasswText.setInputType(type|InputType.TYPE_CLASS_TEXT);
        // Puts the cursor back at the end of the text after the input type changes.
        mPasswText.setSelection(mPasswText.getText().length());
    }

    /**
     * Stores the mode in the model so onAuthModelAuthChanged can restore it, shows flipper child 1
     * for QR or 0 for password, and labels the switch with the other mode.
     */
    private void onAuthViewFliped(boolean secid)
    {
        mAuthModel.qrcode_state = secid;
        mModeFlipper.setDisplayedChild(secid ? 1 : 0);
        mModeImage.setSelected(!secid);
        mModeText.setText(!secid ? "360ID快速登录" : "用户名密码登录");
    }

    @Override
    public void setPageActived(boolean active)
    {
        if(active)
        {
            SPAuthServerInfo authsvr = mAuthModel.currentAuthServer();
            mAuthsvrText.setText(authsvr.name);
            // The more icon shows only when there are several servers to choose from.
            mAuthsvrMoreView.setVisibility(mAuthModel.portalInfo.authList.size() > 1 ? View.VISIBLE : View.GONE);

            // The server pane is hidden when showAuthen is 2, or when it is 0 and only one server
            // exists; other values leave it as it is.
            if (mAuthModel.portalInfo.showAuthen == 2 || (mAuthModel.portalInfo.showAuthen == 0 && mAuthModel.portalInfo.authList.size() == 1))
                mAuthsvrPane.setVisibility(View.INVISIBLE);

            // Lays out the form for the current server as if it had just changed.
            onAuthModelAuthChanged(null, authsvr);
            mRememberCKBox.setChecked(mAuthModel.record.auto_login);

            // With auto-login from the package config or the saved record, the submit button is
            // pressed after 100 ms, once the form has been filled.
            if(mAuthModel.pkgconfig.auth_autologin || mAuthModel.record.auto_login)
            {
                SPIntentUtil.runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onClick(mSubmitBtn);
                    }
                }, 100);
            }
        }
        else
        {
            // Leaving the page clears busy state, aborts any QR request and zeroes qrtime, so an
            // already scheduled qrcodeCheck sends nothing.
            mAuthModel.fireBusy(false, "");
            if(null != mQRCodeTask)
                mQRCodeTask.abort();
            mQRCodeTask = null;
            qrtime = 0;
        }
    }

    private void qrcodeGet()
    {
        // Clearing qrcode stops polling, and check responses are ignored until the new code
        // arrives.
        qrcode = null;
        GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_QRCODE_GET);
        // Both QR requests name the current server's sub_id.
        req.data.put("auth_sub_id", String.valueOf(mAuthModel.currentAuthServer().sub_id));
        mQRCodeTask = mAuthModel.vpnRequest(req, this);
    }

    private void qrcodeCheck()
    {
        // qrtime 0 means the page was deactivated or the token app never returned, so polling
        // stops. So does a code that a new request has cleared.
        if (qrtime > 0 && null != qrcode)
        {
            GatewayReq req = new GatewayReq(GatewayBroker.SP_MSGID_SAC_QRCODE_CHECK);
            req.data.put("auth_sub_id", String.valueOf(mAuthModel.currentAuthServer().sub_id));
            // The token from the GET response identifies which code to check.
            req.data.put("token", qrcode.token);
            mQRCodeTask = mAuthModel.vpnRequest(req, this);
        }
    }

    @Override
    public void onGatewayBrokerRsp(GatewayRsp msgrsp)
    {
        // The request has finished, so there is nothing left to abort.
        mQRCodeTask = null;
        // A gateway error shows errmsg, or the text mapped from errcode when errmsg is empty; no
        // further check is scheduled after it.
        if (0 != msgrsp.errcode)
            SPAuthViewKit.showMsgBox(mActivity, "提示", "360ID快速认证失败: " + (TextUtils.isEmpty(msgrsp.errmsg) ? GatewayErrorText.getErrMsg(msgrsp.errcode) : msgrsp.errmsg));
        else if (GatewayBroker.SP_MSGID_SAC_QRCODE_GET.equals(msgrsp.msgid))
        {
            qrcode = new SPAuthQRCodeInfo();
            qrcode.parse(msgrsp.json);
            // Status 200 hands qrcode_data to the token app; its return arrives as
            // REQUEST_CODE_AUTH_APP in onActivityResult, which starts polling.
            if (qrcode.status == 200)
                LibSecIDSDKLite.authorizeApp(mActivity, "", 443, "", qrcode.qrcode_data, "", "");
            else
                SPAuthViewKit.showMsgBox(mActivity, "提示", "360ID快速认证失败: " + qrcode.message);
        }
        else if (GatewayBroker.SP_MSGID_SAC_QRCODE_CHECK.equals(msgrsp.msgid) && null != qrcode)
        {
            SPAuthQRCodeInfo restrsp = new SPAuthQRCodeInfo();
            restrsp.parse(msgrsp.json);
            qrcode.uid = restrsp.uid;
            // 200 means confirmed, so authentication runs with the returned uid and the code's
            // token. 405 means still pending: the check repeats after 1000 ms until more than
            // 60000 ms have passed since qrtime, so a check at 61 s shows the timeout. Any other
            // status shows the server's message.
            if (restrsp.status == 200)
                mAuthModel.vpnAuth(qrcode.uid, "", qrcode.token, null);
            else if (restrsp.status == 405)
            {
                if(System.currentTimeMillis() - qrtime > 60*1000)
                    SPAuthViewKit.showMsgBox(mActivity, "提示", "SecID快速认证超时，请重试");
                else
                {
                    SPIntentUtil.runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            qrcodeCheck();
                        }
                    }, 1000);
                }
            }
            else
                SPAuthViewKit.showMsgBox(mActivity, "提示", "360ID快速认证失败: " + restrsp.message);
        }
    }
}
