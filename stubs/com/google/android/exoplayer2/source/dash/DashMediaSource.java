// Stand-in for ExoPlayer 2's DashMediaSource (DASH media, ExoPlayer is not served): a plain
// MediaSource made by its Factory.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource implements MediaSource {
    private DashMediaSource() {
    }

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public DashMediaSource createMediaSource(MediaItem mediaItem) {
            return new DashMediaSource();
        }
    }
}
