/*
 * Bound service that accepts secure-ID requests as Messenger messages from other processes and
 * replies to the sender's replyTo. Messages arrive on a background HandlerThread created in
 * onCreate. Each request is processed on its own thread by SPSecIDController.request. The reply is
 * then handed back to the handler thread to be sent.
 */
package com.garvira.sportal.secid;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

/*
 SECID  绑定服务调用方式调用， 向绑定的service传递bundle.(此方式可以跨进程调用)
 */
public class SPSecIDService extends Service
{

	public static final int MSG_WHAT_SECID_REQUEST = 0x8CBE;
	public static final int MSG_WHAT_SECID_REPONSE = 0x8CBF;

	private SecIDServiceHandler mServiceHandler = null;
	private Looper mServiceLooper = null;
	private Messenger mMessenger = null;
	
	public IBinder onBind(Intent intent)
	{
		// Valid only after onCreate has built the messenger.
		return mMessenger.getBinder();
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		SPSecID.mLog.v("SPSecIDService recv start " + intent + ", startId=" + startId);
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void onCreate()
	{
		// The looper is created once per service instance; onDestroy quits it and clears the
		// field.
		if (null == mServiceLooper) {
			HandlerThread thread = new HandlerThread("SPSecIDService", Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			mServiceLooper = thread.getLooper();
			mServiceHandler = new SecIDServiceHandler(mServiceLooper);
			mMessenger = new Messenger(mServiceHandler);
		}
		super.onCreate();
	}

	public void onDestroy()
	{
		mServiceLooper.quit();
		mServiceLooper = null;
		super.onDestroy();
	}

	private final class SecIDServiceHandler extends Handler
	{
		public SecIDServiceHandler(Looper looper)
		{
			super(looper);
		}

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Other message codes are ignored; the request thread keeps the handler thread
				// free for new messages.
				case MSG_WHAT_SECID_REQUEST:
					(new Thread(new SecIDRequestTask(msg))).start();
					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs twice. The first run, on the worker thread, sees no reply object, computes it, and
	 * posts itself to the service handler. The second run, on the handler thread, sends the reply.
	 */
	private class SecIDRequestTask implements Runnable
	{
		private Bundle reqData;
		private Messenger replyTo;
		private Message rspMsg;

		public SecIDRequestTask(Message reqMsg)
		{
			reqData = (Bundle)reqMsg.obj;
			replyTo = reqMsg.replyTo;
			// Copying the request keeps replyTo and the caller's arg1/arg2, so the caller can
			// match the reply to its request.
			rspMsg = Message.obtain(reqMsg);
			rspMsg.what = MSG_WHAT_SECID_REPONSE;
			rspMsg.arg1 = reqMsg.arg1;
			rspMsg.arg2 = reqMsg.arg2;
			rspMsg.obj  = null;
		}

		public void run()
		{
			if (null == rspMsg.obj) {
				rspMsg.obj = SPSecIDController.request(SPSecIDService.this, reqData);
				mServiceHandler.post(this);
			}
			else {
				try {
					replyTo.send(rspMsg);
				} catch (Exception ex) {
					SPSecID.mLog.i(ex);
				}
			}
		}
	}
	
}
