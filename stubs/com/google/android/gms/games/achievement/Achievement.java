// Stand-in for Play Games Services v2's Achievement (play-services-games-v2).
package com.google.android.gms.games.achievement;

public interface Achievement {
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;
    int STATE_UNLOCKED = 0;
    /**
     * The real interface also has STATE_HIDDEN, which is 2.
     */
    int STATE_REVEALED = 1;

    String getAchievementId();

    String getName();

    String getDescription();

    int getState();

    long getXpValue();

    int getType();

    int getTotalSteps();

    int getCurrentSteps();
}
