// Stand-in for ExoPlayer 2's MediaItem (ExoPlayer is not served): only the type (there is no player here).
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    private MediaItem() {
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem();
    }
}
