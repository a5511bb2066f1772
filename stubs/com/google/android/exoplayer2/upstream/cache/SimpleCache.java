// Stand-in for ExoPlayer 2's SimpleCache (ExoPlayer is not served): one span file per key in the
// cache folder, named by a hash of the key; the evictor is told of every span written.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.database.DatabaseProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public final class SimpleCache implements Cache {
    private final File cacheDir;
    private final CacheEvictor evictor;

    public SimpleCache(File cacheDir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        cacheDir.mkdirs();
        File[] existing = cacheDir.listFiles();
        if (existing != null) {
            Arrays.sort(existing, Comparator.comparingLong(File::lastModified));
            for (File span : existing) {
                evictor.onSpanTouched(this, span);
            }
        }
    }

    private File spanFile(String key) {
        return new File(cacheDir, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + ".exo");
    }

    @Override
    public File startFile(String key, long position, long length) {
        cacheDir.mkdirs();
        return spanFile(key);
    }

    @Override
    public void commitFile(File file, long length) {
        evictor.onSpanTouched(this, file);
    }

    @Override
    public long getCachedBytes(String key, long position, long length) {
        return Math.max(0, Math.min(spanFile(key).length() - position, length));
    }

    @Override
    public void removeSpan(File span) {
        span.delete();
        evictor.onSpanRemoved(this, span);
    }
}
