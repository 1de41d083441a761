// Stand-in for xUtils 2's RequestCallBack (library not served here): receives a download's
// progress and result on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Unlike xUtils 2's RequestCallBack, this stub has no onStart or onCancelled.
 */
public abstract class RequestCallBack<T> {

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    /**
     * Progress: total is the expected size in bytes (-1 when the server does not say), current the
     * bytes received so far. Does nothing here; subclasses override it and call through.
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }
}
