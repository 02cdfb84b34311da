package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPHttpDownloadPopup;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.sportal.service.PortalSession;

/**
 * Base of the login screens: sets the session up before their first request, and ends a login.
 */
public class SPLoginBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SPApplication.setAppContext(this);
        SPLibBridge.initLibrary(this);
        PortalSession.instance(this);
    }

    // the top banner only shows in portrait
    protected void optimizeBannerView(View root, ImageView banner) {
        banner.setVisibility(SPViewUtil.isLandscape(this) ? View.GONE : View.VISIBLE);
    }

    /**
     * After a login: turns the session's tunnel on when the policy asks, as the panel does, shows
     * the notification, arms the gesture lock, then hands the extras back (or on to next) and finishes.
     */
    protected void commitLogin(SPUserDataInfo userdata, Bundle extras, Intent next) {
        if (userdata.policy.pkgappNCEnable && userdata.ncSvcList.size() > 0) {
            PortalSession.instance(this).setTunnelEnable(true);
        }
        SPNotifyManager.showNotification(this, true);
        SPGestureControl.startVerify(this, PortalSession.instance(this).me().uid, userdata.policy.gestureExpires, false, null);

        Intent data = null != next ? next : new Intent();
        data.putExtras(extras);
        if (null != next) {
            startActivity(next);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    // offers the newer build; declined or failed, the login goes on
    protected void updateAppSelf(final SPUserDataInfo userdata, final Bundle extras, final SPAppInfo appinfo) {
        final Runnable proceed = new Runnable() {
            public void run() {
                commitLogin(userdata, extras, null);
            }
        };
        SPPopupMsgBox.msgbox(this, "发现更新 " + appinfo.title, appinfo.comment, new SPPopupClosedListener() {
            @Override
            public void onDismissPositive(DialogInterface dialog) {
                String apkfile = SPFileUtil.getSdCardPath() + "/secdownloads/" + getPackageName() + ".apk";
                SPHttpDownloadPopup.download(SPLoginBaseActivity.this, appinfo.appfile, apkfile, true, proceed);
            }

            @Override
            public void onDismissNegative(DialogInterface dialog) {
                proceed.run();
            }

            @Override
            public void onDismissNeutral(DialogInterface dialog) {
                proceed.run();
            }
        }, "下载并更新", "放弃", null);
    }
}
