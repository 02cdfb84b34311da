/*
 * Shows alert dialogs and checks the PIN for an SMX TF card. showMsgBox shows an alert, or a toast
 * when the activity is finishing. verifySdcardPin tries remembered PINs on a worker thread and
 * asks the user only if none of them initialises the card. A PIN that works is kept in mem_pin for
 * the process, is also written to the private file sdcard_pin.bin when the user asks, and is
 * handed to postTask. clearCachedPin drops both copies.
 */
package com.garvira.sportal.sdk.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvira.PLog;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.view.SPPopup;
import com.garvira.comm.view.SPPopupInputBox;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.HashSet;
import java.util.Set;

public class SPAuthViewKit {

    public static void showMsgBox(Activity activity, String title, String msg) {
        showMsgBox(activity, title, msg, null);
    }

    public static void showMsgBox(final Activity activity, String title, String msg, final SPAuthPositiveTask positive) {
        // A finishing activity cannot show the dialog, so the message falls back to a long toast.
        if (activity.isFinishing()) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, SPPopup.theme());
        // msg is placed inside HTML markup, so it is rendered as HTML.
        builder.setTitle(title).setMessage(Html.fromHtml("<font color='#ff7900'>" + msg + "</font>"));
        builder.setCancelable(true);
        // The positive button appears only when a task is given; it dismisses the dialog and then
        // runs the task on the UI thread.
        if (null != positive) {
            builder.setPositiveButton(Html.fromHtml("<font color='#13a0d6'>" + positive.mText + "</font>"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            positive.run();
                        }
                    });
        }
        // The 确定 button is always present and only closes the dialog.
        builder.setNegativeButton(Html.fromHtml("<font color='#13a0d6'>确定</font>"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dlg = builder.show();
        dlg.setCanceledOnTouchOutside(true);
    }

    /**
     * The PIN that last initialised the card in this process; null until one succeeds, and again
     * after clearCachedPin.
     */
    private static String mem_pin = null;

    public static void clearCachedPin(Context context) {
        SPFileUtil.deletePrivateFile(context, "sdcard_pin.bin");
        mem_pin = null;
    }

    public static void verifySdcardPin(final Activity context, final String defaultPIN, final String cipher, final String container, final String app, final SPRunnable<String> postTask) {
        new Thread() {
            @Override
            public void run() {
                // The set drops duplicate candidates, so a PIN held both in memory and in the file
                // is tried once. Absent values become empty strings and are skipped below, and
                // iteration order is unspecified.
                final Set<String> pins = new HashSet<>();
                pins.add(SPStringUtil.opt(mem_pin));
                pins.add(SPStringUtil.opt((String) SPFileUtil.readObject(context, "sdcard_pin.bin")));
                pins.add(SPStringUtil.opt(defaultPIN));

                for (String pin : pins) {
                    String cached_pin = SPStringUtil.opt(pin);
                    // 检验本地缓存的密码是否正确
                    if (cached_pin.length() > 0 && 0 == SPLibBridge.setSSLSMX(cipher, container, app, cached_pin).errcode) {
                        // A stored PIN that works is cached in memory only, and postTask runs on
                        // the UI thread with it.
                        mem_pin = cached_pin;
                        if (null != postTask) {
                            postTask.setUserObject(cached_pin);
                            context.runOnUiThread(postTask);
                        }
                        return;
                    }
                }

                // 清理缓存
                clearCachedPin(context);

                // 弹出PIN码对话框
                SPIntentUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        PLog.v("verifySdcardPin: Can not fund the corrent PIN");
                        SPPopupInputBox.inputBox(context, "请输入国密卡PIN码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "记住", null, null, new SPPopupInputBox.SPInputBoxCallback() {
                            @Override
                            public void OnInputBoxText(final String text, final boolean remember) {
                                PLog.v("verifySdcardPin: user inputs pin, remember=%s", remember ? "yes" : "no");
                                // On cancel, postTask is never run and nothing is reported.
                                if (TextUtils.isEmpty(text)) {
                                    return;    // 用户取消
                                }

                                // 初始化国密卡
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // The typed PIN is checked on a further worker thread, off
                                        // the UI thread.
                                        SPMsgRspEmpty rsp = SPLibBridge.setSSLSMX(cipher, container, app, text);
                                        if (0 == rsp.errcode) {
                                            // 国密卡初始化成功
                                            mem_pin = text;
                                            // The file copy is written only when 记住 was ticked;
                                            // mem_pin is set either way.
                                            if (remember) {
                                                SPFileUtil.writeObject(context, "sdcard_pin.bin", text);
                                            }
                                            if (null != postTask) {
                                                postTask.setUserObject(text);
                                                // Unlike the stored-PIN path, postTask runs here on
                                                // this worker thread.
                                                postTask.run();
                                            }
                                        } else {
                                            PLog.v("verifySdcardPin: setSSLSMX result [%d]%s", rsp.errcode, rsp.errmsg);
                                            // With no error text, the message comes from
                                            // GatewayErrorText for the code, with 初始化国密TF加密卡失败 as
                                            // the fallback; otherwise the text follows that
                                            // prefix. After this popup the user is not asked for
                                            // the PIN again.
                                            final String errmsg = TextUtils.isEmpty(rsp.errmsg) ? GatewayErrorText.getErrMsg(rsp.errcode, "初始化国密TF加密卡失败") : ("初始化国密TF加密卡失败: " + rsp.errmsg);
                                            SPIntentUtil.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SPPopupMsgBox.popup(context, "错误", errmsg);
                                                }
                                            }, 0L);
                                        }
                                    }
                                }.start();
                            }
                        });
                    }
                }, 0L);
            }
        }.start();
    }
}
