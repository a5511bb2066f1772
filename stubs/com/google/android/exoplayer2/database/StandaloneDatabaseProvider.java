// Stand-in for ExoPlayer 2's StandaloneDatabaseProvider (ExoPlayer is not served): made from the context, it keeps nothing.
package com.google.android.exoplayer2.database;

import android.content.Context;

public final class StandaloneDatabaseProvider implements DatabaseProvider {
    public StandaloneDatabaseProvider(Context context) {
    }
}
