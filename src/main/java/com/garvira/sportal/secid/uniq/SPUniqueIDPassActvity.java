/*
 * Full-screen activity with a blank view that asks the user to verify through a gesture popup or
 * face ID, for a request id and flag set passed in its intent. The gesture popup reports back
 * through OnGestureClose and face ID through onActivityResult. Both paths go through back, which
 * records the method flag and result before onBackPressed forwards them to
 * SPUniqueIDProtection.onProtectResult.
 */
package com.garvira.sportal.secid.uniq;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garvira.sportal.sdk.gesture.SPBiometrics;
import com.garvira.sportal.sdk.gesture.SPGestureHolder;

import java.util.ArrayList;
import java.util.List;

public class SPUniqueIDPassActvity extends Activity
                                   implements SPGestureHolder.OnSPGestureCallback 
{
    public final static String KEY_AUTHREQ_ID = "uniqueid.authreq.id";
    public final static String KEY_AUTHREQ_FLAGS = "uniqueid.authreq.falgs";
    
    /**
     * Same numeric values as SPUniqueIDProtection's RESULT_SUCC, RESULT_FAIL, RESULT_CANCEL and
     * RESULT_SWITCH, which onProtectResult passes on.
     */
    private final static int RESULT_SUCCESS = 2;
    private final static int RESULT_FAILED  = 3;
    private final static int RESULT_CANCEL  = 4;
    private final static int RESULT_SWITCH  = 5;
    
    private List<String> protections = new ArrayList<String>();

    private long        mReqID = 0;
    private int         mAuthFlags = 0;
    /**
     * A back press before any verification finishes therefore reports flag 0 with RESULT_CANCEL.
     */
    private int         mResultFlag = 0;
    private int         mResultCode = RESULT_CANCEL;
    private View        mRootView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Window window = getWindow();
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // An empty placeholder view; the visible UI comes from the gesture popup or the face ID
        // screen.
        mRootView = new View(this);
        setContentView(mRootView);
        
        mReqID = getIntent().getLongExtra(KEY_AUTHREQ_ID, 0);
        mAuthFlags = getIntent().getIntExtra(KEY_AUTHREQ_FLAGS, 0);
        
        SPUniqueID.requestPermissions(this, 1);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyThemeL() {
        Window w = getWindow();
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Comparing with 1 works only because FLAG_GESTURE is 0x1. For example, flags 3 select the
        // gesture, while flags 2 fall through to face ID, but only if SPBiometrics reports it
        // validated. Gesture wins whenever both are requested.
        boolean gesture = 1 == (mAuthFlags & SPUniqueIDProtection.FLAG_GESTURE);
        boolean faceid  = SPBiometrics.isFaceIDValidated() && (SPUniqueIDProtection.FLAG_FACE_ID == (mAuthFlags & SPUniqueIDProtection.FLAG_FACE_ID));
        if (gesture) {
            /* initialize popup */
            SPGestureHolder.build(this, true, true, mReqID, this)
                           .popup(this);
        } else if (faceid) {
            SPBiometrics.startFaceID(this, mReqID);
        } else {
            /* no usable protection: return with failure */
            back(mAuthFlags, RESULT_FAILED);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Runs for a real back press and for every exit through back, which sets mResultFlag and
        // mResultCode just before calling here.
        super.onBackPressed();
        
        /* callback and cleanup for untouched session */
        SPUniqueIDProtection.onProtectResult(mReqID, mResultFlag, mResultCode);
    }

    @Override
    public void OnGestureClose(int result) {
        if (result == SPGestureHolder.RESULT_SUCC) {
            back(SPUniqueIDProtection.FLAG_GESTURE, RESULT_SUCCESS);
        } else if (result == SPGestureHolder.RESULT_FAIL) {
            back(SPUniqueIDProtection.FLAG_GESTURE, RESULT_FAILED);
        } else if (result == SPGestureHolder.RESULT_SWITCH) {
            back(SPUniqueIDProtection.FLAG_GESTURE, RESULT_SWITCH);
        } else {
            back(SPUniqueIDProtection.FLAG_GESTURE, RESULT_CANCEL);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPBiometrics.REQ_CODE_FACE_ID) {
            // Without face ID the result is a cancel whatever the resultCode; with it, only
            // RESULT_OK counts as success.
            if (SPBiometrics.hasFaceID) {
                back(SPUniqueIDProtection.FLAG_FACE_ID, 
                        (resultCode == Activity.RESULT_OK) ? RESULT_SUCCESS : RESULT_FAILED);
            } else {
                back(SPUniqueIDProtection.FLAG_FACE_ID, RESULT_CANCEL);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * The fields must be set before onBackPressed, because that is where they are read and
     * reported.
     */
    private void back(int flag, int result) {
        mResultFlag = flag;
        mResultCode = result;
        this.onBackPressed();
        finish();
    }
    
}
