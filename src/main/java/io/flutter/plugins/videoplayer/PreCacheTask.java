/*
 * Pairs a pre-cache CacheWriter with the Future of its executor run, so that PreCacheManager can
 * store both by URL.
 */
package io.flutter.plugins.videoplayer;

import java.util.concurrent.Future;

class PreCacheTask {
    Future future;
    com.google.android.exoplayer2.upstream.cache.CacheWriter cacheWriter;

    PreCacheTask(com.google.android.exoplayer2.upstream.cache.CacheWriter cacheWriter, Future future) {
        this.cacheWriter = cacheWriter;
        this.future = future;
    }
}
