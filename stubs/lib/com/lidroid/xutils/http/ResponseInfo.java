// Stand-in for xUtils 2's ResponseInfo (library not served here): the result handed to
// RequestCallBack.onSuccess, which the app does not read.
package com.lidroid.xutils.http;

/**
 * Empty in this stub; the real ResponseInfo carries the result, the status code and the headers.
 */
public class ResponseInfo<T> {
}
