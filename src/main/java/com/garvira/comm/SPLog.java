package com.garvira.comm;

import android.text.TextUtils;
import android.util.Log;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.jni.LibSecurePortal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The Java Log object which passes every log line to the native log writer
 * and, depending on the current level, also to the Android log.<br>
 * <br>
 * Recommend to use PLog to do logging for internal use, and only use SPLog<br>
 * to create specified log object for coding using.
 *
 */
public class SPLog
{
    /**
     * Values 2 to 6 equal the android.util.Log priorities; ALL (0) and OFF (8) lie outside, so
     * they pass or block every level.
     */
    public static final int LEVEL_ALL
        = 0;
    public static final int LEVEL_VERBOSE
        = 2;
    public static final int LEVEL_DEBUG
        = 3;
    public static final int LEVEL_INFO
        = 4;
    public static final int LEVEL_WARN
        = 5;
    public static final int LEVEL_ERROR
        = 6;
    public static final int LEVEL_OFF
        = 8;

    /**
     * Filters only the Android log: writeLog sends every line to the native writer whatever this
     * holds. The default lets all levels through.
     */
    public static int level
        = LEVEL_ALL;

    protected static final String TAG
        = "vpnclient";
    private static final SimpleDateFormat LOG_TIME_FMT
        = new SimpleDateFormat("[HH:mm:ss]", Locale.getDefault());

    /**
     * Allocate a log for use. This method will allocate a new log each time it
     * called.
     * This gives the caller a convenient way to allocate a log without entirely
     * understanding SPLog.
     */
    public static SPLog getLog(String tag)
    {
        return new SPLog(tag);
    }

    public static SPLog getLogp(String prefix)
    {
        return new SPLog(TAG).prefix(prefix);
    }

    /**
     * Set the Android log level by name: all, trace, verbose, debug, info,
     * warn or error. Unknown names leave the level unchanged.
     * @param levelname The level name, case insensitive
     */
    public static void setLevelByName(String levelname)
    {
        // "all", "trace" and "verbose" all give LEVEL_VERBOSE, never LEVEL_ALL. No name here
        // selects LEVEL_OFF.
        String lln = SPStringUtil.opt(levelname).trim().toLowerCase(
            Locale.ENGLISH);
        if("all".equals(lln) || "trace".equals(lln) || "verbose".equals(lln))
            level = LEVEL_VERBOSE;
        else if("debug".equals(lln))
            level = LEVEL_DEBUG;
        else if("info".equals(lln))
            level = LEVEL_INFO;
        else if("warn".equals(lln))
            level = LEVEL_WARN;
        else if("error".equals(lln))
            level = LEVEL_ERROR;
    }

    // //////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////// Instance //////////////////////////////
    // //////////////////////////////////////////////////////////////////////////
    protected String _tag;
    protected String _prefix;

    protected SPLog(String tag)
    {
        // A null or empty tag falls back to "vpnclient".
        _tag = TextUtils.isEmpty(tag) ? TAG : tag;
        _prefix = "";
    }

    /**
     * Change current log tag prefix to specified. set a null tag will clear
     * current prefix
     */
    public SPLog prefix(String prefix)
    {
        _prefix = prefix;
        if(!TextUtils.isEmpty(_prefix))
        {
            // Wraps the prefix in brackets and collapses doubled ones, so "SP" and "[SP]" both
            // become "[SP] ". The trailing space separates it from the message.
            _prefix = ("[" + _prefix.trim() + "]").replaceAll(
                Pattern.quote("[["), "[");
            _prefix = _prefix.replaceAll(Pattern.quote("]]"), "]").trim() + " ";
        }
        else
            _prefix = "";

        return this;
    }

    /** Format string like java.lang.String.format */
    private static String format(String msg, Object[] args)
    {
        // A null message yields "". With no arguments the message is returned as is, so a '%' in
        // it is not treated as a placeholder.
        if(null == msg)
            return "";
        if(null == args || args.length == 0)
            return msg;

        // Only sizes the buffer: 10 chars per argument, e.g. a 20-char message with 3 args starts
        // at 50.
        int bufferSize = msg.length() + (args == null ? 0 : args.length * 10);
        Formatter f = new Formatter(new StringBuilder(bufferSize),
            Locale.ENGLISH);

        msg = f.format(msg, args).toString();
        f.close();

        return msg;
    }

