// Stand-in for Play Games Services v2's PlayerEntity (play-services-games-v2): a player's id and name.
package com.google.android.gms.games;

public class PlayerEntity implements Player {
    private final String mPlayerId;
    private final String mDisplayName;

    public PlayerEntity(String playerId, String displayName) {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    @Override
    public String getPlayerId() {
        return mPlayerId;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String toString() {
        return "PlayerEntity{" + mPlayerId + ", " + mDisplayName + "}";
    }
}
