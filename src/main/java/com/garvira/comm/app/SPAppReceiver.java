package com.garvira.comm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvira.PLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The broadcast receiver of application add, replace, or remove action.<br>
 * Can specify action flag to listener for receiving action the listener<br>
 * interested in.
 */
public class SPAppReceiver extends BroadcastReceiver
{
    public interface OnAppChangedListener
    {
        public int getAction();

        /**
         * Callback on action notification.
         * @param action The action detected, ACTION_APP_ADDED,
         * ACTION_APP_REPLACED or ACTION_APP_REMOVED, can not be multiple, that's
         * to say the action can only be one of these.
         * @param pkgname App package detected
         */
        public void onAppChanged(int action, String pkgname);
    }

    /**
     * Bit values, so a listener's getAction can combine them, e.g. 1 | 4 = 5 receives additions
     * and removals.
     */
    public static final int ACTION_APP_ADDED  = 1;
    public static final int ACTION_APP_REPLACED  = 2;
    public static final int ACTION_APP_REMOVED  = 4;

    private static List<OnAppChangedListener> listeners
        = Collections.synchronizedList(new ArrayList<>());
    private static SPAppReceiver instance = null;

    /**
     * Registers only once; later calls do nothing while an instance exists. The application
     * context keeps the receiver independent of the caller's lifetime.
     */
    public static synchronized void startRecv(Context context)
    {
        if(null == instance)
        {
            context = context.getApplicationContext();

            try
            {
                instance = new SPAppReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.PACKAGE_ADDED");
                filter.addAction("android.intent.action.PACKAGE_REPLACED");
                filter.addAction("android.intent.action.PACKAGE_REMOVED");
                filter.addDataScheme("package");
                context.registerReceiver(instance, filter);
            }
            catch(Exception ex)
            {
                PLog.v(ex);
            }
        }
    }

    public static synchronized void stopRecv(Context context)
    {
        if(null != instance)
        {
            context = context.getApplicationContext();

            try
            {
                context.unregisterReceiver(instance);
            }
            catch(Exception ex)
            {
                PLog.v(ex);
            }

            // Stopping also drops all listeners; they must be added again after the next
            // startRecv.
            instance = null;
            listeners.clear();
        }
    }

    public static void addListener(OnAppChangedListener l)
    {
        if(!listeners.contains(l))
            listeners.add(l);
    }

    public static void removeListener(OnAppChangedListener l)
    {
        listeners.remove(l);
    }

    public static void clearListener()
    {
        listeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int action = 0;
        if("android.intent.action.PACKAGE_ADDED".equals(intent.getAction()))
            action = ACTION_APP_ADDED;
        else if("android.intent.action.PACKAGE_REPLACED".equals(intent.getAction()))
            action = ACTION_APP_REPLACED;
        else if("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction()))
            action = ACTION_APP_REMOVED;

        // The data string has the form "package:com.example.app"; the text after the first colon
        // is the package name.
        String pkgname = intent.getDataString();
        // Other actions or a missing data string are ignored and no listener is called.
        if(action > 0 && null != pkgname)
        {
            int pos = pkgname.indexOf(":");
            if(pos != -1)
                pkgname = pkgname.substring(pos + 1);

            // Dispatch to listeners interested in this action, over a copy, so a listener may
            // add or remove listeners while it is told
            for(OnAppChangedListener l : listeners.toArray(new OnAppChangedListener[0]))
            {
                // Each listener is guarded separately, so one throwing does not keep the rest from
                // being told.
                try
                {
                    // An app update also broadcasts removal and addition around the replacement,
                    // so a listener asking for all three may see one update more than once.
                    if((l.getAction() & action) > 0)
                        l.onAppChanged(action, pkgname);
                }
                catch(Exception ex)
                {
                    PLog.v(ex);
                }
            }
        }
    }
}
