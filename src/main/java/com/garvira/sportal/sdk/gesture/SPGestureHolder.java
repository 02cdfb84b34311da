/*
 * Shows a full-screen gesture-pattern lock over the top activity, either to verify a stored
 * pattern (with optional fingerprint or face-auth hand-off) or to set or change one. One shared
 * instance is re-initialised by build(), which calls init() to inflate the views and pick the
 * starting step from whether a password is stored. popup() then locks the orientation, sizes the
 * layout and shows it as a PopupWindow below API 23 or as a full-screen AlertDialog otherwise.
 * Patterns arrive in OnGestureCode, which advances the step machine and routes outcomes through
 * onVerified, and the fingerprint callbacks feed the same path. Closing goes through dismissPopup,
 * which cancels fingerprint scanning and restores the saved orientation, and the listener receives
 * one of the RESULT_ codes.
 */
package com.garvira.sportal.sdk.gesture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garvira.PLog;
import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPFingerprintCallback;
import com.garvira.comm.utils.SPFingerprintUtil;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopup;
import com.garvira.sportal.secid.uniq.SPUniqueIDProtection;

/**
 * Acts as the pattern widget's callback, the fingerprint callback and the click listener for its
 * own buttons, so all input for the lock screen lands on this one object.
 */
public class SPGestureHolder implements SPGestureWidget.GPCallback, SPFingerprintCallback, View.OnClickListener {
    public static final int RESULT_CANCEL = 0;    //取消验证
    public static final int RESULT_SUCC = 1;    //验证成功
    public static final int RESULT_FAIL = 2;    //验证失败
    public static final int RESULT_SWITCH = 3;    //切换用户

    // interface.
    public interface OnSPGestureCallback {
        /**
         * Called on each close path with RESULT_CANCEL, RESULT_SUCC, RESULT_FAIL or RESULT_SWITCH;
         * most calls in this class are wrapped in try/catch, so an exception thrown here does not
         * escape.
         */
        void OnGestureClose(int reason);
    }

    /**
     * Inflated layout root; its context is also used for toasts and for password storage calls.
     */
    private View mRootView;
    /**
     * Inner layer holding the title bar, the fingerprint views and the pattern container; popup()
     * pads it to position the pattern.
     */
    private View mGPLayer;
    private ImageView mBackView;
    /**
     * Secondary text button: a click reports RESULT_SWITCH instead of RESULT_CANCEL, and in the
     * isOEM_ProcGuangxi layout it becomes a non-clickable notice.
     */
    private TextView mBackExView;
    private TextView mHintText;
    private View mFPIcon;
    private View mFPConfigBtn;
    private View mFaceSwitchBtn;
    /**
     * Created lazily by toastMsg and reused, so a new message replaces the previous one.
     */
    private Toast mToast;
    // business logic
    private static final int STEP_INPUT_VERIFY = 0; // input password to verify
    private static final int STEP_INPUT_OLD = 1;    // input old password
    private static final int STEP_INPUT_NEW_FIRST = 2;    // input new password.
    private static final int STEP_INPUT_NEW_SECOND = 3;    // check the new password.
    private SPGestureWidget mGPWidget;
    /**
     * Current STEP_ value; chosen in init() and advanced by OnGestureCode.
     */
    private int mStep;
    /**
     * True for unlock verification, false for setting or changing the pattern; popup() and
     * onVerified act only when this is true.
     */
    private boolean mIsVerify;
    private boolean mCancelable;
    /**
     * Request id passed to SPUniqueIDProtection.onProtectResult when a cancelable verification
     * fails.
     */
    private long mReqID;
    private OnSPGestureCallback mListener;
    private Activity mActivity;
    /**
     * Orientation that mActivity requested before popup() locked it; -2 means nothing is saved, so
     * dismissPopup skips the restore.
     */
    private int mOrientation = -2;
    /**
     * popup() creates mPopup below API 23 and mDialog otherwise; isPopuping and dismissPopup
     * inspect both.
     */
    private PopupWindow mPopup = null;
    private AlertDialog mDialog = null;
    /**
     * Pattern from the first entry of a new password, compared with the second entry.
     */
    private String mFirstPassw;
    /**
     * Wrong attempts left before RESULT_FAIL; init() sets 0xFFFF, so onVerified reports failure
     * only after 65535 misses.
     */
    private int mFailTimes;

