/*
 * Runs a started, sticky background service whose only work is two self-rescheduling timers on a
 * private handler thread. spStart starts it with the SP_LOGIN extra. Any other start, including a
 * restart with no intent, first restores the saved portal session. Each start queues both timers,
 * and the handler re-arms each one before doing its work, so a timer keeps firing until onDestroy
 * quits the looper. While the portal session is logged in, the faster timer flushes the session's
 * IP-to-host data and checks network availability.
 */
package com.garvira.sportal.sdk.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.garvira.PLog;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

public class SPTunnelService extends Service {

    /**
     * Marks the start as coming from a login, so onStartCommand skips restoring the saved session;
     * a failure to start is only logged.
     */
    public static void spStart(Context context) {
        try {
            PLog.v("Starting SPTunnelService");
            Intent intent = new Intent(context, SPTunnelService.class);
            intent.putExtra("SP_LOGIN", true);
            context.startService(intent);
        } catch (Exception e) {
            PLog.v(e);
        }
    }

    private static final int WHAT_FLASH_DNS = 1431923200;
    private static final int WHAT_HOOK_HELPER = 1433294421;
    private static final long TIMER_PERIOD = 60000L; // 1分钟
    private Looper mServiceLooper = null;
    private ServiceHandler mServiceHandler = null;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_HOOK_HELPER) {
                // Removing pending copies before re-sending keeps one message of each kind queued,
                // even when several starts each queued their own.
                mServiceHandler.removeMessages(WHAT_HOOK_HELPER);
                mServiceHandler.sendEmptyMessageDelayed(WHAT_HOOK_HELPER, TIMER_PERIOD);
            } else if (msg.what == WHAT_FLASH_DNS) {
                mServiceHandler.removeMessages(WHAT_FLASH_DNS);
                // Re-armed every 1.8 s before the session check, so the timer keeps running while
                // logged out.
                mServiceHandler.sendEmptyMessageDelayed(WHAT_FLASH_DNS, 1800L);
                PortalSession session = PortalSession.instance(SPTunnelService.this);
                if (session.isLogin()) {
                    session.flushIPHost();
                    SPNetUtil.isNetworkAvailable(SPTunnelService.this);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        PLog.v("SPTunnelService.onCreate()");
        // 启动独立的线程处理Intent, 保持和主线程的独立
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        // The handler is bound to the new thread's looper, so handleMessage and the session calls
        // run off the main thread.
        mServiceHandler = new ServiceHandler(mServiceLooper);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PLog.v("SPTunnelService.onStartCommand(), pid=%d, flags=%d, startId=%d, intent=%s", Process.myPid(), flags, startId, null != intent ? intent.toString() : "{}");
        boolean bInitLogin = false;
        try {
            // A null intent, as on a sticky restart, throws here and is swallowed, leaving
            // bInitLogin false so the session is restored.
            bInitLogin = intent.getBooleanExtra("SP_LOGIN", false);
        } catch (Exception e) {
        }
        if (!bInitLogin) {
            PortalSession.restore(this);
        }

        // Start new handlers
        mServiceHandler.sendEmptyMessageDelayed(WHAT_HOOK_HELPER, 200);
        mServiceHandler.sendEmptyMessageDelayed(WHAT_FLASH_DNS, 1800);
        // START_STICKY asks the system to recreate the service after it is killed, and such a
        // restart can pass a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PLog.v("SPTunnelService.onTaskRemoved()");
        // When the app's task is removed, the tunnel is stopped and showNotification is called
        // with false.
        SPNCServiceManagement.stopNC(this);
        SPNotifyManager.showNotification(this, false);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        PLog.v("SPTunnelService.onDestroy()");
        // Quitting the looper ends both timer chains and drops messages still queued.
        mServiceLooper.quit();
    }
}
