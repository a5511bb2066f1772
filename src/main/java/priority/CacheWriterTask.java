/*
 * A PriorityTask whose call() runs the wrapped CacheWriter's cache() on the calling thread and
 * returns null; any exception from cache() propagates out of call().
 */
package priority;

import com.google.android.exoplayer2.upstream.cache.CacheWriter;

/** Runs one CacheWriter: downloads its range into the cache. */
public class CacheWriterTask extends PriorityTask<Void> {
    private final CacheWriter cacheWriter;

    public CacheWriterTask(CacheWriter cacheWriter, int priority) {
        super(priority);
        this.cacheWriter = cacheWriter;
    }

    @Override
    public Void call() throws Exception {
        cacheWriter.cache();
        return null;
    }
}
