// Stand-in for ExoPlayer 2's LeastRecentlyUsedCacheEvictor (ExoPlayer is not served): removes the
// least recently used spans while the cache holds more than maxBytes.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {
    private final long maxBytes;
    /** Span to its length, least recently used first. */
    private final LinkedHashMap<File, Long> spans = new LinkedHashMap<>();
    private long currentSize;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public synchronized void onSpanTouched(Cache cache, File span) {
        onSpanRemoved(cache, span);
        long length = span.length();
        spans.put(span, length);
        currentSize += length;
        Iterator<File> leastRecent = spans.keySet().iterator();
        while (currentSize > maxBytes && leastRecent.hasNext()) {
            File oldest = leastRecent.next();
            currentSize -= spans.get(oldest);
            leastRecent.remove();
            cache.removeSpan(oldest);
        }
    }

    @Override
    public synchronized void onSpanRemoved(Cache cache, File span) {
        Long length = spans.remove(span);
        if (length != null) {
            currentSize -= length;
        }
    }
}
