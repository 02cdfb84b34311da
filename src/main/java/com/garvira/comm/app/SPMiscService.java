/*
 * Provides a Service that can be started or bound and whose lifetime controls the package-change
 * receiver. onCreate starts SPAppReceiver, and onDestroy stops it, which also clears that
 * receiver's listeners. The static start and stop helpers send intents through the application
 * context and log any failure instead of throwing it. When the task is removed, the service shows
 * a notification through SPNotifyManager before passing the event on.
 */
package com.garvira.comm.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.garvira.PLog;
import com.garvira.sportal.sdk.app.SPNotifyManager;

/**
 * Miscellaneous functional Service in SPApp context.
 * {@link SPAppReceiver} is started while this service is alive.
 */
public class SPMiscService extends Service
{
    public class LocalBinder extends Binder
    {
        /**
         * Bound clients in the same process get this running service instance through this method.
         */
        public SPMiscService getService()
        {
            return SPMiscService.this;
        }
    }

    public static void start(Context context)
    {
        context = context.getApplicationContext();
        try
        {
            Intent service = new Intent(context, SPMiscService.class);
            context.startService(service);
        }
        catch(Exception ex)
        {
            PLog.v(ex);
        }
    }

    public static void stop(Context context)
    {
        context = context.getApplicationContext();
        try
        {
            Intent service = new Intent(context, SPMiscService.class);
            context.stopService(service);
        }
        catch(Exception ex)
        {
            PLog.v(ex);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////////// Service ///////////////////////////////
    // ////////////////////////////////////////////////////////////////////////
    private IBinder mBinder;

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        SPNotifyManager.showNotification(getApplicationContext(), false);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        mBinder = new LocalBinder();
        SPAppReceiver.startRecv(this);
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Stopping the receiver also empties its listener list, so listeners have to register
        // again after the service is created again.
        SPAppReceiver.stopRecv(this);
        super.onDestroy();
    }
}
