/*
 * Downloads one URL to a local file on a background thread and reports progress, completion or
 * error through OnStateListener. execute creates the task and starts its thread; run fetches the
 * response, picks the path, then loops readBlock until progress hits 100, the stream ends short,
 * or cancel clears running. updateState is the single reporting point: it drops everything after a
 * cancel and any repeated progress value. cancel and run may call close from different threads,
 * and the shared flags are atomics.
 */
package com.garvira.comm.net;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SPHttpDownloadTask implements Runnable {

    public static SPHttpDownloadTask execute(String url, String dstpath, OnStateListener listener) {
        return new SPHttpDownloadTask(url, dstpath, listener).start();
    }

    public interface OnStateListener {
        void onTaskState(SPHttpDownloadTask task, int state);
    }

    public static final int STATE_PROGRESS = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_OVER = 2;
    /**
     * Set only by cancel(). Once set, updateState reports nothing more.
     */
    public static final int STATE_CANCEL = 10;

    public String url;
    public String filepath;
    /**
     * Taken from the response content length; zero or less means the size is unknown, and progress
     * then jumps straight to 100 at end of stream.
     */
    public long totalBytes;
    public long recvBytes;
    /**
     * Percentage 0 to 100; run sets it to -1 before the first report, and the read loop runs only
     * while it is between 0 and 99.
     */
    public int progress;

    private OnStateListener listener;
    /**
     * Starts at 0, which equals STATE_PROGRESS, so run's first progress report goes through the
     * same-state branch of updateState.
     */
    private AtomicInteger state = new AtomicInteger(0);
    private AtomicBoolean running = new AtomicBoolean(false);
    private SPHttpResponse httpRsp;

    private SPHttpDownloadTask(String url, String dstpath, OnStateListener listener) {
        this.url = url;
        this.filepath = dstpath;
        this.listener = listener;
    }

    public void cancel() {
        // Does nothing once the worker stopped or progress reached 100, so dismissing after
        // completion keeps STATE_OVER. Setting STATE_CANCEL before close silences any error the
        // worker hits as the connection is torn down.
        if (running.get() && progress < 100) {
            running.set(false);
            state.set(STATE_CANCEL);
            close();
        }
    }

    public int getState() {
        return state.get();
    }

    private SPHttpDownloadTask start() {
        new Thread(this).start();
        return this;
    }

    @Override
    public void run() {
        int block = 100 * 1024;
        running.set(true);
        PLog.v("SPHttpDownload url=%s", url);
        httpRsp = SPHttpClient.download(url, 0, 0, 0);
        if (httpRsp.isOK()) {
            totalBytes = httpRsp.contentLength;
            recvBytes = 0;
            // -1 differs from the 0 reported next, so the first 0% report is not dropped as a
            // repeat and the loop condition progress >= 0 holds.
            progress = -1;
            updateState(STATE_PROGRESS, 0);
            try {
                if (TextUtils.isEmpty(filepath)) {
                    filepath = downloadPath(httpRsp.filename);
                }
                File file = new File(filepath);
                // Any earlier file at the path is removed; readBlock then writes each block at
                // offset recvBytes.
                file.delete();
                file.getParentFile().mkdirs();
                file.createNewFile();
                InputStream ins = httpRsp.conn.getInputStream();
                byte[] buffer = new byte[block];
                while (running.get() && progress >= 0 && progress < 100 && readBlock(ins, file, buffer));
                if (progress == 100) {
                    updateState(STATE_OVER, 100);
                } else if (running.get()) {
                    updateState(STATE_ERROR, progress);
                }
            } catch (Exception ex) {
                PLog.i(ex);
                updateState(STATE_ERROR, progress);
            }
        } else {
            updateState(STATE_ERROR, progress);
        }
        close();
        running.set(false);
    }

    private static String downloadPath(String filename) throws IOException {
        // The canonical-path check rejects a server-supplied name that resolves outside the
        // download directory, such as ../x.apk, by throwing IOException, which run turns into
        // STATE_ERROR.
        String dir = SPFileUtil.getSdCardPath() + "/secdownloads";
        String path = dir + "/" + filename;
        String basePath = new File(dir).getCanonicalPath() + File.separator;
        if (!new File(path).getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + filename);
        }
        return path;
    }

    /**
     * On a state change it notifies without storing progress; within STATE_PROGRESS it stores and
     * notifies only when the percentage changes, so 100 KB blocks of a large file yield at most
     * one call per percent.
     */
    private void updateState(int state, int progress) {
        if (this.state.get() != STATE_CANCEL) {
            if (this.state.get() != state) {
                this.state.set(state);
                if (null != listener) {
                    listener.onTaskState(this, state);
                }
            } else if (state == STATE_PROGRESS && this.progress != progress) {
                this.progress = progress;
                if (null != listener) {
                    listener.onTaskState(this, state);
                }
            }
        }
    }

    private boolean readBlock(InputStream input, File file, byte[] buffer) throws Exception {
        int recv_cur = input.read(buffer);
        if (recv_cur > 0) {
            // The file is reopened in rwd mode for every block, and seeking to recvBytes places
            // the data right after what was already written.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                raf.seek(recvBytes);
                raf.write(buffer, 0, recv_cur);
            }
            recvBytes += recv_cur;
            if (totalBytes > 0) {
                if (recvBytes >= totalBytes) {
                    updateState(STATE_PROGRESS, 100);
                } else {
                    int prog = 0;
                    if (totalBytes > 0) {
                        // recvBytes is below totalBytes here, so the result is 0 to 99 and the
                        // mask leaves it unchanged, e.g. 51200 of 204800 bytes gives 25.
                        prog = (int) ((recvBytes * 100 / totalBytes) & 0xFFL);
                    }
                    updateState(STATE_PROGRESS, prog);
                }
            }
        } else if (recv_cur == -1) {
            // End of stream before the known length stops the loop with progress below 100, which
            // run reports as an error; with an unknown length, end of stream means done.
            if (totalBytes >= 1 && recvBytes < totalBytes) {
                return false;
            }
            updateState(STATE_PROGRESS, 100);
        }
        // A read of 0 bytes also returns true, so the loop simply reads again.
        return true;
    }

    private void close() {
        // Clearing httpRsp makes a second call from cancel or run do nothing; errors while closing
        // are ignored.
        if (null != httpRsp) {
            try {
                httpRsp.conn.getInputStream().close();
                httpRsp.conn.disconnect();
            } catch (Exception ex) {
            }
            httpRsp = null;
        }
    }
}
