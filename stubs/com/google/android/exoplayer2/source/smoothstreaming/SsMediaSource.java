// Stand-in for ExoPlayer 2's SsMediaSource (SmoothStreaming media, ExoPlayer is not served): a plain
// MediaSource made by its Factory.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource implements MediaSource {
    private SsMediaSource() {
    }

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public SsMediaSource createMediaSource(MediaItem mediaItem) {
            return new SsMediaSource();
        }
    }
}