    // singleton. 
    private static SPGestureHolder _popupInstance = null;
    /**
     * Lazily creates and then keeps returning the same instance, so every build() re-initialises
     * the object that may already be on screen.
     */
    public static SPGestureHolder getInstance() {
        if (null == _popupInstance) {
            _popupInstance = new SPGestureHolder();
        }
        return _popupInstance;
    }

    // build a gesture widget.
    public static SPGestureHolder build(Context context,
                                        boolean isVerify, OnSPGestureCallback listener) {
        // This variant builds a non-cancelable lock with request id 0.
        SPGestureHolder gp = SPGestureHolder.getInstance();
        gp.init(context, isVerify, false, 0, listener);
        return gp;
    }

    public static SPGestureHolder build(Context context,
                                        boolean isVerify, boolean cancelable, long reqID, OnSPGestureCallback listener) {
        // A cancelable verification shows the close and secondary buttons and enables the
        // SPUniqueIDProtection check on wrong patterns.
        SPGestureHolder gp = SPGestureHolder.getInstance();
        gp.init(context, isVerify, cancelable, reqID, listener);
        return gp;
    }

    // clear the popup
    public static void clearPopup() {
        // Dismisses through the instance, so fingerprint scanning is cancelled and the orientation
        // restored as well.
        if (null != _popupInstance) {
            _popupInstance.dismissPopup();
        }
    }

    // is the popup wind show ?
    public static boolean isPopuping() {
        // The dialog is checked first; when it exists its state decides, even if mPopup is also
        // set.
        if (null != _popupInstance && null != _popupInstance.mDialog) {
            return _popupInstance.mDialog.isShowing();
        }
        // below API 23 the gesture shows in a popup window
        if (null != _popupInstance && null != _popupInstance.mPopup) {
            return _popupInstance.mPopup.isShowing();
        }
        return false;
    }

    // replace the popup that shows, or show one when forced.
    public static void replacePopup(Activity activity, boolean replace, OnSPGestureCallback listener) {
        // With replace false this only rebuilds when a lock is already visible; the rebuilt lock
        // is always a non-cancelable verification.
        if (isPopuping() || replace) {
            SPGestureHolder.build(activity, true, listener).popup(activity);
        }
    }

