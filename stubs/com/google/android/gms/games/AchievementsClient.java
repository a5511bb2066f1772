// Stand-in for Play Games Services v2's AchievementsClient (play-services-games-v2).
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

/**
 * The real client has more calls than these three, such as unlock, reveal and setSteps.
 */
public interface AchievementsClient {
    Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload);

    Task<Void> unlockImmediate(String id);

    Task<Boolean> incrementImmediate(String id, int numSteps);
}
