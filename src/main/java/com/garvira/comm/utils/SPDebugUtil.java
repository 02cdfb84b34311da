/*
 * Appends debug messages and stack traces to debug_msg.txt under the path from
 * SPFileUtil.getSdCardPath. Both public methods are synchronized and open the file through
 * getOutput, which first writes a separator and a timestamp, so each entry starts with a dated
 * header. Any exception while writing is swallowed.
 */
package com.garvira.comm.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SPDebugUtil {

    /**
     * SimpleDateFormat keeps mutable state; it is used only in getOutput, which is reached only
     * from the two synchronized methods.
     */
    private static final SimpleDateFormat FMT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    /**
     * Resolved on the first call and reused afterwards.
     */
    private static String _errorFile = null;

    public static synchronized void dumpError(Throwable ex) {
        try {
            PrintWriter out = getOutput();
            ex.printStackTrace(out);
            if (null != ex.getCause()) {
                // The separator keeps the trace of ex apart from the trace of its cause.
                out.println("\n---\n");
                ex.getCause().printStackTrace(out);
            }
            out.close();
        } catch (Exception ex2) {
        }
    }

    public static synchronized void dumpMsg(String msg) {
        try {
            PrintWriter out = getOutput();
            out.println(msg);
            out.close();
        } catch (Exception ex2) {
        }
    }

    private static PrintWriter getOutput() throws IOException {
        if (null == _errorFile) {
            _errorFile = SPFileUtil.getSdCardPath() + "/debug_msg.txt";
        }
        File file = new File(_errorFile);
        // A file above 10,000,000 bytes is deleted, so the append below starts a new file.
        if (file.length() > 10_000_000) {
            file.delete();
        }
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(_errorFile, true)));
        out.println("\n\n -------------------------------- \n");
        out.println(FMT_DATETIME.format(new Date()));
        return out;
    }
}
