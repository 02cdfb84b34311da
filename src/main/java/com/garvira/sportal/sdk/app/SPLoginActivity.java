/*
 * Drives the login screen from one SPAuthModel: the model reports stage, busy, error and
 * auth-server changes through callbacks, and the activity forwards each one to all three pages
 * before acting itself. The page shown in the ViewFlipper follows the model's stage, and a waiting
 * dialog follows its busy state. The final stage shows no page and instead hands the session
 * credentials to commitLogin or updateAppSelf.
 */
package com.garvira.sportal.sdk.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ViewFlipper;

import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;
import com.garvira.sportal.service.PortalSession;

/**
 * The multi-step login screen: the connect, auth and verify pages on one SPAuthModel, the page
 * of the model's stage shown.
 */
public class SPLoginActivity extends SPLoginBaseActivity implements SPAuthModel.OnAuthModelCallback {
    private SPAuthModel mModel;
    /**
     * Order matters: onAuthModelStageChanged indexes this array by stage, so position i must hold
     * the page for stage value i.
     */
    private final SPLoginPageHolder[] mPages = {new SPLoginPageConnect(), new SPLoginPageAuth(), new SPLoginPageVerify()};
    /**
     * The active page; null only until the first stage change in onCreate.
     */
    private SPLoginPageHolder mPage;
    private ViewFlipper mFlipper;
    /**
     * The open busy dialog, kept so that the next busy change can close it.
     */
    private SPPopupWaiting mWaiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModel = new SPAuthModel(this, this, true);
        mFlipper = new ViewFlipper(this);
        for (SPLoginPageHolder page : mPages) {
            // Each page's view goes in at its own index, so setDisplayedChild(page.index()) finds
            // it.
            mFlipper.addView(page.inflate(this, mModel), page.index());
        }
        setContentView(mFlipper);
        // Called once by hand so the starting stage's page is shown and mPage is set before
        // onActivityResult or back can use it.
        onAuthModelStageChanged(mModel, mModel.stage);
    }

    @Override
    public void onAuthModelStageChanged(SPAuthModel sender, int stage) {
        // The finishing stage has no page; returning here keeps mPages[stage] from being indexed
        // with it.
        if (SPAuthModel.STAGE_AUTH_OVER == stage) {
            mModel.saveTracks();
            PortalSession session = PortalSession.instance(this);
            Bundle extras = new Bundle();
            extras.putString("vpn_username", session.username);
            extras.putString("vpn_password", session.password);
            // User data that carries app package info takes the update path; otherwise the login
            // is committed at once with null package info.
            if (null != mModel.userdata.pkg_appinfo) {
                updateAppSelf(mModel.userdata, extras, mModel.userdata.pkg_appinfo);
            } else {
                commitLogin(mModel.userdata, extras, null);
            }
            return;
        }
        for (SPLoginPageHolder page : mPages) {
            page.onAuthModelStageChanged(sender, stage);
        }
        // The old page is deactivated before the new one is shown, so only one page is active at a
        // time.
        if (null != mPage) {
            mPage.setPageActived(false);
        }
        mPage = mPages[stage];
        mFlipper.setDisplayedChild(mPage.index());
        mPage.setPageActived(true);
    }

    @Override
    public void onAuthModelBusy(SPAuthModel sender, boolean busy, String notice) {
        for (SPLoginPageHolder page : mPages) {
            page.setBusy(busy);
            page.onAuthModelBusy(sender, busy, notice);
        }
        // An earlier dialog is closed first, so a busy call while already busy replaces it, and a
        // call with busy false just closes it.
        if (null != mWaiting) {
            mWaiting.close(0);
            mWaiting = null;
        }
        if (busy) {
            // The notice becomes the dialog's title; the message is left empty.
            mWaiting = SPPopupWaiting.popup(this, notice, null, null);
        }
    }

    @Override
    public void onAuthModelError(SPAuthModel sender, int errcode, String errmsg) {
        for (SPLoginPageHolder page : mPages) {
            page.onAuthModelError(sender, errcode, errmsg);
        }
        // Every page sees the error before the message box shows it.
        SPAuthViewKit.showMsgBox(this, "提示", errmsg);
    }

    @Override
    public void onAuthModelAuthChanged(SPAuthModel sender, SPAuthServerInfo authsvr) {
        for (SPLoginPageHolder page : mPages) {
            page.onAuthModelAuthChanged(sender, authsvr);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The active page gets the first chance to consume the result.
        if (!mPage.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // back aborts a pending request, then goes back a stage, then leaves
    @Override
    public void onBackPressed() {
        if (mModel.hasPendingTask()) {
            mModel.vpnAbort();
        } else if (SPAuthModel.STAGE_CONNECT != mModel.stage) {
            mModel.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
