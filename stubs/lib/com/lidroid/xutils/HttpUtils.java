// Stand-in for xUtils 2's HttpUtils (library not served here): starts file downloads.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HttpUtils {

    /**
     * Downloads url into the file at target on a background thread. The callback is called on the
     * main thread; the returned handler stops (cancel) and restarts (resume) the download.
     */
    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        File file = new File(target);
        HttpHandler<File> handler = new HttpHandler<File>(url, file, new ResponseInfo<File>(), callBack);
        handler.start();
        return handler;
    }
}
