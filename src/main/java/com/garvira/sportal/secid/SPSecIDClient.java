/*
 * Sends SecID requests to SPSecIDService in the ID app over a bound Messenger and matches the
 * replies to callbacks. A process-wide singleton queues each request as a SecIDTask with a request
 * ID and a 120-second timeout on a main-looper Handler. If no service Messenger exists yet, it
 * binds on a background thread, and onServiceConnected then sends each queued task not yet sent.
 * handleMessage finds the task for a reply by its request ID. Whichever of reply, send failure or
 * timeout reaches onResult first removes the task and cancels its timeout.
 */
package com.garvira.sportal.secid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.sdk.LibSecIDSDKLite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SecID客户端类
 */
public class SPSecIDClient implements Handler.Callback {

    private Context mContext;
    /**
     * True while a bind is in progress, so concurrent requests don't start a second one.
     */
    private AtomicBoolean mBinding = new AtomicBoolean(false);
    /**
     * Result of the last bindService call; it lets unbindSecIDService unbind only once per
     * binding.
     */
    private volatile boolean mBound = false;

    /**
     * Messenger to the service, null until onServiceConnected. perform sends at once only when it
     * is set.
     */
    private Messenger mMsgSender;
    /**
     * Reply address attached to every request. It is backed by mHandler on the main looper, so
     * replies are handled on the main thread.
     */
    private Messenger mMsgReceiver;

    //请求ID种子
    private AtomicInteger mReqidSeed;

    /**
     * Tasks waiting for a reply or a timeout. Callers add to it from their own threads, while
     * replies and timeouts remove from it on the main thread.
     */
    private List<SecIDTask> mPendingTasks;

    private Handler mHandler;

    private ServiceConnection mConnection;

    private static SPSecIDClient _instance = null;

