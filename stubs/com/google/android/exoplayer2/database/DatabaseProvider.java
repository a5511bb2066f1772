// Stand-in for ExoPlayer 2's DatabaseProvider (ExoPlayer is not served): only the type; the
// SimpleCache stand-in keeps no index database.
package com.google.android.exoplayer2.database;

public interface DatabaseProvider {
}
