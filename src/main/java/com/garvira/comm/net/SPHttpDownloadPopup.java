/*
 * Shows a modal progress dialog for one file download and drives it from SPHttpDownloadTask state
 * callbacks. download builds the popup, shows the dialog, then starts the task on its own thread.
 * The task's callbacks arrive off the main thread and are posted to a main-looper handler that
 * updates the dialog. Dismissing the dialog, by its button or after an auto-opened download,
 * cancels the task and runs the failure callback when the task ended in error.
 */
package com.garvira.comm.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garvira.comm.utils.SPIntentUtil;

public class SPHttpDownloadPopup implements DialogInterface.OnDismissListener, SPHttpDownloadTask.OnStateListener {

    /**
     * failure may be null; it runs only when the dialog is dismissed after the task reported
     * STATE_ERROR.
     */
    public static void download(Context context, String url, String localfile, boolean isopen, Runnable failure) {
        SPHttpDownloadPopup popup = new SPHttpDownloadPopup(context);
        popup.autoOpen = isopen;
        popup.failure = failure;
        popup.dialog.show();
        popup.task = SPHttpDownloadTask.execute(url, localfile, popup);
    }

    private Context context;
    private boolean autoOpen;
    private Handler handler;
    private ProgressDialog dialog;
    private SPHttpDownloadTask task;
    private Runnable failure;

    private SPHttpDownloadPopup(Context ctx) {
        // The application context is what openFile later receives, while the dialog itself is
        // built on the caller's context.
        context = ctx.getApplicationContext();
        dialog = new ProgressDialog(ctx);
        dialog.setTitle("请稍候");
        dialog.setMessage("下载文件中...");
        dialog.setIndeterminate(false);
        // Back press cannot close the dialog, so the negative button is the manual way to dismiss
        // it, which in turn cancels the task through onDismiss.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
            }
        });
        dialog.setOnDismissListener(this);
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // what carries the task state, arg1 the task progress and arg2 the maximum, which
                // onTaskState sets to 100.
                switch (msg.what) {
                    case SPHttpDownloadTask.STATE_OVER:
                        // Dismissing here triggers onDismiss, but cancel ignores a task whose
                        // progress already reached 100, so the finished download is not marked
                        // cancelled.
                        if (autoOpen) {
                            dialog.dismiss();
                            SPIntentUtil.openFile(context, task.filepath);
                        } else {
                            dialog.setMessage("下载完成");
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("确定");
                        }
                        break;
                    case SPHttpDownloadTask.STATE_PROGRESS:
                        if (msg.arg2 > 0) {
                            dialog.setMax(msg.arg2);
                        }
                        dialog.setProgress(msg.arg1);
                        dialog.setMessage("正在下载 " + msg.arg1 + "%");
                        break;
                    case SPHttpDownloadTask.STATE_ERROR:
                        // The bar is filled and the title changed to show the end state; the
                        // failure callback waits until the user dismisses the dialog.
                        dialog.setProgress(100);
                        dialog.setTitle("错误");
                        dialog.setMessage("下载失败");
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // cancel does nothing once the task stopped running or reached 100%, so a finished or
        // failed task keeps its state for the check below.
        if (null != task) {
            task.cancel();
            if (task.getState() == SPHttpDownloadTask.STATE_ERROR && null != failure) {
                failure.run();
            }
        }
    }

    @Override
    public void onTaskState(SPHttpDownloadTask task, int state) {
        // Called on the download thread; posting to the main-looper handler moves dialog updates
        // onto the UI thread, with progress read when the message is built.
        handler.sendMessageDelayed(handler.obtainMessage(state, task.progress, 100), 0);
    }
}
