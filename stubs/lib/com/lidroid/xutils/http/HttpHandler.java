// Stand-in for xUtils 2's HttpHandler (library not served here): one file download over
// HttpURLConnection on its own thread, reporting to a RequestCallBack on the main thread.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    // Progress is reported at each whole percent, or every 64 KiB when the size is unknown.
    private static final long UNKNOWN_SIZE_STEP = 64 * 1024;

    private final String url;
    private final File target;
    private final ResponseInfo<T> response;
    private final RequestCallBack<T> callBack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Held by a download thread while it writes the file, so a restarted run waits for the
    // cancelled one to let go of the file.
    private final Object fileLock = new Object();

    // Number of the current run; a run whose number is no longer current stops and reports
    // nothing. Changed by start and cancel (main thread), read by the download thread.
    private volatile int run;
    private boolean cancelled;
    private boolean finished;

    public HttpHandler(String url, File target, ResponseInfo<T> response, RequestCallBack<T> callBack) {
        this.url = url;
        this.target = target;
        this.response = response;
        this.callBack = callBack;
    }

    /**
     * Starts the transfer from the beginning (used by HttpUtils.download and resume).
     */
    public void start() {
        cancelled = false;
        final int current = ++run;
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(current);
            }
        }, "download " + target.getName()).start();
    }

    /**
     * Stops the transfer: no callback is called afterwards. Harmless once the download has ended.
     */
    public void cancel() {
        cancelled = true;
        run++;
    }

    /**
     * Restarts a cancelled download that had not ended; does nothing otherwise.
     */
    public void resume() {
        if (cancelled && !finished) {
            start();
        }
    }

    private void transfer(int current) {
        synchronized (fileLock) {
            if (current == run) {
                transferFile(current);
            }
        }
    }

    private void transferFile(final int current) {
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int status = connection.getResponseCode();
            if (status >= 400) {
                fail(current, new HttpException("HTTP " + status), connection.getResponseMessage());
                return;
            }
            final long total = connection.getContentLengthLong();
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            long received = 0;
            long lastStep = 0;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (current != run) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    long step = total > 0 ? received * 100 / total : received / UNKNOWN_SIZE_STEP;
                    if (step != lastStep) {
                        lastStep = step;
                        progress(current, total, received);
                    }
                }
                complete = current == run;
            } finally {
                out.close();
                in.close();
            }
            if (complete) {
                progress(current, total, received);
                deliver(current, new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(response);
                    }
                });
            }
        } catch (IOException e) {
            fail(current, new HttpException(e), e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(int current, final long total, final long received) {
        deliver(current, new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, received, false);
            }
        }, false);
    }

    private void fail(int current, final HttpException error, final String msg) {
        deliver(current, new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }

    private void deliver(int current, Runnable result) {
        deliver(current, result, true);
    }

    /**
     * Runs a callback on the main thread unless its run was cancelled or replaced in the meantime.
     * A result (success or failure) marks the download as ended.
     */
    private void deliver(final int current, final Runnable callback, final boolean ends) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (current != run || finished) {
                    return;
                }
                if (ends) {
                    finished = true;
                }
                callback.run();
            }
        });
    }
}
