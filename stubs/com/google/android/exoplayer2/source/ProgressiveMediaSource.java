// Stand-in for ExoPlayer 2's ProgressiveMediaSource (progressive media, ExoPlayer is not served): a plain
// MediaSource made by its Factory.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ProgressiveMediaSource implements MediaSource {
    private ProgressiveMediaSource() {
    }

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource();
        }
    }
}
