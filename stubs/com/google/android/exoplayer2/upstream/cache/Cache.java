// Stand-in for ExoPlayer 2's Cache (ExoPlayer is not served): each key's bytes are one span file,
// filled from position 0 onward.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public interface Cache {
    /** The span file that bytes of key are appended to. */
    File startFile(String key, long position, long length);

    /** Tells the cache that bytes were written to file. */
    void commitFile(File file, long length);

    /** How many of the length bytes from position on are cached. */
    long getCachedBytes(String key, long position, long length);

    void removeSpan(File span);
}