    private SPSecIDClient() {
        mReqidSeed = new AtomicInteger(1);
        mPendingTasks = Collections.synchronizedList(new ArrayList<SecIDTask>());
        mHandler = new Handler(Looper.getMainLooper(), this);

        mMsgReceiver = new Messenger(mHandler);

        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Drops the sender and unbinds; the next request binds again.
                mMsgSender = null;
                unbindSecIDService();
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBinding.set(false);
                mMsgSender = new Messenger(service);
                performPendingTasks();
            }
        };
    }

    public static void request(Context context, String cmd, Bundle reqArgs, LibSecIDSDKLite.OnLibSecIDSDKCallback callback) {
        SPSecIDClient.instance().perform(context, cmd, reqArgs, callback);
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one client.
     */
    private static synchronized SPSecIDClient instance() {
        if (null == SPSecIDClient._instance) {
            SPSecIDClient._instance = new SPSecIDClient();
        }
        return SPSecIDClient._instance;
    }

    private boolean bindSecIDService() {
        mBinding.set(true);

        // Binds explicitly to SPSecIDService in the ID app's package, using this action.
        Intent intent = new Intent("com.garvira.secid.messenger");
        intent.setComponent(new ComponentName(LibSecIDSDKLite.SECID_PACKAGE_NAME_NEW, SPSecIDService.class.getName()));

        // mBound holds the bindService result. A false result leaves the queued tasks to end by
        // timeout.
        return mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindSecIDService() {
        mBinding.set(false);

        // Unbinds once per binding. The connection, handler and receiver stay, so a later request
        // binds again with them.
        if (null != mContext && mBound) {
            mBound = false;
            mContext.unbindService(mConnection);
        }
    }

    private void perform(Context context, String cmd, Bundle reqdata, LibSecIDSDKLite.OnLibSecIDSDKCallback callback) {
        //记录请求信息
        SecIDTask task = new SecIDTask();
        // IDs start at 2 because the seed begins at 1 and is incremented before use.
        task.reqid = mReqidSeed.incrementAndGet();
        task.callback = callback;
        task.performing = false;

        // A null bundle is replaced. A caller's bundle is modified in place with the command, the
        // time and the package name.
        task.reqdata = null == reqdata ? new Bundle() : reqdata;
        task.reqdata.putString("secid_requset_cmd", cmd);
        task.reqdata.putLong("secid_request_time", System.currentTimeMillis());
        task.reqdata.putString("secid_requset_pkgname", context.getPackageName());

        mPendingTasks.add(task);
        // Timeout of 120000 ms: if no reply clears it first, the task itself runs and reports -1.
        mHandler.postDelayed(task, 120000L);

        if (null != mMsgSender) {
            this.performTask(task);
        } else if (!mBinding.get()) {
            mContext = context.getApplicationContext();
            new Thread() {
                @Override
                public void run() {
                    try {
                        SPSecIDClient._instance.bindSecIDService();
                        // Polls at most ten times for the connection, sleeping between checks,
                        // then clears mBinding. The queued tasks are sent by onServiceConnected,
                        // not by this thread.
                        for (int i = 0; i < 10 && null == mMsgSender; ++i) SPSystemUtil.sleepEx(100L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    mBinding.set(false);
                }
            }.start();
        }
    }

    private synchronized void performTask(SecIDTask task) {
        // Checked under the lock, so a task that a caller and the connect callback both reach is
        // sent once.
        if (task.performing) {
            return;
        }
        // arg1 carries the request ID; handleMessage looks tasks up by the reply's arg1.
        Message sendMsg = Message.obtain(null, SPSecIDService.MSG_WHAT_SECID_REQUEST, task.reqid, 0);
        sendMsg.replyTo = this.mMsgReceiver;
        sendMsg.obj = task.reqdata;
        task.performing = true;

        try {
            if (null != this.mMsgSender) {
                this.mMsgSender.send(sendMsg);
            } else {
                // Without a sender, the task is posted to run right away, which reports the -1
                // timeout result at once.
                this.mHandler.post(task);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed send reports error code 1 on the calling thread.
            task.onResult(1, "连接SecID失败", null);
        }
    }

    private void performPendingTasks() {
        // Iterates over a copy so onResult can remove tasks from the list during the loop.
        for (SecIDTask task : new ArrayList<SecIDTask>(mPendingTasks)) {
            if (!task.performing) {
                this.performTask(task);
            }
        }
    }

    /**
     * Returns null for a task already ended by timeout or failure, so a late reply is ignored.
     */
    private SecIDTask removeTaskByReqID(int reqid) {
        for (int i=0; i<mPendingTasks.size(); ++i) {
            SecIDTask task = mPendingTasks.get(i);
            if (task.reqid == reqid) {
                mPendingTasks.remove(i);
                return task;
            }
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Other message types are left unhandled by returning false.
        if (msg.what != SPSecIDService.MSG_WHAT_SECID_REPONSE) {
            return false;
        }

        SecIDTask task = removeTaskByReqID(msg.arg1);
        if (null != task) {
            Bundle rspdata = (Bundle) msg.obj;
            int errcode = rspdata.getInt("secid_errcode");
            String errmsg = rspdata.getString("secid_errmsg");

            task.onResult(errcode, errmsg, rspdata);
        }

        return true;
    }

    /**
     * SecID请求与结果回调对应类
     */
    private class SecIDTask implements Runnable {
        public boolean performing;
        public int reqid;
        public LibSecIDSDKLite.OnLibSecIDSDKCallback callback;
        public Bundle reqdata;

        public void onResult(int errcode, String errmsg, Bundle rspdata) {
            mPendingTasks.remove(this);
            //取消超时回调，避免重复回调
            if (null != mHandler) {
                mHandler.removeCallbacks(this);
            }
            if (null != this.callback) {
                this.callback.onLibSecIDSDKResponse(errcode, errmsg, rspdata);
            }
        }

        @Override
        public void run() {
            // Runs as the 120-second timeout, or at once when performTask finds no sender.
            this.onResult(-1, "连接SecID超时", null);
        }
    }
}
