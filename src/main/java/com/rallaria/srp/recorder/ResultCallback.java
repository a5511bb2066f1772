/*
 * Single-method callback delivering a result string together with a boolean isStart.
 */
package com.rallaria.srp.recorder;

public interface ResultCallback {
    void onResult(String result, boolean isStart);
}
