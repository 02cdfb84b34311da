/*
 * Counts the activities that are alive and those that are started, and turns the started count
 * into one foreground/background flag that it reports to registered listeners. A lazily created
 * singleton holds all state. registerToApplication first unregisters, which resets the counters,
 * and then hooks the singleton into the Application's activity and component callbacks. Start and
 * stop callbacks change the active count and notify activation listeners only when the flag flips.
 * Resume callbacks record the top activity and notify resume listeners.
 */
package com.garvira.comm.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener of App lifecycle change, on state change where App enter background.
 */
public class SPAppLifecycleHandler implements Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2
{
    /**
     * Called on every activity resume, whether or not the app's foreground state changed.
     */
    public interface OnActivityResumeListener
    {
        public void onActivityResume(Activity act);
    }

    /**
     * Called only when the started-activity count crosses between zero and nonzero; see
     * updateActivationState.
     */
    public interface OnAppActivateListener
    {
        public void onAppEnterForeround(Activity topActivity);

        public void onAppEnterBackground(Context context);
    }

    // The top(current) Activity instance, could be null
    public static Activity topActivity = null;
    // Additional hook for activation change which called in a new thread
    public static Runnable activedHook = null;

    // Common resource
    private Context mContext;
    /**
     * Activities created but not yet destroyed; clamped at zero when it goes down.
     */
    private int mAlives = 0;
    /**
     * Activities started but not yet stopped; a nonzero value means the app counts as in the
     * foreground.
     */
    private int mActives = 0;
    private boolean mFirstTime = true;
    private boolean mIsAlive = false;
    private boolean mIsActivated = false;
    private List<OnAppActivateListener> mActivateListeners = new ArrayList<>();
    private List<OnActivityResumeListener> mResumeListeners = new ArrayList<>();

    // Static instance
    private static SPAppLifecycleHandler _instance = null;

    public static boolean isActivated()
    {
        return instance().mIsActivated;
    }

    public static void registerToApplication(Application app)
    {
        // Unregistering first zeroes the counters and keeps the singleton from being registered
        // twice, which would make every callback count double.
        unregisterToApplication(app);

        SPAppLifecycleHandler me = instance();
        me.mContext = app.getApplicationContext();
        app.registerActivityLifecycleCallbacks(me);
        app.registerComponentCallbacks(me);
    }

    public static void unregisterToApplication(Application app)
    {
        SPAppLifecycleHandler me = instance();

        // Resetting here tells no listener, so a later registration starts from a background state
        // without any event firing.
        me.mActives = me.mAlives = 0;
        me.mIsAlive = me.mIsActivated = false;

        app.unregisterActivityLifecycleCallbacks(me);
        app.unregisterComponentCallbacks(me);
    }

    public static void addActivateListener(OnAppActivateListener l)
    {
        SPAppLifecycleHandler me = instance();
        // Duplicates are ignored, so each listener gets one call per transition.
        if (!me.mActivateListeners.contains(l))
            me.mActivateListeners.add(l);
    }

    public static void removeActivateListener(OnAppActivateListener l)
    {
        instance().mActivateListeners.remove(l);
    }

    public static void addResumeListener(OnActivityResumeListener l)
    {
        SPAppLifecycleHandler me = instance();
        if (!me.mResumeListeners.contains(l))
            me.mResumeListeners.add(l);
    }

    public static void removeResumeListener(OnActivityResumeListener l)
    {
        instance().mResumeListeners.remove(l);
    }

    /**
     * Synchronized so that concurrent first callers all get the same instance.
     */
    private static synchronized SPAppLifecycleHandler instance()
    {
        if(null == _instance)
            _instance = new SPAppLifecycleHandler();
        return _instance;
    }

    private SPAppLifecycleHandler()
    {
    }

    // ////////////////////////////////////////////////////////////////////////
    // /////////////////////////////// Internal ///////////////////////////////
    // ////////////////////////////////////////////////////////////////////////
    private void updateAliveState(boolean alive, Activity act)
    {
        if (mIsAlive != alive)
            mIsAlive = alive;
    }

    private void updateActivationState(boolean active, Activity act)
    {
        // Fires only on a change of state. For example, when activity B is started before activity
        // A is stopped, the count goes 1 to 2 to 1 and no event fires.
        if (mIsActivated != active)
        {
            mIsActivated = active;

            for(OnAppActivateListener l : mActivateListeners)
            {
                if(mIsActivated)
                {
                    // topActivity is set only inside this loop, so with no activation listeners it
                    // keeps its old value until onActivityResumed sets it.
                    topActivity = act;
                    l.onAppEnterForeround(act);
                }
                else
                    l.onAppEnterBackground(mContext);
            }

            // A new thread is started for each transition, into or out of the foreground, so the
            // hook does not run on the main thread.
            if(null != activedHook)
                new Thread(activedHook).start();
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // //////////////////////////// ActivityLifecycleCallbacks ///////////////
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityCreated(Activity act, Bundle b)
    {
        mAlives++;
        updateAliveState(mAlives > 0, act);
    }

    @Override
    public void onActivityStarted(Activity act)
    {
        mActives++;
        updateActivationState(mActives > 0, act);
    }

    @Override
    public void onActivityResumed(Activity act)
    {
        topActivity = act;
        if(mFirstTime)
            mFirstTime = false;

        for (OnActivityResumeListener l : mResumeListeners)
            l.onActivityResume(act);
    }

    @Override
    public void onActivityPaused(Activity act)
    {
    }

    @Override
    public void onActivityStopped(Activity act)
    {
        // Clamped so that a stop with no matching start, such as one after a reset by
        // unregisterToApplication, cannot make the count negative.
        mActives = Math.max(0, mActives - 1);
        updateActivationState(mActives > 0, act);
    }

    @Override
    public void onActivitySaveInstanceState(Activity act, Bundle b)
    {
    }

    @Override
    public void onActivityDestroyed(Activity act)
    {
        mAlives = Math.max(0, mAlives - 1);
        updateAliveState(mAlives > 0, act);

        // Cleared once no activity remains, so no destroyed Activity stays referenced.
        if(mAlives <= 0)
            topActivity = null; // Should never call Activity method anymore
    }

    // ////////////////////////////////////////////////////////////////////////
    // //////////////////////////// ComponentCallbacks2 //////////////////////
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    }

    @Override
    public void onLowMemory()
    {
    }

    @Override
    public void onTrimMemory(int level)
    {
    }

    @SuppressWarnings("unused")
    public void onPowerOff(Context context)
    {
    }
}
