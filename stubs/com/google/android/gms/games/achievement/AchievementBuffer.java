// Stand-in for Play Games Services v2's AchievementBuffer (play-services-games-v2), backed by a list.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer {
    private final List<Achievement> mAchievements;

    public AchievementBuffer(List<? extends Achievement> achievements) {
        mAchievements = new ArrayList<>(achievements);
    }

    public int getCount() {
        return mAchievements.size();
    }

    public Achievement get(int position) {
        return mAchievements.get(position);
    }

    public void release() {
        mAchievements.clear();
    }
}
