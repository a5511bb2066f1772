// Stand-in for ExoPlayer 2's MediaSource: only the type (there is no player here).
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
