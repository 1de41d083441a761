// Stand-in for xUtils 2's ResponseInfo (library not served here): the result handed to
// RequestCallBack.onSuccess (for a download, the written file).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
