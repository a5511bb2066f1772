// Stand-in for ExoPlayer 2's CacheDataSource (ExoPlayer is not served): reads from the upstream
// DataSource and writes what it reads into the cache, appended to the key's span.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CacheDataSource implements DataSource {
    private final Cache cache;
    private final DataSource upstream;
    private File span;
    private FileOutputStream sink;

    public CacheDataSource(Cache cache, DataSource upstream) {
        this.cache = cache;
        this.upstream = upstream;
    }

    public Cache getCache() {
        return cache;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long length = upstream.open(dataSpec);
        span = cache.startFile(dataSpec.uri.toString(), dataSpec.position, dataSpec.length);
        sink = new FileOutputStream(span, true);
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // ExoPlayer reads bytes that are already cached back from the cache. Here every read goes
        // upstream, so CacheWriter must ask for only the uncached range.
        int n = upstream.read(buffer, offset, length);
        if (n > 0) {
            sink.write(buffer, offset, n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        try {
            upstream.close();
        } finally {
            if (sink != null) {
                sink.close();
                cache.commitFile(span, span.length());
            }
            sink = null;
        }
    }
}
