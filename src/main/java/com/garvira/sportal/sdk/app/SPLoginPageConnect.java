/*
 * Collects the gateway host and port and asks the model to connect. When activated it fills both
 * fields from the model and, if a host and a positive port are stored, presses connect by itself
 * after 50 ms, so the same validation runs on both paths.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;

public class SPLoginPageConnect extends SPLoginPageHolder
{
    private EditText mHostText;
    private EditText mPortText;
    
    @Override
    public int index()
    {
        // Page number 0; the credential page returns 1.
        return 0;
    }
    
    @Override
    protected String layoutResName(Context context)
    {
        return "sportal_page_login_conn";
    }
    
    @Override
    protected void onInflatedView()
    {
        mHostText = findSubView("sportal_login_edit_vpnhost");
        mPortText = findSubView("sportal_login_edit_vpnport");
        mSubmitBtn = findSubView("sportal_login_btn_connect");
        
        SPViewUtil.disableAutoKB(mActivity, mHostText);
        
        mSubmitBtn.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        if(v == mSubmitBtn)
        {
            String host = mHostText.getEditableText().toString().trim();
            int port = SPStringUtil.parseInt(mPortText.getEditableText().toString());
            // The host is trimmed and the port must parse to 1 or more, so an empty host or port 0
            // shows a message instead of connecting.
            if(TextUtils.isEmpty(host) || port < 1)
                SPAuthViewKit.showMsgBox(mActivity, "提示", "请输入正确的服务器地址和端口");
            else
                mAuthModel.vpnConnect(host, port);
        }
    }

    @Override
    public void setPageActived(boolean active)
    {
        if(active)
        {
            mHostText.setText(mAuthModel.vpn_host);
            mPortText.setText(String.valueOf(mAuthModel.vpn_port));
            if(SPStringUtil.opt(mAuthModel.vpn_host).length() > 0 && mAuthModel.vpn_port > 0)
            {
                SPIntentUtil.runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onClick(mSubmitBtn);
                    }
                }, 50);
            }
        }
    }
}
