package io.flutter.plugins.videoplayer;

import java.util.concurrent.Future;

/**
 * Pairs a writer with its Future, keyed by data source in PreCacheManager.tasks.
 */
class PreCacheTask {
    Future future;
    g7.e_2 cacheWriter;

    PreCacheTask(g7.e_2 cacheWriter, Future future) {
        this.cacheWriter = cacheWriter;
        this.future = future;
    }
}
