// Stand-in for ExoPlayer 2's CacheEvictor (ExoPlayer is not served): told of every span written or
// read, it removes spans from the cache as its rule says.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public interface CacheEvictor {
    void onSpanTouched(Cache cache, File span);

    void onSpanRemoved(Cache cache, File span);
}
