// Stand-in for Play Games Services v2's PlayGamesSdk (play-services-games-v2, not on Maven Central).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    /** The stand-in's clients need no set-up. */
    public static void initialize(Context context) {
    }
}
