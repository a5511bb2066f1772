// Stand-in for Play Games Services v2's AnnotatedData (play-services-games-v2).
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
