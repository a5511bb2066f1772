// Stand-in for ExoPlayer 2's StandaloneDatabaseProvider (ExoPlayer is not served): holds the context.
package com.google.android.exoplayer2.database;

import android.content.Context;

public final class StandaloneDatabaseProvider implements DatabaseProvider {
    private final Context context;

    public StandaloneDatabaseProvider(Context context) {
        this.context = context;
    }
}
