// Stand-in for ExoPlayer 2's DataSource (ExoPlayer is not served): open a DataSpec, read, close.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    /** Returns the number of bytes that can be read, or -1 when not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or -1 at the end of the range. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
