/*
 * Runs ContentResolver.call requests away from the caller's thread and delivers each result back
 * on this handler's Looper. startQuery packs the request into WorkerArgs and posts it, keyed by
 * its token, to a WorkerHandler on one HandlerThread that all instances share. The worker makes
 * the call and sends the same WorkerArgs back under the same token. handleMessage then passes the
 * result to onCallComplete, which subclasses override.
 */
package com.garvira.comm.app;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs ContentResolver.call on a shared worker thread and reports the
 * result back through this handler.
 */
public class SPAsyncCallHandler extends Handler
{
	private static Looper sLooper = null;
	private Handler mWorkerThreadHandler;
	/**
	 * Held weakly so a queued request does not keep the resolver alive; if the resolver is gone,
	 * the request is dropped and onCallComplete never runs.
	 */
	final WeakReference<ContentResolver> mResolver;

	protected static final class WorkerArgs
	{
		public Handler handler;
		public Object cookie;
		public Uri uri;
		public String method, arg;
		public Bundle extras, result;
	}

	protected class WorkerHandler extends Handler
	{
		public WorkerHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ContentResolver resolver = mResolver.get();
			if(null != resolver)
			{
                WorkerArgs args = (WorkerArgs)msg.obj;
				args.result = resolver.call(args.uri, args.method, args.arg, args.extras);
                Message reply = args.handler.obtainMessage(msg.what, args);
                reply.arg1 = msg.arg1;
                reply.sendToTarget();
			}
		}
	}

	public SPAsyncCallHandler(ContentResolver cr)
	{
		mResolver = new WeakReference<>(cr);

		synchronized(SPAsyncCallHandler.class)
		{
			// Created once per process under the class lock and never quit, so every instance
			// shares one worker thread.
			if(sLooper == null)
			{
				HandlerThread thread = new HandlerThread("SPAsyncCallWorker");
				thread.start();
				sLooper = thread.getLooper();
			}
		}

		mWorkerThreadHandler = new WorkerHandler(sLooper);
	}

	public void startQuery(int token, Object cookie, Uri uri,
		String method, String arg, Bundle extras)
	{
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.cookie = cookie;
		args.uri = uri;
        args.method = method;
        args.arg = arg;
		args.extras = extras;
		Message msg = mWorkerThreadHandler.obtainMessage(token, args);
		mWorkerThreadHandler.sendMessage(msg);
	}

	public final void cancelOperation(int token)
	{
		// Removes only this instance's requests with this token that are still queued; a call
		// already running on the worker still replies.
		mWorkerThreadHandler.removeMessages(token);
	}

	protected void onCallComplete(int token, Object cookie, Bundle bd)
	{
	}

	@Override
	public void handleMessage(Message msg)
	{
		WorkerArgs args = (WorkerArgs)msg.obj;
		onCallComplete(msg.what, args.cookie, args.result);
	}
}