    // api helper functions
    private static boolean fpIsAvailable(Context context) {
        // Each fingerprint helper catches Throwable, so any error from the fingerprint utility
        // reads as unavailable or is ignored.
        try {
            return SPFingerprintUtil.isAvailable(context);
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean fpIsHardwareDetected(Context context) {
        try {
            return SPFingerprintUtil.isHardwareDetected(context);
        } catch (Throwable e) {
            return false;
        }
    }

    private static void fpAuthenticate(Context context,
                                       SPFingerprintCallback callback) {
        try {
            SPFingerprintUtil.authenticate(context, callback);
        } catch (Throwable e) {
        }
    }

    private static void fpRequestPermission(Activity activity) {
        try {
            SPFingerprintUtil.requestPermission(activity);
        } catch (Throwable e) {
        }
    }

    /**
     * Public so outside callers can stop a scan; dismissPopup and onFPAuthBlocked also call it.
     */
    public static void fpCancel() {
        try {
            SPFingerprintUtil.cancel();
        } catch (Throwable e) {
        }
    }

    // init.
    private void init(Context context, boolean isVerify, boolean cancelable, long reqID, OnSPGestureCallback listener) {
        // Views are inflated with the tracked top activity when there is one, otherwise with the
        // given context.
        Context activityContext = SPAppLifecycleHandler.topActivity;
        if (activityContext == null) {
            activityContext = context;
        }
        mListener = listener;
        mIsVerify = isVerify;
        // Example: a stored password with isVerify true gives STEP_INPUT_VERIFY; a stored password
        // with isVerify false gives STEP_INPUT_OLD for the change flow; no stored password gives
        // STEP_INPUT_NEW_FIRST whatever isVerify is.
        mStep = (SPGestureData.hasPassword(activityContext)) ? (mIsVerify ? STEP_INPUT_VERIFY : STEP_INPUT_OLD) : STEP_INPUT_NEW_FIRST;
        mFirstPassw = "";
        // Reset on every build so attempts from an earlier session do not carry over.
        mFailTimes = 0xFFFF;
        mReqID = reqID;
        mCancelable = cancelable;

        // load view layout.
        mRootView = SPResourseKit.inflateByName(activityContext, "sportal_gesture");
        mGPLayer = SPResourseKit.findViewByName(mRootView, "sportal_guesture_gplayer");

        //findViews.
        mFPIcon = SPResourseKit.findViewByName(mGPLayer, "sportal_fp_icon");
        mFPConfigBtn = SPResourseKit.findViewByName(mGPLayer, "sportal_fp_config");
        mFaceSwitchBtn = SPResourseKit.findViewByName(mGPLayer, "face_auth");
        // title bar.
        View titleBar = SPResourseKit.findViewByName(mGPLayer, "sportal_guesture_title_bar");
        TextView titleText = SPResourseKit.findViewByNameEx(titleBar, "sportal_guesture_title_text");
        mBackView = SPResourseKit.findViewByNameEx(titleBar, "sportal_guesture_btn_back");
        mBackExView = SPResourseKit.findViewByNameEx(mRootView, "sportal_guesture_btn_backex");
        // setup listener.
        mBackView.setOnClickListener(this);
        mBackExView.setOnClickListener(this);
        // Hidden by default; only the verify branch can show it, depending on hasFaceAuth.
        mFaceSwitchBtn.setVisibility(View.GONE);
        mFaceSwitchBtn.setOnClickListener(this);
        // Set or change mode always shows the title bar with an enabled back button and never
        // offers fingerprint.
        if (!mIsVerify) {
            titleBar.setVisibility(View.VISIBLE);
            titleText.setText("设置手势");
            mBackView.setEnabled(true);
            // for create new password.
            mFPIcon.setVisibility(View.GONE);
            mFPConfigBtn.setVisibility(View.GONE);
            final View box = SPResourseKit.findViewByName(mGPLayer, "sportal_guesture_box");
            if (SPViewUtil.isLandscape(activityContext)) {
                box.setPadding(4, 4, 4, 4);
            } else {
                Point ssize = SPViewUtil.screenSize(activityContext);
                // Splits the leftover height evenly above and below the square box: screen height
                // minus width, status bar and 96 dp of other content. Example: 1080x1920 at
                // density 3 with a 72 px status bar gives (1920-1080-72-288)/2 = 240 px each side.
                int padding = (ssize.y - ssize.x - SPViewUtil.getStatusBarHeight(activityContext) - (int) SPViewUtil.dp2px(activityContext, 96)) / 2;
                box.setPadding(0, padding, 0, padding);
            }
        } else {
            // for gesturing or change.
            if (!cancelable) {
                mBackView.setEnabled(false);
                titleBar.setVisibility(View.GONE);
                mBackExView.setVisibility(View.GONE);
                mBackExView.setEnabled(false);
            } else {
                // A cancelable lock keeps an empty, transparent title bar whose back button shows
                // a close icon.
                titleBar.setVisibility(View.VISIBLE);
                titleText.setText("");
                titleBar.setBackgroundDrawable(null);
                mBackView.setEnabled(true);
                mBackView.setImageDrawable(SPResourseKit.getDrawable(activityContext, "sportal_ic_gesture_close"));
                mBackExView.setVisibility(View.VISIBLE);
                mBackExView.setEnabled(true);
            }
            if (!SPGestureData.hasFaceAuth(activityContext)) {
                mFaceSwitchBtn.setVisibility(View.GONE);
            } else {
                mFaceSwitchBtn.setVisibility(View.VISIBLE);
            }
            // whether to show the fingerprint.
            if (!SPGestureData.hasPassword(activityContext)) {    // has no password.
                mFPIcon.setVisibility(View.GONE);
                mFPConfigBtn.setVisibility(View.GONE);
            } else if (fpIsAvailable(activityContext)) {    // has pass and is ready
                mFPIcon.setVisibility(View.VISIBLE);
                mFPConfigBtn.setVisibility(View.GONE);
            } else {
                mFPIcon.setVisibility(View.GONE);
                // config button.
                if (fpIsHardwareDetected(activityContext)) {
                    mFPConfigBtn.setVisibility(View.VISIBLE);
                    mFPConfigBtn.setOnClickListener(this);
                } else {
                    mFPConfigBtn.setVisibility(View.GONE);
                }
            }
            // 广西版本
            if (SPOEM.isOEM_ProcGuangxi()) {
                // Only on the plain verification step does the secondary button become a
                // bottom-aligned, non-clickable help line in black; in the other steps it is
                // hidden.
                if (mStep == STEP_INPUT_VERIFY) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBackExView.getLayoutParams();
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER;
                    params.setMargins(0, 0, 0, (int) SPViewUtil.dp2px(activityContext, 48));
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mBackExView.setLayoutParams(params);
                    mBackExView.setOnClickListener(null);
                    mBackExView.setVisibility(View.VISIBLE);
                    mBackExView.setTextColor(Color.BLACK);
                    mBackExView.setText("忘记密码，请联系管理员重置（内线1000）");
                } else {
                    mBackExView.setVisibility(View.GONE);
                }
            }
        }
        // for toast.
        mToast = null;
        // init the gesture widget.
        mGPWidget = new SPGestureWidget(activityContext, this);
        ViewGroup container = (ViewGroup) SPResourseKit.findViewByName(mGPLayer, "sportal_guesture_container");
        mGPWidget.setParentViewGroup(container);
        // hint text.
        mHintText = (TextView) SPResourseKit.findViewByName(mGPLayer, "sportal_guesture_hint");
        // Runs after mFPIcon visibility is set, because the verify hint depends on it.
        updateHintText();
    }

    /**
     * popup() returns early outside verify mode, so set and change flows can be shown only by
     * hosting this view directly.
     */
    public View rootView() {
        return mRootView;
    }

    @SuppressLint("InlinedApi")
    public void popup(final Activity activity) {
        // just check verify or pass.
        if (!mIsVerify) {
            return;
        }
        // dismiss first.
        clearPopup();
        if (null != SPAppLifecycleHandler.topActivity) {
            Log.e("TAG", SPAppLifecycleHandler.topActivity.getLocalClassName());
        }
        // The tracked top activity is preferred over the argument, and its orientation is what
        // gets locked and later restored.
        mActivity = SPAppLifecycleHandler.topActivity;
        if (mActivity == null) {
            mActivity = activity;
        }
        PLog.v("topActivity is %s", mActivity.getLocalClassName());
        // current orientation.
        mOrientation = mActivity.getRequestedOrientation();
        // set current orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int o = SPViewUtil.isLandscape(mActivity) ?
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            mActivity.setRequestedOrientation(o);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        // set popup size
        final Window window = mActivity.getWindow();
        final Point ssize = SPViewUtil.screenSize(mActivity);
        final Rect viewRect = new Rect(0, 0, 0, 0);
        // Only a non-fullscreen window has a status bar to skip; viewRect.top then holds its
        // height, which is removed from the usable height and used as the popup's y offset.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            window.getDecorView().getWindowVisibleDisplayFrame(viewRect);
        }
        ssize.y -= viewRect.top;
        // set layout box.
        int padding = 0;
        // Portrait reserves 48 dp (88 dp with the config button) and splits the remaining
        // height-minus-width gap top and bottom, with at least 24 dp. Example: 1080x1860 usable at
        // density 3 without the button gives (1860-1080-144)/2 = 318 px.
        if (ssize.y > ssize.x) {
            padding = 48;
            if (mFPConfigBtn.getVisibility() != View.GONE) { padding += 40; }
            padding = (ssize.y - ssize.x - (int) SPViewUtil.dp2px(mActivity, padding)) / 2;
            padding = Math.max(padding, (int) SPViewUtil.dp2px(mActivity, 24));
        } else {
            padding = (int) SPViewUtil.dp2px(mActivity, 12);
        }
        final View titleBar = SPResourseKit.findViewByName(mGPLayer, "sportal_guesture_title_bar");
        // With a visible title bar, the top gap comes from the bar's bottom margin (padding minus
        // its height, not below zero), and the layer itself gets only bottom padding.
        if (mIsVerify && null != titleBar && titleBar.getVisibility() == View.VISIBLE) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            lp.bottomMargin = Math.max(0, padding - lp.height);
            titleBar.setLayoutParams(lp);
            mGPLayer.setPadding(0, 0, 0, padding);
        } else {
            mGPLayer.setPadding(0, padding, 0, padding);
        }
        // try to pop it.
        try {
            // fingerprint
            fpRequestPermission(mActivity);
            if (SPGestureData.hasPassword(mActivity) && fpIsAvailable(mActivity)) {
                fpAuthenticate(mActivity, this);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // The PopupWindow is created and shown in a runnable posted to the decor view
                // rather than immediately; a failure to show is swallowed.
                final View token = window.getDecorView();
                token.post(new Runnable() {
                    @Override
                    public void run() {
                        mPopup = new PopupWindow(mRootView, ssize.x, ssize.y, true);
                        try {
                            mPopup.showAtLocation(token, Gravity.START | Gravity.TOP, 0, viewRect.top);
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                // The dialog uses the gesture layer's context with a full-screen theme and cannot
                // be cancelled by back or outside touch; the size from ssize is applied to its
                // window after show().
                AlertDialog.Builder builder = new AlertDialog.Builder(mGPLayer.getContext(),
                        SPPopup.themeFS());
                builder.setView(mRootView);
                builder.setCancelable(false);
                mDialog = builder.create();
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setCanceledOnTouchOutside(false);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(mDialog.getWindow().getAttributes());
                lp.gravity = Gravity.CENTER;
                lp.width = ssize.x;
                lp.height = ssize.y;
                mDialog.show();
                mDialog.getWindow().setAttributes(lp);
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        } catch (Exception e) {
        }
    }

    // OnClick listener.
    @Override
    public void onClick(View v) {
        // The back button gives RESULT_CANCEL, the secondary button RESULT_SWITCH.
        if (v == mBackView || v == mBackExView) {
            dismissPopup();
            try {
                mListener.OnGestureClose((v == mBackView) ? RESULT_CANCEL : RESULT_SWITCH);
            } catch (Exception e) {
            }
        } else if (v == mFaceSwitchBtn) {
            // Hands off to a face-auth activity by action name, then after 500 ms closes the lock
            // and reports RESULT_CANCEL.
            Intent intent = new Intent("action.start.face.auth");
            intent.putExtra(SPGestureData.ARG_IS_REGISTER, false);
            intent.putExtra(SPGestureData.ARG_FACE_ID, SPGestureData.getFaceId(v.getContext(), false));
            final Context context = v.getContext();
            context.startActivity(intent);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissPopup();
                    mListener.OnGestureClose(RESULT_CANCEL);
                }
            }, 500);
        } else if (v == mFPConfigBtn) {
            // Falls back to the general settings screen when starting the fingerprint settings
            // action throws.
            try {
                final Context context = v.getContext();
                context.startActivity(new Intent("android.settings.fingerprint_settings"));
            } catch (Exception ex) {
                try {
                    final Context context = v.getContext();
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (Exception e) { }
            }
        }
    }

    // update the hint text according to the process.
    private void updateHintText() {
        // The new-password steps take priority; otherwise the text depends on verify versus change
        // mode.
        if (mStep == STEP_INPUT_NEW_SECOND) {
            mHintText.setText("再次设置新手势");
        } else if (mStep == STEP_INPUT_NEW_FIRST) {
            mHintText.setText("设置新手势");
        } else {
            if (mIsVerify) {
                // The fingerprint wording needs both usable fingerprint and a visible icon;
                // onFPAuthBlocked later hides the icon and sets the text itself.
                if (fpIsAvailable(mHintText.getContext()) && mFPIcon.getVisibility() == View.VISIBLE) {
                    mHintText.setText("手势或指纹解锁");
                } else {
                    mHintText.setText("手势解锁");
                }
            } else {
                mHintText.setText("输入旧手势");
            }
        }
    }

    // OnGestureCode.
    @Override
    public void OnGestureCode(String codes, SPGestureWidget gpw) {
        // Second entry of a new pattern: a match saves it after a 200 ms correct animation, a
        // mismatch restarts at the first entry.
        if (mStep == STEP_INPUT_NEW_SECOND) {
            if (codes.equals(mFirstPassw)) {
                gpw.clearWithState(SPGestureWidget.STATE_CORRECT, 200, new Runnable() {
                    @Override
                    public void run() {
                        // success.
                        SPGestureData.setPassword(mRootView.getContext(), mFirstPassw);
                        toastMsg("设置手势成功");
                        // onVerified returns false outside verify mode, so set and change flows
                        // finish here with RESULT_SUCC, or with a back press on the hosting
                        // activity when there is no listener.
                        if (!onVerified(true)) {
                            if (null != mListener) {
                                try {
                                    mListener.OnGestureClose(RESULT_SUCC);
                                } catch (Exception ex) {
                                }
                            } else if (mRootView.getContext() instanceof Activity) {
                                ((Activity) mRootView.getContext()).onBackPressed();
                            }
                        }
                    }
                });
            } else {
                mStep = STEP_INPUT_NEW_FIRST;
                toastMsg("两次手势不匹配");
                gpw.clearWithState(SPGestureWidget.STATE_WRONG, 500, null);
            }
        } else if (mStep == STEP_INPUT_NEW_FIRST) {
            // A length over 3 means at least 4 codes; shorter patterns stay on this step.
            if (codes.length() > 3) {
                mFirstPassw = codes;
                mStep = STEP_INPUT_NEW_SECOND;
                gpw.clearWithState(SPGestureWidget.STATE_CORRECT, 200, null);
            } else {
                toastMsg("手势至少需要4个点");
                gpw.clearWithState(SPGestureWidget.STATE_WRONG, 500, null);
            }
        } else if (SPGestureData.validatePassword(mRootView.getContext(), codes)) {
            // In change mode a correct old pattern moves on to choosing the new one; onVerified
            // then does nothing because mIsVerify is false.
            if (!mIsVerify) {
                mStep = STEP_INPUT_NEW_FIRST;
            }
            // success.
            gpw.clearWithState(SPGestureWidget.STATE_CORRECT, 200, new Runnable() {
                @Override
                public void run() {
                    onVerified(true);
                }
            });
        } else {
            // just protect for the cancel with normal
            if (mIsVerify && mCancelable && SPUniqueIDProtection.onProtectResult(mReqID, SPUniqueIDProtection.FLAG_GESTURE, SPUniqueIDProtection.RESULT_FAIL)) {
                onClick(mBackView);
                return;
            }
            // error.
            toastMsg("手势验证失败");
            gpw.clearWithState(SPGestureWidget.STATE_WRONG, 500, new Runnable() {
                @Override
                public void run() {
                    onVerified(false);
                }
            });
        }
        // Runs at once, before the delayed runnables, so the hint already reflects the new mStep
        // while the pattern animation finishes.
        updateHintText();
    }

    // #override: SPFingerprintCallback.
    @Override
    public void onFPAuthFailed(CharSequence errString) {
        // Fingerprint messages are shown only while verifying; an empty error falls back to a
        // fixed failure text.
        if (mIsVerify) {
            if (TextUtils.isEmpty(errString)) {
                toastMsg("指纹验证失败");
            } else {
                toastMsg(errString.toString());
            }
        }
    }

    @Override
    public void onFPAuthSucceeded() {
        // A fingerprint alone is accepted only when a pattern is also stored, and the scan is
        // cancelled before reporting success.
        if (mIsVerify && SPGestureData.hasPassword(mRootView.getContext())) {
            try {
                fpCancel();
            } catch (Throwable e) {
            }
            onVerified(true);
        }
    }

    @Override
    public void onFPAuthBlocked(int code, CharSequence reason) {
        // After a lockout the icon is hidden and the hint reset so only the pattern remains, and
        // scanning is stopped.
        if (mIsVerify) {
            toastMsg("指纹已被系统锁定,请使用手势解锁.");
            mFPIcon.setVisibility(View.GONE);
            mHintText.setText("手势解锁");
            fpCancel();
        }
    }

    // handle the verification result.
    private boolean onVerified(boolean succ) {
        // Success resets the stored last time to 0, closes the lock, clears any toast and reports
        // RESULT_SUCC; failure only counts down mFailTimes and closes with RESULT_FAIL once it
        // drops below 1.
        if (mIsVerify) {
            if (succ) {
                SPGestureData.setLastTime(0);
                dismissPopup();
                if (null != mListener) {
                    toastMsg("");
                    try {
                        mListener.OnGestureClose(RESULT_SUCC);
                    } catch (Exception e) {
                    }
                }
            } else if (--mFailTimes < 1) {
                dismissPopup();
                try {
                    mListener.OnGestureClose(RESULT_FAIL);
                } catch (Exception e) {
                }
            }
        }
        // Returns mIsVerify so callers know whether this method handled completion.
        return mIsVerify;
    }

    // clear the popup.
    private void dismissPopup() {
        // Fingerprint scanning is stopped first, whichever window showed the lock.
        fpCancel();
        // mPopup is checked first; the dialog is dismissed only when this instance holds no
        // PopupWindow.
        if (null != mPopup) {
            try {
                mPopup.dismiss();
            } catch (Exception ex) {
                PLog.v(ex);
            }
        } else if (null != mDialog) {
            try {
                mDialog.dismiss();
            } catch (Exception ex) {
                PLog.v(ex);
            }
        }
        // restore the saved orientation.
        if (null != mActivity && mOrientation != -2) {
            mActivity.setRequestedOrientation(mOrientation);
        }
        mActivity = null;
        mOrientation = -2;
    }

    // toast message.
    private void toastMsg(String msg) {
        if (null == mToast) {
            mToast = Toast.makeText(mRootView.getContext(), "", Toast.LENGTH_SHORT);
        }
        // An empty message cancels the current toast instead of showing a blank one; onVerified
        // uses this on success.
        if (TextUtils.isEmpty(msg)) {
            mToast.cancel();
        } else {
            mToast.setText(msg);
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Restarts fingerprint scanning on the existing instance; does nothing before the first
     * build() or when no pattern is stored.
     */
    public static void openFingerPrint(Activity activity) {
        if (_popupInstance != null && SPGestureData.hasPassword(activity) && fpIsAvailable(activity)) {
            fpAuthenticate(activity,_popupInstance);
        }
    }
}
