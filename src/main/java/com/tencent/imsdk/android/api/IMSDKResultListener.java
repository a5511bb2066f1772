/*
 * Callback that receives one result of type T from an SDK call.
 */
package com.tencent.imsdk.android.api;

public interface IMSDKResultListener<T> {
    void onResult(T result);
}
