/*
 * Gives each login page a shared lifecycle: inflate stores the activity and model, resolves the
 * subclass's layout name to a resource id, inflates it, then calls onInflatedView so the subclass
 * can look up its views. findSubView reads mRootView, so it works only from onInflatedView onward.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;

/**
 * Base for the login pages. It inflates a layout by resource name and handles the token-app result
 * (REQUEST_CODE_GEN_TOKEN) for pages that set mSecIDTokenText. Its model callbacks are empty, so subclasses
 * override only what they use.
 */
public abstract class SPLoginPageHolder implements View.OnClickListener, SPAuthModel.OnAuthModelCallback
{
    protected Activity mActivity;
    protected SPAuthModel mAuthModel;
    protected View mRootView;
    protected Button mSubmitBtn;
    /**
     * Optional username box, filled from the token result only when it is set and empty.
     */
    protected EditText mSecIDUnameText;
    /**
     * Box the token result is written into; a subclass must set it before a REQUEST_CODE_GEN_TOKEN
     * result arrives.
     */
    protected EditText mSecIDTokenText;

    public abstract void onClick(View v);

    public abstract int index();
    
    protected abstract String layoutResName(Context context);

    protected abstract void onInflatedView();
    
    public abstract void setPageActived(boolean active);

    public View inflate(Activity activity, SPAuthModel portal)
    {
        mActivity = activity;
        mAuthModel = portal;

        int resid = SPResourseKit.getResId(mActivity, "layout", layoutResName(mActivity));
        mRootView = View.inflate(mActivity, resid, null);

        onInflatedView();
        
        mRootView.requestFocus();
        
        return mRootView;
    }

    public View rootView()
    {
        return mRootView;
    }
    
    /**
     * Returns true when the request code was handled here and false so the caller can pass it on.
     * Only RESULT_OK with errcode 0 uses the token; every other outcome shows a message.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == LibSecIDSDKLite.REQUEST_CODE_GEN_TOKEN)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                int errcode = data.getIntExtra("secid_errcode", 0);
                if (0 == errcode)
                {
                    String totp = data.getStringExtra("totp_token");
                    // When sub_token is above 0 the box already holds a password or prefix, so the
                    // token is appended: "abc" plus "123456" gives "abc123456". Otherwise the
                    // token replaces the text.
                    if(mAuthModel.currentAuthServer().sub_token > 0)
                        mSecIDTokenText.append(totp);// 密码+动态口令, 或者前缀+动态口令
                    else
                        mSecIDTokenText.setText(totp);// 动态口令模式
                    
                    if(null != mSecIDUnameText && mSecIDUnameText.getEditableText().toString().length() < 1)
                        mSecIDUnameText.setText(SPStringUtil.opt(data.getStringExtra("secid_username")));
                    
                    // Auto-login presses submit 50 ms later, after the boxes are filled.
                    if(mAuthModel.pkgconfig.auth_autologin || mAuthModel.record.auto_login)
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
                else
                    SPAuthViewKit.showMsgBox(mActivity, "提示", "获取360ID安全口令失败: " + data.getStringExtra("secid_errmsg"));
            }
            else
                SPAuthViewKit.showMsgBox(mActivity, "提示", "获取360ID安全口令失败");
            return true;
        }
        return false;
    }
    
    public void setBusy(boolean busy)
    {
        // mSubmitBtn stays null until a subclass assigns it in onInflatedView.
        if(null != mSubmitBtn)
            mSubmitBtn.setEnabled(!busy);
    }

    protected <T extends View> T findSubView(String name)
    {
        // The lookup is by resource name with an unchecked cast, so a view of another type throws
        // ClassCastException where the result is assigned.
        return (T)SPResourseKit.findViewByName(mRootView, name);
    }

    @Override
    public void onAuthModelStageChanged(SPAuthModel sender, int stage)
    {
    }

    @Override
    public void onAuthModelBusy(SPAuthModel sender, boolean busy, String prompt)
    {
    }

    @Override
    public void onAuthModelError(SPAuthModel sender, int errcode, String errmsg)
    {
    }

    @Override
    public void onAuthModelAuthChanged(SPAuthModel sender, SPAuthServerInfo authsvr)
    {
    }
}
