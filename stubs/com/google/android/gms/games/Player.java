// Stand-in for Play Games Services v2's Player (play-services-games-v2).
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();
}