    /**
     * Write a log line through the native log writer.
     *
     * @param lvl
     *            The level label put in front of the line.
     * @param msg
     *            The message want to write to log.
     * @param args
     *            Format arguments of the message, or null.
     * @param tr
     *            The throwable appended to the native line, or null.
     * @return The line without time and throwable, for the Android log.
     */
    private String writeLog(String lvl, String msg, Object[] args, Throwable tr)
    {
        // Final native line, e.g. "[12:05:09][info ][vpncli][SP] text: java.io.IOException".
        StringBuilder sb = new StringBuilder();
        sb.append(lvl).append("[vpncli]").append(_prefix);
        if(!TextUtils.isEmpty(msg))
        {
            if(null != args && args.length > 0)
                sb.append(format(msg, args));
            else
                sb.append(msg);
        }

        // Taken before the throwable and time are added, because the Android log shows its own
        // time and gets the throwable separately.
        String mbody = sb.toString();

        if(null != tr)
            sb.append(": ").append(tr.toString());

        // Java time layer
        // The shared format is not thread-safe, so one thread formats at a time.
        synchronized(LOG_TIME_FMT)
        {
            sb.insert(0, LOG_TIME_FMT.format(new Date()));
        }

        // Pass the full line to the native log writer
        byte[] bts = sb.toString().getBytes();
        // The native writer receives the line in the platform default charset, with no terminating
        // byte added.
        LibSecurePortal.nativeLogWrite(bts, bts.length);

        return mbody;
    }

    // /////////////// Simple Log Methods, level only filters the Android log ///////////////
    // /////////////// ALL ///////////////
    public void v(String msg, Object... args)
    {
        // The native write happens first and unconditionally; only the Android log output below
        // depends on level.
        String mbody = writeLog("[trace]", msg, args, null);
        // Trace and debug lines go to Log.i, so in logcat they show at info priority.
        if(level <= LEVEL_VERBOSE)
            Log.i(_tag, mbody);
    }

    public void v(Throwable tr)
    {
        String mbody = writeLog("[trace]", null, null, tr);
        if(level <= LEVEL_VERBOSE)
            Log.i(_tag, mbody, tr);
    }

    public void v(String msg, Throwable tr)
    {
        String mbody = writeLog("[trace]", msg, null, tr);
        if(level <= LEVEL_VERBOSE)
            Log.i(_tag, mbody, tr);
    }

    // /////////////// DEBUG ///////////////
    public void d(String msg, Object... args)
    {
        String mbody = writeLog("[debug]", msg, args, null);
        if(level <= LEVEL_DEBUG)
            Log.i(_tag, mbody);
    }

    public void d(Throwable tr)
    {
        String mbody = writeLog("[debug]", null, null, tr);
        if(level <= LEVEL_DEBUG)
            Log.i(_tag, mbody, tr);
    }

    public void d(String msg, Throwable tr)
    {
        String mbody = writeLog("[debug]", msg, null, tr);
        if(level <= LEVEL_DEBUG)
            Log.i(_tag, mbody, tr);
    }

    // /////////////// INFO ///////////////
    public void i(String msg, Object... args)
    {
        String mbody = writeLog("[info ]", msg, args, null);
        if(level <= LEVEL_INFO)
            Log.i(_tag, mbody);
    }

    public void i(Throwable tr)
    {
        String mbody = writeLog("[info ]", null, null, tr);
        if(level <= LEVEL_INFO)
            Log.i(_tag, mbody, tr);
    }

    public void i(String msg, Throwable tr)
    {
        String mbody = writeLog("[info ]", msg, null, tr);
        if(level <= LEVEL_INFO)
            Log.i(_tag, mbody, tr);
    }

    // /////////////// WARN ///////////////
    public void w(String msg, Object... args)
    {
        String mbody = writeLog("[warn ]", msg, args, null);
        if(level <= LEVEL_WARN)
            Log.w(_tag, mbody);
    }

    public void w(Throwable tr)
    {
        String mbody = writeLog("[warn ]", null, null, tr);
        if(level <= LEVEL_WARN)
            Log.w(_tag, mbody, tr);
    }

    public void w(String msg, Throwable tr)
    {
        String mbody = writeLog("[warn ]", msg, null, tr);
        if(level <= LEVEL_WARN)
            Log.w(_tag, mbody, tr);
    }

    // /////////////// ERROR ///////////////
    public void e(String msg, Object... args)
    {
        String mbody = writeLog("[error]", msg, args, null);
        if(level <= LEVEL_ERROR)
            Log.e(_tag, mbody);
    }

    public void e(Throwable tr)
    {
        String mbody = writeLog("[error]", null, null, tr);
        if(level <= LEVEL_ERROR)
            Log.e(_tag, mbody, tr);
    }

    public void e(String msg, Throwable tr)
    {
        String mbody = writeLog("[error]", msg, null, tr);
        if(level <= LEVEL_ERROR)
            Log.e(_tag, mbody, tr);
    }
}
