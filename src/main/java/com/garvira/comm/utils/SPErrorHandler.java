/*
 * Records uncaught exceptions in sp_error.txt under the SD card path and can upload that file.
 * instance() returns one lazily created handler, which keeps the default handler current at its
 * creation. uncaughtException writes a device info block when the file is missing or over 2 MiB,
 * then appends a dated trace and passes the exception on to the kept handler. commitError posts
 * the file as a multipart body on a new thread, using SPLogUtil for the header, contents and tail.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.os.Build;

import com.garvira.PLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SPErrorHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Read at construction, so it holds whichever default handler was installed before the
     * singleton was first created.
     */
    private Thread.UncaughtExceptionHandler mPrevExpHdr = Thread.getDefaultUncaughtExceptionHandler();
    private String mErrorFile;
    private static SimpleDateFormat FMT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private static SPErrorHandler _instance = null;

    public static SPErrorHandler instance() {
        // Creates the handler on the first call and returns that same one on every later call.
        return (null == _instance) ? (_instance = new SPErrorHandler()) : _instance;
    }

    /**
     * Sends sp_error.txt to url on a worker thread, as SPLogUtil sends its log, with extra in the
     * token field.
     */
    public static void commitError(Context context, final String url, final String extra) {
        // Same path the handler writes to; when the file is absent, nothing is sent and no thread
        // is started.
        final String path = SPFileUtil.getSdCardPath() + "/sp_error.txt";
        File errfile = new File(path);
        if (errfile.exists()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
                        OutputStream out = conn.getOutputStream();
                        // Header first, file contents next, tail last, in that order, form the
                        // multipart body.
                        out.write(SPLogUtil.uploadLogHeader("sp_error.txt", extra).getBytes());
                        SPLogUtil.writeLog(path, out);
                        out.write(SPLogUtil.uploadLogTail().getBytes());
                        out.close();
                        // getResponseCode completes the request; the code is only logged, and the
                        // file is left in place after the upload.
                        PLog.v("commitError %s: %d", url, conn.getResponseCode());
                    } catch (Exception ex) {
                        PLog.v(ex);
                    }
                }
            }.start();
        }
    }

    private SPErrorHandler() {
        mErrorFile = SPFileUtil.getSdCardPath() + "/sp_error.txt";
        System.out.println(mErrorFile);
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // Any Throwable while writing is swallowed, so writing never keeps the previous handler
        // from running.
        try {
            File file = new File(mErrorFile);
            // A missing file or one over 2,097,152 bytes is recreated and starts with a device
            // info block; a smaller existing file is only appended to.
            if (!file.exists() || file.length() > 2 * 1024 * 1024) {
                file.delete();
                // The parent folders are created in case the directory under the SD card path does
                // not exist yet.
                file.getParentFile().mkdirs();
                file.createNewFile();
                StringBuilder sb = new StringBuilder();
                sb.append("\nDISPLAY=").append(Build.DISPLAY);
                sb.append("\nPRODUCT=").append(Build.PRODUCT);
                sb.append("\nMODEL=").append(Build.MODEL);
                sb.append("\nDEVICE=").append(Build.DEVICE);
                sb.append("\nMANUFACTURER=").append(Build.MANUFACTURER);
                sb.append("\nVERSION=").append(Build.VERSION.SDK_INT);
                // This FileWriter does not append, so the device block becomes the file's first
                // content.
                FileWriter writer = new FileWriter(file);
                writer.write(sb.toString());
                writer.close();
            }

            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(mErrorFile, true)));
            out.println("\n\n  ----===================----- ");
            out.println(FMT_DATETIME.format(new Date()));
            ex.printStackTrace(out);
            if (null != ex.getCause()) {
                // The cause follows the main trace directly, with no separator line between them.
                ex.getCause().printStackTrace(out);
            }
            out.close();
        } catch (Throwable t2) {
        }
        // The handler set before this one still runs, so the process ends as it would have.
        if (null != mPrevExpHdr) {
            mPrevExpHdr.uncaughtException(t, ex);
        }
    }
}
