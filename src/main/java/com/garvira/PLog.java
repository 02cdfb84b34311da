/*
 * Forwards static logging calls to one shared SPLog object, so callers need no log instance of
 * their own. Each of the five levels (v, d, i, w, e) has three overloads: a format string with
 * arguments, a lone throwable, and a message with a throwable. The lone-throwable form passes an
 * empty message, so only the throwable text follows the level label and prefix.
 */
package com.garvira;

import com.garvira.comm.SPLog;

/**
 * All in one logging system, call {@link SPLog} to do logging.
 */
public class PLog
{
    /**
     * Uses the default tag, and the prefix becomes "[SP] " once SPLog.prefix removes the doubled
     * brackets it adds around "[SP]".
     */
    private static SPLog _log = SPLog.getLogp("[SP]");

    public static void v(String msg, Object... args)
    {
        _log.v(msg, args);
    }

    public static void v(Throwable tr)
    {
        _log.v("", tr);
    }

    public static void v(String msg, Throwable tr)
    {
        _log.v(msg, tr);
    }

    public static void d(String msg, Object... args)
    {
        _log.d(msg, args);
    }

    public static void d(Throwable tr)
    {
        _log.d("", tr);
    }

    public static void d(String msg, Throwable tr)
    {
        _log.d(msg, tr);
    }

    public static void i(String msg, Object... args)
    {
        _log.i(msg, args);
    }

    public static void i(Throwable tr)
    {
        _log.i("", tr);
    }

    public static void i(String msg, Throwable tr)
    {
        _log.i(msg, tr);
    }

    public static void w(String msg, Object... args)
    {
        _log.w(msg, args);
    }

    public static void w(Throwable tr)
    {
        _log.w("", tr);
    }

    public static void w(String msg, Throwable tr)
    {
        _log.w(msg, tr);
    }

    public static void e(String msg, Object... args)
    {
        _log.e(msg, args);
    }

    public static void e(Throwable tr)
    {
        _log.e("", tr);
    }

    public static void e(String msg, Throwable tr)
    {
        _log.e(msg, tr);
    }

}
