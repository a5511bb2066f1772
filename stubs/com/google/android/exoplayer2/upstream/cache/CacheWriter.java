// Stand-in for ExoPlayer 2's CacheWriter (ExoPlayer is not served): caches a DataSpec's range
// through a CacheDataSource, skipping the bytes already cached, and reports progress.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class CacheWriter {
    private final CacheDataSource dataSource;
    private final DataSpec dataSpec;
    private final byte[] temporaryBuffer;
    private final ProgressListener progressListener;

    public CacheWriter(CacheDataSource dataSource, DataSpec dataSpec, byte[] temporaryBuffer,
                       ProgressListener progressListener) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        this.temporaryBuffer = temporaryBuffer != null ? temporaryBuffer : new byte[128 * 1024];
        this.progressListener = progressListener;
    }

    public void cache() throws IOException {
        String key = dataSpec.uri.toString();
        // ExoPlayer's CacheWriter accepts a C.LENGTH_UNSET length and reads to the end of input.
        // Here requestLength is used as given.
        long requestLength = dataSpec.length;
        long bytesCached = dataSource.getCache().getCachedBytes(key, dataSpec.position, requestLength);
        if (bytesCached < requestLength) {
            dataSource.open(new DataSpec(dataSpec.uri, dataSpec.position + bytesCached, requestLength - bytesCached));
            try {
                int read;
                while ((read = dataSource.read(temporaryBuffer, 0, temporaryBuffer.length)) > 0) {
                    bytesCached += read;
                    if (progressListener != null) {
                        progressListener.onProgress(requestLength, bytesCached, read);
                    }
                }
            } finally {
                dataSource.close();
            }
        } else if (progressListener != null) {
            progressListener.onProgress(requestLength, bytesCached, 0);
        }
    }

    public interface ProgressListener {
        void onProgress(long requestLength, long bytesCached, long newBytesCached);
    }
}
